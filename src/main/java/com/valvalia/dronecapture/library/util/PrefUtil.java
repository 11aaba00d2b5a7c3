/*
 * Wraps the app's default SharedPreferences in a lazily created, process-wide singleton. On its
 * first construction it runs one-time migrations based on the version code stored by the previous
 * run, and then stores the current version. Typed private helpers check that the preferences
 * object exists and that the stored type matches. On failure they throw in debug mode, and
 * otherwise they quietly return the caller's default. Named accessors build on these helpers. Some
 * values are stored as strings and parsed, doubles are stored as raw long bits, and every write
 * uses apply, which commits in memory at once and writes to disk in the background.
 */
package com.valvalia.dronecapture.library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valvalia.dronecapture.library.mission.BuiltinCameraModel;
import com.valvalia.dronecapture.library.setting.GeneralSetting;

public class PrefUtil {

    private static final String TAG = PrefUtil.class.getName();
    private static final String KEY_APP_VERSION = "KEY_APP_VERSION";
    private static final String KEY_COORDINATE_CALIBRATION = "KEY_COORDINATE_CALIBRATION";
    private static final String KEY_USE_AMAP = "KEY_USE_AMAP";

    private static final String KEY_MY_LOCATION_LATITUDE = "KEY_MY_LOCATION_LATITUDE";
    private static final String KEY_MY_LOCATION_LONGITUDE = "KEY_MY_LOCATION_LONGITUDE";

    private static final String KEY_CAMERA_FOV = "KEY_CAMERA_FOV";
    private static final String KEY_CAMERA_IMAGE_HEIGHT = "KEY_CAMERA_IMAGE_HEIGHT";
    private static final String KEY_CAMERA_IMAGE_WIDTH = "KEY_CAMERA_IMAGE_WIDTH";
    private static final String KEY_CAMERA_MODEL_ID = "KEY_CAMERA_MODEL_ID";
    private static final String KEY_CAMERA_SIDELAP = "KEY_CAMERA_SIDELAP";
    private static final String KEY_CAMERA_OVERLAP = "KEY_CAMERA_OVERLAP";
    private static final String KEY_CAMERA_TILT = "KEY_CAMERA_TILT";

    private static final String KEY_LAST_CAMERA_LATITUDE = "KEY_LAST_CAMERA_LATITUDE";
    private static final String KEY_LAST_CAMERA_LONGITUDE = "KEY_LAST_CAMERA_LONGITUDE";
    private static final String KEY_LAST_CAMERA_ZOOM = "KEY_LAST_CAMERA_ZOOM";

    private static final String KEY_IS_FIRST_TIME_OPENED = "KEY_IS_FIRST_TIME_OPENED";

    private SharedPreferences mSharedPreferences = null;
    /**
     * volatile is required for the double-checked locking in getInstance: without it, another
     * thread could see a non-null reference before construction has finished.
     */
    private static volatile PrefUtil sInstance;

    public final static float DEFAULT_FOV = 94f;
    public final static float DEFAULT_SIDELAP = 0.85f;
    public final static float MIN_SIDELAP = 0.5f;
    public final static float MAX_SIDELAP = 0.95f;
    public final static float DEFAULT_OVERLAP = 0.85f;
    public final static float MIN_OVERLAP = 0.5f;
    public final static float MAX_OVERLAP = 0.95f;
    public final static float DEFAULT_CAMERA_TILT = 40.f;
    public final static float MIN_CAMERA_TILT = 30.f;
    public final static float MAX_CAMERA_TILT = 60.f;

    public final static int DEFAULT_IMAGE_WIDTH = 4000;
    public final static int DEFAULT_IMAGE_HEIGHT = 3000;
    public final static float DEFAULT_ALTITUDE = 50.f;

