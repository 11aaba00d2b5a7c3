/*
 * Listener for the shutter speed picker's select and click events. Both callbacks are empty, so
 * choosing an item here changes nothing. It keeps the activity cast from its context and a private
 * table of shutter speed values.
 */
package com.valvalia.altizure.widget;

import android.app.Activity;
import android.content.Context;

import com.wefika.horizontalpicker.HorizontalPicker;

public class OnShutterSpeedChanged implements HorizontalPicker.OnItemSelected, HorizontalPicker.OnItemClicked {
  private String TAG = this.getClass().getName();
  private Activity activity;

  public OnShutterSpeedChanged(Context context) {
    // Throws ClassCastException if the context is not an Activity.
    this.activity = (Activity) context;
  }

  /**
   * Empty: a selected index is not acted on.
   */
  @Override
  public void onItemSelected(int index) {

  }

  @Override
  public void onItemClicked(int index) {

  }

  /**
   * Holds 51 entries in ascending order of value, and each name's number suffix equals its
   * ordinal. Ordinal order is therefore sorted order, and index i in a picker lines up with entry
   * i.
   */
  private enum ShutterSpeedValues {
    DJICameraShutterSpeed0(0.000125f),
    DJICameraShutterSpeed1(0.00015625f),
    DJICameraShutterSpeed2(0.0002f),
    DJICameraShutterSpeed3(0.00025f),
    DJICameraShutterSpeed4(0.0003125f),
    DJICameraShutterSpeed5(0.0004f),
    DJICameraShutterSpeed6(0.0005f),
    DJICameraShutterSpeed7(0.000625f),
    DJICameraShutterSpeed8(0.0008f),
    DJICameraShutterSpeed9(0.001f),
    DJICameraShutterSpeed10(0.00125f),
    DJICameraShutterSpeed11(0.0015625f),
    DJICameraShutterSpeed12(0.002f),
    DJICameraShutterSpeed13(0.0025f),
    DJICameraShutterSpeed14(0.003125f),
    DJICameraShutterSpeed15(0.004166667f),
    DJICameraShutterSpeed16(0.005f),
    DJICameraShutterSpeed17(0.00625f),
    DJICameraShutterSpeed18(0.008333334f),
    DJICameraShutterSpeed19(0.01f),
    DJICameraShutterSpeed20(0.0125f),
    DJICameraShutterSpeed21(0.016666668f),
    DJICameraShutterSpeed22(0.02f),
    DJICameraShutterSpeed23(0.025f),
    DJICameraShutterSpeed24(0.033333335f),
    DJICameraShutterSpeed25(0.04f),
    DJICameraShutterSpeed26(0.05f),
    DJICameraShutterSpeed27(0.06666667f),
    DJICameraShutterSpeed28(0.08f),
    DJICameraShutterSpeed29(0.1f),
    DJICameraShutterSpeed30(0.125f),
    DJICameraShutterSpeed31(0.16f),
    DJICameraShutterSpeed32(0.2f),
    DJICameraShutterSpeed33(0.25f),
    DJICameraShutterSpeed34(0.33333334f),
    DJICameraShutterSpeed35(0.4f),
    DJICameraShutterSpeed36(0.5f),
    DJICameraShutterSpeed37(0.5988024f),
    DJICameraShutterSpeed38(0.8f),
    DJICameraShutterSpeed39(1.0f),
    DJICameraShutterSpeed40(1.3f),
    DJICameraShutterSpeed41(1.6f),
    DJICameraShutterSpeed42(2.0f),
    DJICameraShutterSpeed43(2.5f),
    DJICameraShutterSpeed44(3.0f),
    DJICameraShutterSpeed45(3.2f),
    DJICameraShutterSpeed46(4.0f),
    DJICameraShutterSpeed47(5.0f),
    DJICameraShutterSpeed48(6.0f),
    DJICameraShutterSpeed49(7.0f),
    DJICameraShutterSpeed50(8.0f);

    /**
     * Stored as float, so entries such as 0.016666668f are rounded float literals; getSpeed
     * returns them unchanged.
     */
    private float speed;

    ShutterSpeedValues(float speed) {
      this.speed = speed;
    }

    public float getSpeed() {
      return speed;
    }
  }
}
