/*
 * Contract for passing an EventCode to some receiver.
 */
package com.valvalia.dronecapture.library.util;

public interface EventDeliverer {
    void sendEvent(EventCode msg);
}
