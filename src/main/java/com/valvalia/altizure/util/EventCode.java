/*
 * Gives each drone event a fixed integer code that can be sent in Handler messages. When the enum
 * loads, it builds a lookup from each code back to its constant.
 */
package com.valvalia.altizure.util;

import android.support.annotation.Nullable;
import android.util.SparseArray;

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
  PERMISSION_UNSUCCESSFUL(11),
  DRONE_UNSUPPORTED(12),
  NO_GO_HOME_POINT(13),
  CAMERA_UPDATED(14),

  // Debug
  DEBUG_TEXT(100),
  DEBUG_ERROR_MESSAGE(101);

  private static SparseArray<EventCode> map = new SparseArray<>();
  static {
    for (EventCode eventCode : EventCode.values()) {
      map.put(eventCode.mCode, eventCode);
    }
  }

  private final int mCode;

  EventCode(int code) {
    mCode = code;
  }

  public int getCode() {
    return mCode;
  }

  @Nullable
  public static EventCode getEventCode(int code) {
    // Returns null for a code with no constant, e.g. 4 or 99, which fall in gaps of the numbering.
    return map.get(code);
  }
}