    private PrefUtil(@NonNull Context context) {
        // Uses the application context so the long-lived singleton does not keep a shorter-lived
        // Activity context reachable.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if(mSharedPreferences != null) {
            initialize(context);
        }
    }

    /**
     * Only the first caller's context is used, because once the instance exists, later contexts
     * are ignored.
     */
    public static PrefUtil getInstance(@NonNull Context context){
        if (sInstance == null){
            synchronized (PrefUtil.class){
                if(sInstance == null) {
                    sInstance = new PrefUtil(context);
                }
            }
        }
        return sInstance;
    }

    private void initialize(@NonNull Context context) {
        // Reads KEY_APP_VERSION with a default of 0, so a value of 0 or less means no earlier run
        // has stored a version, as on a fresh install or after app data is cleared.
        int lastVersion = getVersionCode();
        if(lastVersion <= 0) {
            // Only fresh installs of the China edition default to AMap. Upgraded installs keep
            // whatever they already stored.
            if(GeneralSetting.INSTANCE.isChinaEdition()) {
                saveIsUsingAMap(true);
            }
        }
        else if (lastVersion > 0) {
            // The checks are independent, so several can apply at once. For example, a stored
            // version of 5 resets both overlap and tilt, 12 resets only tilt, and 16 or higher
            // resets neither.
            if(lastVersion < 10){
                saveOverlap(DEFAULT_OVERLAP);
            }
            if(lastVersion < 16) {
                try{
                    // Removes the database named Missions.db. Both exceptions and errors are
                    // caught and printed, so a failed delete does not stop the tilt reset or the
                    // version save from running.
                    context.deleteDatabase("Missions.db");
                }catch (Exception | Error e){
                    e.printStackTrace();
                }
                saveCameraTilt(DEFAULT_CAMERA_TILT);
            }
        }
        // Must come after the migration checks: once the current version is stored, the same
        // migrations do not run again on the next launch.
        saveVersionCode(GeneralSetting.INSTANCE.getVersionCode());
        // Copies the stored calibration flag into the global setting on startup, so code that
        // reads GeneralSetting sees the saved choice.
        GeneralSetting.INSTANCE.setCoordinateCalibrationEnabled(getIsCoordinateCalibrationEnabled());
    }

    /**
     * The debug-only throwers let development builds fail loudly on bad preference state. In other
     * builds they return normally, and the calling helper then falls back to its default.
     */
    private static void throwNPEIfDebug() throws NullPointerException {
        if(GeneralSetting.INSTANCE.isDebugMode()) {
            throw new NullPointerException();
        }
    }

    private static void throwCCEIfDebug(ClassCastException e) throws ClassCastException {
        if(GeneralSetting.INSTANCE.isDebugMode()) {
            throw e;
        }
    }

    private static void throwNFEIfDebug(NumberFormatException e) throws NumberFormatException {
        if(GeneralSetting.INSTANCE.isDebugMode()) {
            throw e;
        }
    }
    ///////////////////////////////////////////////////////////////////////////
    // Generic get/save methods
    ///////////////////////////////////////////////////////////////////////////

    private void clearAll() throws NullPointerException {
        if(mSharedPreferences == null) {
            throwNPEIfDebug();
        }
        mSharedPreferences
            .edit().clear().apply();
    }

    @Nullable
    private String getString(@NonNull String key) throws NullPointerException, ClassCastException{
        if(mSharedPreferences == null) {
            throwNPEIfDebug();
            return null;
        }

        // SharedPreferences throws ClassCastException when the key holds a value of another type,
        // for example an int saved under a key read here as a string.
        try{
            return mSharedPreferences
                .getString(key, null);
        }catch (ClassCastException e){
            throwCCEIfDebug(e);
            return null;
        }
    }

    /**
     * Unlike the one-argument form, a missing key yields defValue rather than null, which
     * getIntViaString relies on.
     */
    @Nullable
    private String getString(@NonNull String key, @Nullable String defValue) throws NullPointerException, ClassCastException{
        if(mSharedPreferences == null) {
            throwNPEIfDebug();
            return defValue;
        }

        try{
            return mSharedPreferences
                .getString(key, defValue);
        }catch (ClassCastException e){
            throwCCEIfDebug(e);
            return defValue;
        }
    }

    private boolean getBoolean(@NonNull String key, boolean defaultValue) throws NullPointerException, ClassCastException{
        if(mSharedPreferences == null) {
            throwNPEIfDebug();
            return defaultValue;
        }

        try{
            return mSharedPreferences
                .getBoolean(key, defaultValue);
        }catch (ClassCastException e){
            throwCCEIfDebug(e);
            return defaultValue;
        }
    }

    private int getInt(@NonNull String key, int defaultValue) throws NullPointerException, ClassCastException{
        if(mSharedPreferences == null) {
            throwNPEIfDebug();
            return defaultValue;
        }

        try{
            return mSharedPreferences
                .getInt(key, defaultValue);
        }catch (ClassCastException e){
            throwCCEIfDebug(e);
            return defaultValue;
        }
    }

    /**
     * Like the other getters, this returns defaultValue when the key is absent or holds a non-long
     * value, unless debug mode rethrows.
     */
    public long getLong(@NonNull String key, long defaultValue) throws NullPointerException, ClassCastException{
        if(mSharedPreferences == null) {
            throwNPEIfDebug();
            return defaultValue;
        }

        try{
            return mSharedPreferences
                .getLong(key, defaultValue);
        }catch (ClassCastException e){
            throwCCEIfDebug(e);
            return defaultValue;
        }
    }

    private float getFloat(@NonNull String key, float defaultValue) throws NullPointerException, ClassCastException{
        if(mSharedPreferences == null) {
            throwNPEIfDebug();
            return defaultValue;
        }

        try{
            return mSharedPreferences
                .getFloat(key, defaultValue);
        }catch (ClassCastException e){
            throwCCEIfDebug(e);
            return defaultValue;
        }
    }

    public double getDouble(@NonNull String key, double defaultValue) throws NullPointerException, ClassCastException{
        if(mSharedPreferences == null) {
            throwNPEIfDebug();
            return defaultValue;
        }

        try{
            // SharedPreferences has no double type, so the 64-bit pattern is stored as a long. The
            // default is converted to bits as well, so a missing key round-trips to exactly
            // defaultValue. A key written with saveFloat would fail the getLong type check here.
            return Double.longBitsToDouble(mSharedPreferences
                .getLong(key, Double.doubleToLongBits(defaultValue)));
        }catch (ClassCastException e){
            throwCCEIfDebug(e);
            return defaultValue;
        }
    }

    private void saveString(@NonNull String key, String val) throws NullPointerException {
        if(mSharedPreferences == null) {
            throwNPEIfDebug();
            return;
        }

        // apply updates the in-memory map right away, so a read on the next line already sees the
        // new value even before the disk write finishes.
        mSharedPreferences
            .edit().putString(key, val).apply();
    }

    private void saveInt(@NonNull String key, int val) throws NullPointerException  {
        if(mSharedPreferences == null) {
            throwNPEIfDebug();
            return;
        }
        mSharedPreferences
            .edit().putInt(key, val).apply();
    }

    private void saveBoolean(@NonNull String key, boolean val) throws NullPointerException  {
        if(mSharedPreferences == null) {
            throwNPEIfDebug();
            return;
        }
        mSharedPreferences
            .edit().putBoolean(key, val).apply();
    }

    private void saveFloat(@NonNull String key, float val) throws NullPointerException  {
        if(mSharedPreferences == null) {
            throwNPEIfDebug();
            return;
        }
        mSharedPreferences
            .edit().putFloat(key, val).apply();
    }

    public void saveLong(@NonNull String key, long val) throws NullPointerException  {
        if(mSharedPreferences == null) {
            throwNPEIfDebug();
            return;
        }
        mSharedPreferences
            .edit().putLong(key, val).apply();
    }

    public void saveDouble(@NonNull String key, double val) throws NullPointerException  {
        if(mSharedPreferences == null) {
            throwNPEIfDebug();
            return;
        }
        mSharedPreferences
            .edit().putLong(key, Double.doubleToLongBits(val)).apply();
    }

    /**
     * The default is passed in as a string, so a missing key parses back to it. For example, a
     * missing width gives "4000" and then 4000. A stored "abc" fails parsing, which throws in
     * debug mode and otherwise gives the default. An int stored under the key makes getString
     * return the default string.
     */
    private int getIntViaString(@NonNull String key, int defaultValue) throws NullPointerException, NumberFormatException {
        String value = getString(key, String.valueOf(defaultValue));
        if(value == null) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throwNFEIfDebug(e);
            return defaultValue;
        }
    }

    private float getFloatViaString(@NonNull String key, float defaultValue) throws NullPointerException, NumberFormatException {
        // Uses the one-argument getString, so a missing key returns null and goes straight to
        // defaultValue without parsing. For example, a stored "84.5" gives 84.5f.
        String value = getString(key);
        if(value == null) {
            return defaultValue;
        }

        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            throwNFEIfDebug(e);
            return defaultValue;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Preference specified methods
    ///////////////////////////////////////////////////////////////////////////
    public int getVersionCode() {
        // Returns 0 when no version has been saved, which initialize treats as a first run.
        return getInt(KEY_APP_VERSION, 0);
    }

    private void saveVersionCode(int versionCode) {
        saveInt(KEY_APP_VERSION, versionCode);
    }

    public boolean getIsFirstTimeOpen() {
        // Defaults to true until saveIsFirstTimeOpen stores a value.
        return getBoolean(KEY_IS_FIRST_TIME_OPENED, true);
    }

    public void saveIsFirstTimeOpen(boolean isFirstTimeOpen) {
        saveBoolean(KEY_IS_FIRST_TIME_OPENED, isFirstTimeOpen);
    }

    public boolean getIsCoordinateCalibrationEnabled() {
        return getBoolean(KEY_COORDINATE_CALIBRATION, false);
    }

    public void saveCoordinateCalibrationEnabled(boolean enableCalibration) {
        saveBoolean(KEY_COORDINATE_CALIBRATION, enableCalibration);
    }

    public boolean getIsUsingAMap() {
        return getBoolean(KEY_USE_AMAP, false);
    }

    public void saveIsUsingAMap(boolean useAMap) {
        saveBoolean(KEY_USE_AMAP, useAMap);
    }

    @Nullable
    public BuiltinCameraModel getCameraModel() {
        String key = getString(KEY_CAMERA_MODEL_ID);
        // Returns null when no ID is stored. Otherwise the result is whatever
        // BuiltinCameraModel.fromID returns for the stored ID.
        return key != null ? BuiltinCameraModel.fromID(key) : null;
    }

    public void saveCameraModel(BuiltinCameraModel model) {
        // model must be non-null because getID is called on it directly.
        saveString(KEY_CAMERA_MODEL_ID, model.getID());
    }

    public int getCameraImageWidth() {
        // Width, height and FOV are read as strings and parsed through getIntViaString and
        // getFloatViaString, so values stored under these keys as int or float are not read here
        // and the defaults are used instead.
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

    public void saveOverlap(float overlap){
        saveFloat(KEY_CAMERA_OVERLAP, overlap);
    }

    public float getSidelap() {
        return getFloat(KEY_CAMERA_SIDELAP, DEFAULT_SIDELAP);
    }

    public void saveSidelap(float sidelap){
        saveFloat(KEY_CAMERA_SIDELAP, sidelap);
    }

    public float getCameraTilt() {return getFloat(KEY_CAMERA_TILT, DEFAULT_CAMERA_TILT); }

    public void saveCameraTilt(float cameraTilt){
        saveFloat(KEY_CAMERA_TILT, cameraTilt);
    }

    /**
     * The map camera and location getters take their default from the caller because this class
     * defines no default for them.
     */
    public float getMapCameraLatitude(float defaultLatitude) {
        return getFloat(KEY_LAST_CAMERA_LATITUDE, defaultLatitude);
    }

    public float getMapCameraLongitude(float defaultLongitude) {
        return getFloat(KEY_LAST_CAMERA_LONGITUDE, defaultLongitude);
    }

    public float getMapCameraZoom(float defaultZoom) {
        return getFloat(KEY_LAST_CAMERA_ZOOM, defaultZoom);
    }


    public float getMyLatitude(float defaultLatitude) {
        return getFloat(KEY_MY_LOCATION_LATITUDE, defaultLatitude);
    }

    public float getMyLongitude(float defaultLongitude) {
        return getFloat(KEY_MY_LOCATION_LONGITUDE, defaultLongitude);
    }

    public void saveMyLocation(float latitude, float longitude) {
        if(mSharedPreferences == null) {
            throwNPEIfDebug();
            return;
        }
        // Both coordinates go into one editor and one apply, so they are written together as a
        // pair and a reader cannot see a new latitude with an old longitude.
        mSharedPreferences.edit()
            .putFloat(KEY_MY_LOCATION_LATITUDE,latitude)
            .putFloat(KEY_MY_LOCATION_LONGITUDE, longitude)
            .apply();
    }

    public void saveMapCameraPosition(float lat, float lng, float zoom) {
        if(mSharedPreferences == null) {
            throwNPEIfDebug();
            return;
        }
        // Latitude, longitude and zoom are written through one editor so that the restored map
        // position stays consistent.
        mSharedPreferences.edit()
            .putFloat(KEY_LAST_CAMERA_LATITUDE, lat)
            .putFloat(KEY_LAST_CAMERA_LONGITUDE, lng)
            .putFloat(KEY_LAST_CAMERA_ZOOM, zoom)
            .apply();
    }

}
