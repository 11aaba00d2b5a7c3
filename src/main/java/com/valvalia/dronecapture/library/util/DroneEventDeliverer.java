/*
 * Sends drone events to an Android Handler, which receives them later on its own thread in the
 * order they were posted. Each message's what field is an EventCode value. Plain events carry no
 * payload, and text events carry the string as the message's obj. Debug error reports are posted
 * only when GeneralSetting is in debug mode.
 */
package com.valvalia.dronecapture.library.util;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.valvalia.dronecapture.library.setting.GeneralSetting;

public class DroneEventDeliverer implements EventDeliverer{

    @NonNull
    private Handler mCallbackHandler;

    @Override
    public void sendEvent(EventCode msg) {
        // The message carries only the event code, with no obj or arguments, so the receiver can
        // tell events apart by what alone.
        mCallbackHandler.sendEmptyMessage(msg.getCode());
    }

    public DroneEventDeliverer(@NonNull Handler callbackHandler) {
        mCallbackHandler = callbackHandler;
    }

    public void sendDebugText(@NonNull String msg) {
        // obtainMessage takes a pooled Message with what set to the code and obj set to the text,
        // so the receiver must cast obj back to String.
        mCallbackHandler.sendMessage(
            mCallbackHandler.obtainMessage(
                EventCode.DEBUG_TEXT.getCode(), msg));
    }

    public void sendInfoMessageToUser(@NonNull String msg) {
        mCallbackHandler.sendMessage(
            mCallbackHandler.obtainMessage(
                EventCode.SHOW_MESSAGE.getCode(), msg));
    }

    public void sendErrorMessageToUser(@NonNull String msg) {
        mCallbackHandler.sendMessage(
            mCallbackHandler.obtainMessage(
                EventCode.SHOW_ERROR.getCode(), msg));
    }

    /*
    For internal test/debugging purpose only
    Send an error message to user to indicates something is wrong.
    The error message will be sent only when in debugging mode.
     */
    public void sendErrorReportInDebugBuild(@NonNull String msg) {
        // In debug mode this posts two messages with the same text, DEBUG_ERROR_MESSAGE first and
        // then SHOW_ERROR. In any other mode it posts nothing.
        if(GeneralSetting.INSTANCE.isDebugMode()) {
            mCallbackHandler.sendMessage(
                mCallbackHandler.obtainMessage(
                    EventCode.DEBUG_ERROR_MESSAGE.getCode(), msg));
            mCallbackHandler.sendMessage(
                mCallbackHandler.obtainMessage(
                    EventCode.SHOW_ERROR.getCode(), msg));
        }
    }
}
