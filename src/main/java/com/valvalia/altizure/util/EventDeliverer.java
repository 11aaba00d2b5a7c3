package com.valvalia.altizure.util;

/**
 * An interface which can be used to deliver the drone event
 */
public interface EventDeliverer
{
    /**
     * Send an event
     * @param eventCode The type of the event
     */
    void sendEvent(EventCode eventCode);
}
