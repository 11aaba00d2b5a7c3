/*
 * Wraps the app's default SharedPreferences in a process-wide singleton that holds version, map,
 * camera and location settings. Building the instance runs upgrade steps chosen by the stored
 * version code, then copies the calibration flag into GeneralSetting. The typed getters return
 * their default instead of failing when the preferences are null or the stored value has another
 * type. Writes go through apply. Doubles are stored as their raw long bits, and some camera values
 * are parsed from strings.
 */
package com.valvalia.altizure.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valvalia.altizure.mission.BuiltinCameraModel;
import com.valvalia.altizure.setting.GeneralSetting;

/**
 * Manipulate the Preferences
 */
public class PrefUtil {

  private static final String TAG = PrefUtil.class.getName();
  /**
   * volatile lets the double-checked locking in getInstance hand a fully built instance to other
   * threads.
   */
  private static volatile PrefUtil sInstance = null;

  private SharedPreferences mSharedPreferences = null;

  private static final String KEY_APP_VERSION = "KEY_APP_VERSION";

  private static final String KEY_IS_FIRST_TIME_OPENED = "KEY_IS_FIRST_TIME_OPENED";

  private static final String KEY_COORDINATE_CALIBRATION = "KEY_COORDINATE_CALIBRATION";

  private static final String KEY_USE_AMAP = "KEY_USE_AMAP";

  // Camera settings
  private static final String KEY_CAMERA_MODEL_ID  = "KEY_CAMERA_MODEL_ID";

  private static final String KEY_CAMERA_IMAGE_WIDTH = "KEY_CAMERA_IMAGE_WIDTH";
  private static final String KEY_CAMERA_IMAGE_HEIGHT = "KEY_CAMERA_IMAGE_HEIGHT";
  private static final String KEY_CAMERA_FOV = "KEY_CAMERA_FOV";
  private static final String KEY_CAMERA_OVERLAP = "KEY_CAMERA_OVERLAP";
  private static final String KEY_CAMERA_SIDELAP = "KEY_CAMERA_SIDELAP";
  private static final String KEY_CAMERA_TILT = "KEY_CAMERA_TILT";

  private static final String KEY_LAST_CAMERA_LATITUDE = "KEY_LAST_CAMERA_LATITUDE";
  private static final String KEY_LAST_CAMERA_LONGITUDE = "KEY_LAST_CAMERA_LONGITUDE";
  private static final String KEY_LAST_CAMERA_ZOOM = "KEY_LAST_CAMERA_ZOOM";

  private static final String KEY_MY_LOCATION_LATITUDE = "KEY_MY_LOCATION_LATITUDE";
  private static final String KEY_MY_LOCATION_LONGITUDE = "KEY_MY_LOCATION_LONGITUDE";

  /**
   * These are used as fallbacks when a key is missing or unreadable.
   */
  public static final int DEFAULT_IMAGE_WIDTH = 4000;
  public static final int DEFAULT_IMAGE_HEIGHT = 3000;
  public static final float DEFAULT_FOV = 94.f;
  public static final float DEFAULT_ALTITUDE = 50.f;

  /**
   * The save methods below do not apply these bounds; they store each value as given.
   */
  public static final float MIN_OVERLAP = 0.5f;
  public static final float MAX_OVERLAP = 0.95f;
  public static final float DEFAULT_OVERLAP = 0.85f;

  public static final float MIN_SIDELAP = 0.5f;
  public static final float MAX_SIDELAP = 0.95f;
  public static final float DEFAULT_SIDELAP = 0.85f;

  public static final float MIN_CAMERA_TILT = 30.f;
  public static final float MAX_CAMERA_TILT = 60.f;
  public static final float DEFAULT_CAMERA_TILT = 40.f;


  private PrefUtil(@NonNull Context context) {
    // The application context is used so that the singleton does not hold on to an activity.
    this.mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    if (this.mSharedPreferences != null) {
      initialize(context);
    }
  }

  /**
   * The first caller's context creates the instance, and later contexts are ignored. The second
   * null check inside the lock stops two threads that both passed the first check from each
   * building an instance.
   */
  public static PrefUtil getInstance(@NonNull Context context) {
    if(sInstance == null) {
      synchronized (PrefUtil.class) {
        if(sInstance == null) {
          sInstance = new PrefUtil(context);
        }
      }
    }
    return sInstance;
  }

