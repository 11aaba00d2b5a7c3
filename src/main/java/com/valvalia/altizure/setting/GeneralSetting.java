package com.valvalia.altizure.setting;

/** GeneralSetting is a singleton class for sharing the general settings between classes.
  * */
public class GeneralSetting {
  private static final GeneralSetting sInstance = new GeneralSetting();

  // A negative distance means the hidden features are enabled
  private int distanceToHiddenFeatures = 5;

  private boolean mIsCoordinateCalibrationEnabled = false;

  private GeneralSetting() {
  }

  public synchronized static GeneralSetting getInstance() {
    return sInstance;
  }

  public boolean isHiddenFeaturesEnabled() {
    // Only a negative distance enables hidden features, so the initial value of 5 keeps them off.
    return distanceToHiddenFeatures < 0;
  }

  public void setCoordinateCalibrationEnabled(boolean enabled) {
    mIsCoordinateCalibrationEnabled = enabled;
  }

  /**
   * Mirrors the coordinate-calibration flag that PrefUtil copies in at startup.
   */
  public boolean calibrateGoogleMap() {
    return mIsCoordinateCalibrationEnabled;
  }
}
