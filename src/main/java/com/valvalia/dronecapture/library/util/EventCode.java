/*
 * Gives each drone event a fixed integer code that fits in a Handler message's what field. A
 * static table built at class load turns a received integer back into its constant.
 */
package com.valvalia.dronecapture.library.util;

import android.util.SparseArray;

import androidx.annotation.Nullable;

public enum EventCode {
    SHOW_MESSAGE(1),
    SHOW_ERROR(2),
    TASK_FINISHED(3),
    CAPTURE_STARTED(5),
    CAPTURE_STOPPED(6),
    CAPTURE_START_FAILED(7),
    GO_HOME_STARTED(8),
    BATTERY_LOW(9),
    BATTERY_VERY_LOW(10),
    DRONE_UNSUPPORTED(12),
    NO_GO_HOME_POINT(13),
    CAMERA_UPDATED(14),

    DEBUG_TEXT(100),
    DEBUG_ERROR_MESSAGE(101);

    private final int mCode;

    public int getCode() {
        return mCode;
    }

    EventCode(int code) {
        mCode = code;
    }

    /**
     * Filled once during class initialization. If two constants ever shared a code, the later one
     * in declaration order would replace the earlier one.
     */
    private static SparseArray<EventCode> map = new SparseArray<>();

    static {
        for (EventCode codes : EventCode.values()) {
            map.put(codes.getCode(), codes);
        }
    }

    @Nullable
    public static EventCode getEventCode(int code) {
        // Returns null for any code without a constant, for example 4, 11 or 99.
        return map.get(code);
    }
}
