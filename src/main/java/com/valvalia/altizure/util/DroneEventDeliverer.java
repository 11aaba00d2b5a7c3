/*
 * Turns drone events into messages on the given Handler, so they are handled on that handler's
 * thread. The message's what field holds the EventCode integer, which EventCode.getEventCode can
 * turn back into the constant. The text methods put their string in obj.
 */
package com.valvalia.altizure.util;

import android.os.Handler;
import android.support.annotation.NonNull;

/**
 * Specify a {@link Handler} to deliver the drone event
 */
public class DroneEventDeliverer implements EventDeliverer
{
    @NonNull
    private Handler mCallbackHandler;

    public DroneEventDeliverer(@NonNull Handler callbackHandler) {
        mCallbackHandler = callbackHandler;
    }

    @Override
    public void sendEvent(EventCode code) {
        // No data is attached, so the receiver sees only what, and obj is null.
        mCallbackHandler.sendEmptyMessage(code.getCode());
    }

    public void sendDebugText(@NonNull String data) {
        mCallbackHandler.sendMessage(mCallbackHandler.obtainMessage(EventCode.DEBUG_TEXT.getCode(), data));
    }

    public void sendInfoMessageToUser(@NonNull String data) {
        mCallbackHandler.sendMessage(mCallbackHandler.obtainMessage(EventCode.SHOW_MESSAGE.getCode(), data));
    }

    public void sendErrorMessageToUser(@NonNull String data) {
        mCallbackHandler.sendMessage(mCallbackHandler.obtainMessage(EventCode.SHOW_ERROR.getCode(), data));
    }

    public void sendErrorReportInDebugBuild(@NonNull String data) {
    }
}