  /**
   * Runs migrations keyed on the version code stored by the previous start. Example: a stored 12
   * skips the below-10 step. Being below 16, it deletes the old database and sets tilt to 40. Then
   * the new code is saved, so the next start reads that code and runs neither step.
   */
  private void initialize(@NonNull Context context) {
    // Update the values when there are major changes

    int lastVersionCode = getVersionCode();

    // Get the details of the first installation, the default value of the version code is 0
    if(lastVersionCode <= 0) {
      // Preset the setting to using AMap on the first installation
      saveIsUsingAMap(true);

    } else if(lastVersionCode > 0){

      // The steps add up: a stored 5 runs this step and the below-16 step as well.
      if (lastVersionCode < 10) {
        // default overlap on 0.85f
        saveOverlap(DEFAULT_OVERLAP);
      }

      if (lastVersionCode < 16) {
        // delete the old database
        try {
          // A failure to delete is printed and ignored, so startup and the remaining steps go on.
          context.deleteDatabase("Missions.db");
        } catch (Exception | Error e) {
          e.printStackTrace();
        }
        // set 40 degree as the default value
        saveCameraTilt(40f);
      }
    }

    // Update the app information
    saveVersionCode(76);

    //Initialize the setting
    GeneralSetting.getInstance().setCoordinateCalibrationEnabled(getIsCoordinateCalibrationEnabled());
  }

  private static void throwNPEIfDebug() throws NullPointerException {
  }

  private static void throwCCEIfDebug(ClassCastException ex) throws ClassCastException {
  }

  private static void throwNFEIfDebug(NumberFormatException ex) throws NumberFormatException {
  }

  private void clearAll() throws NullPointerException {
    if(mSharedPreferences == null) {
      throwNPEIfDebug();
    }
    mSharedPreferences.edit().clear().apply();
  }

  /**
   * Returns null both when the key is missing and when the stored value is not a string. The
   * callers below treat null as unset.
   */
  @Nullable
  private String getString(@NonNull String key) throws NullPointerException, ClassCastException {
    String value = null;
    if(mSharedPreferences == null) {
      throwNPEIfDebug();
    } else {
      try {
        value = mSharedPreferences.getString(key, null);
      } catch (final ClassCastException ex) {
        throwCCEIfDebug(ex);
      }
    }
    return value;
  }

  /**
   * Unlike the one-argument form, a missing key yields defaultValue. So does a value of another
   * type, because value starts as the default and only a successful read replaces it.
   */
  @Nullable
  private String getString(@NonNull String key, @Nullable String defaultValue) throws NullPointerException, ClassCastException {
    String value = defaultValue; // Initialize with default value
    if(mSharedPreferences == null) {
      throwNPEIfDebug();
    } else {
      try {
        value = mSharedPreferences.getString(key, defaultValue);
      } catch (final ClassCastException ex) {
        throwCCEIfDebug(ex);
      }
    }
    return value;
  }

  /**
   * The int, long, float and boolean getters follow the same pattern: they return the default on
   * null preferences or a type mismatch, e.g. when a key saved with saveFloat is read through
   * getInt.
   */
  private boolean getBoolean(@NonNull String key, boolean defaultValue) throws NullPointerException, ClassCastException {
    boolean value = defaultValue;
    if(mSharedPreferences == null) {
      throwNPEIfDebug();
    } else {
      try {
        value = mSharedPreferences.getBoolean(key, defaultValue);
      } catch (final ClassCastException ex) {
        throwCCEIfDebug(ex);
      }
    }
    return value;
  }

  private int getInt(@NonNull String key, int defaultValue) throws NullPointerException, ClassCastException {
    int value = defaultValue;
    if(mSharedPreferences == null) {
      throwNPEIfDebug();
    } else {
      try {
        value = mSharedPreferences.getInt(key, defaultValue);
      } catch (final ClassCastException ex) {
        throwCCEIfDebug(ex);
      }
    }
    return value;
  }

  public long getLong(@NonNull String key, long defaultValue) throws NullPointerException, ClassCastException {
    long value = defaultValue;
    if(mSharedPreferences == null) {
      throwNPEIfDebug();
    } else {
      try {
        value = mSharedPreferences.getLong(key, defaultValue);
      } catch (final ClassCastException ex) {
        throwCCEIfDebug(ex);
      }
    }
    return value;
  }

  private float getFloat(@NonNull String key, float defaultValue) throws NullPointerException, ClassCastException {
    float value = defaultValue;
    if(mSharedPreferences == null) {
      throwNPEIfDebug();
    } else {
      try {
        value = mSharedPreferences.getFloat(key, defaultValue);
      } catch (final ClassCastException ex) {
        throwCCEIfDebug(ex);
      }
    }
    return value;
  }

  /**
   * Reads the long written by saveDouble and turns its bits back into a double, so the value
   * round-trips exactly; e.g. 1.0 is kept as 0x3FF0000000000000. The default is encoded the same
   * way, so a missing key returns defaultValue unchanged. A key saved by saveLong would be read as
   * those bits reinterpreted.
   */
  public double getDouble(@NonNull String key, double defaultValue) throws NullPointerException, ClassCastException {
    double value = defaultValue;
    if(mSharedPreferences == null) {
      throwNPEIfDebug();
    } else {
      try {
        value = Double.longBitsToDouble(mSharedPreferences.getLong(key, Double.doubleToLongBits(defaultValue)));
      } catch (final ClassCastException ex) {
        throwCCEIfDebug(ex);
      }
    }
    return value;
  }

  private void saveString(@NonNull String key, String value) throws NullPointerException {
    if(mSharedPreferences == null) {
      throwNPEIfDebug();
    } else {
      // apply updates the in-memory values at once and writes to disk in the background, so a read
      // right after sees the new value.
      mSharedPreferences.edit().putString(key, value).apply();
    }
  }

  private void saveInt(@NonNull String key, int value) throws NullPointerException {
    if(mSharedPreferences == null) {
      throwNPEIfDebug();
    } else {
      mSharedPreferences.edit().putInt(key, value).apply();
    }
  }

  private void saveBoolean(@NonNull String key, boolean value) throws NullPointerException {
    if(mSharedPreferences == null) {
      throwNPEIfDebug();
    } else {
      mSharedPreferences.edit().putBoolean(key, value).apply();
    }
  }

  private void saveFloat(@NonNull String key, float value) throws NullPointerException {
    if(mSharedPreferences == null) {
      throwNPEIfDebug();
    } else {
      mSharedPreferences.edit().putFloat(key, value).apply();
    }
  }

  public void saveLong(@NonNull String key, long value) throws NullPointerException {
    if(mSharedPreferences == null) {
      throwNPEIfDebug();
    } else {
      mSharedPreferences.edit().putLong(key, value).apply();
    }
  }

  /**
   * This shares the long slot, so getLong on the same key returns the bit pattern, not the number.
   */
  public void saveDouble(@NonNull String key, double value) throws NullPointerException {
    if(mSharedPreferences == null) {
      throwNPEIfDebug();
    } else {
      mSharedPreferences.edit().putLong(key, Double.doubleToLongBits(value)).apply();
    }
  }

  /**
   * Values under these keys are kept as strings. The default goes in as its string form, so a
   * missing key parses back to defaultValue. Text that is not an integer, e.g. "4000px", leaves
   * defaultValue in place.
   */
  private int getIntViaString(@NonNull String key, int defaultValue) throws NullPointerException, NumberFormatException {
    int value = defaultValue;

    String valueInString = getString(key, String.valueOf(defaultValue));

    if(valueInString != null) {
      try {
        value = Integer.parseInt(valueInString);
      } catch (final NumberFormatException ex) {
        throwNFEIfDebug(ex);
      }
    }

    return value;
  }

  // Note - Currently there is no method to save the float value via string
  private float getFloatViaString(@NonNull String key, float defaultValue) throws NullPointerException, NumberFormatException {
    float value = defaultValue;

    // No default string is passed here, so a missing key gives null, parsing is skipped and
    // defaultValue is kept.
    String valueInString = getString(key);

    if(valueInString != null) {
      try {
        value = Float.parseFloat(valueInString);
      } catch (final NumberFormatException ex) {
        throwNFEIfDebug(ex);
      }
    }

    return value;
  }

  public int getVersionCode() {
    // 0 means no version was ever saved, and initialize treats it as a first install.
    return getInt(KEY_APP_VERSION, 0);
  }

  private void saveVersionCode(int versionCode) {
    saveInt(KEY_APP_VERSION, versionCode);
  }

  public boolean getIsFirstTimeOpen() {
    return getBoolean(KEY_IS_FIRST_TIME_OPENED, true);
  }

  public void saveIsFirstTimeOpen(boolean isFirstTimeOpen) {
    saveBoolean(KEY_IS_FIRST_TIME_OPENED, isFirstTimeOpen);
  }

  public boolean getIsCoordinateCalibrationEnabled() {
    return getBoolean(KEY_COORDINATE_CALIBRATION, false);
  }

  /**
   * Writes only the preference. GeneralSetting takes the flag from it in initialize, when the
   * instance is built.
   */
  public void saveCoordinateCalibrationEnabled(boolean enabled) {
    saveBoolean(KEY_COORDINATE_CALIBRATION, enabled);
  }

  public boolean getIsUsingAMap() {
    // False is only the fallback for a missing key. initialize stores true on a first install, so
    // new installs read true.
    return getBoolean(KEY_USE_AMAP, false);
  }

  public void saveIsUsingAMap(boolean isUsingAMap) {
    saveBoolean(KEY_USE_AMAP, isUsingAMap);
  }

  /**
   * Null when no camera model ID has been saved.
   */
  @Nullable
  public BuiltinCameraModel getCameraModel() {
    BuiltinCameraModel model = null;
    String modelIdInString = getString(KEY_CAMERA_MODEL_ID);
    if(modelIdInString != null) {
      model = BuiltinCameraModel.fromID(modelIdInString);
    }
    return model;
  }

  public void saveCameraModel(BuiltinCameraModel cameraModel) {
    saveString(KEY_CAMERA_MODEL_ID, cameraModel.getID());
  }

  public int getCameraImageWidth() {
    return getIntViaString(KEY_CAMERA_IMAGE_WIDTH, DEFAULT_IMAGE_WIDTH);
  }

  public int getCameraImageHeight() {
    return getIntViaString(KEY_CAMERA_IMAGE_HEIGHT, DEFAULT_IMAGE_HEIGHT);
  }

  public float getCameraFov() {
    return getFloatViaString(KEY_CAMERA_FOV, DEFAULT_FOV);
  }

  public float getOverlap() {
    return getFloat(KEY_CAMERA_OVERLAP, DEFAULT_OVERLAP);
  }

  public void saveOverlap(float value) {
    saveFloat(KEY_CAMERA_OVERLAP, value);
  }

  public float getSidelap() {
    return getFloat(KEY_CAMERA_SIDELAP, DEFAULT_SIDELAP);
  }

  public void saveSidelap(float value) {
    saveFloat(KEY_CAMERA_SIDELAP, value);
  }

  /**
   * Defaults to 40 when unset; initialize also writes 40 for installs upgraded from below 16.
   */
  public float getCameraTilt() {
    return getFloat(KEY_CAMERA_TILT, DEFAULT_CAMERA_TILT);
  }

  public void saveCameraTilt(float value) {
    saveFloat(KEY_CAMERA_TILT, value);
  }

  /**
   * The caller supplies the fallback, so a missing key returns whatever default it passes.
   */
  public float getMapCameraLatitude(float defaultValue) {
    return getFloat(KEY_LAST_CAMERA_LATITUDE, defaultValue);
  }

  public float getMapCameraLongitude(float defaultValue) {
    return getFloat(KEY_LAST_CAMERA_LONGITUDE, defaultValue);
  }

  public float getMapCameraZoom(float defaultValue) {
    return getFloat(KEY_LAST_CAMERA_ZOOM, defaultValue);
  }

  public float getMyLatitude(float defaultValue) {
    return getFloat(KEY_MY_LOCATION_LATITUDE, defaultValue);
  }

  public float getMyLongitude(float defaultValue) {
    return getFloat(KEY_MY_LOCATION_LONGITUDE, defaultValue);
  }

  /**
   * Both coordinates go in one editor, so they are applied together rather than as two separate
   * writes.
   */
  public void saveMyLocation(float latitude, float longitude) {
    if(mSharedPreferences == null) {
      throwNPEIfDebug();
    } else {
      mSharedPreferences.edit()
          .putFloat(KEY_MY_LOCATION_LATITUDE, latitude)
          .putFloat(KEY_MY_LOCATION_LONGITUDE, longitude)
          .apply();
    }
  }

  /**
   * Latitude, longitude and zoom are applied in one edit, so the three keys stay consistent with
   * each other.
   */
  public void saveMapCameraPosition(float latitude, float longitude, float zoom) {
    if(mSharedPreferences == null) {
      throwNPEIfDebug();
    } else {
      mSharedPreferences.edit()
          .putFloat(KEY_LAST_CAMERA_LATITUDE, latitude)
          .putFloat(KEY_LAST_CAMERA_LONGITUDE, longitude)
          .putFloat(KEY_LAST_CAMERA_ZOOM, zoom)
          .apply();
    }
  }
}
