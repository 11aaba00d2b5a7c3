/*
 * Sets up the exposure controls of the camera screen. The constructor finds the views, gives the
 * shutter picker its listener and wires the minus and plus buttons, which step an EV label through
 * fixed compensation values. The label text is the only state: each tap parses it, finds its enum
 * entry and writes a neighbouring value back. This class's own picker callbacks are empty.
 */
package com.valvalia.altizure.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvalia.altizure.AdjustCameraActivity;
import com.valvalia.altizure.R;
import com.wefika.horizontalpicker.HorizontalPicker;

public class OnExposureModeChanged implements HorizontalPicker.OnItemSelected, HorizontalPicker.OnItemClicked {
  private String TAG = this.getClass().getName();

  private AdjustCameraActivity activity;
  private OnShutterSpeedChanged onShutterSpeedChanged;

  // Shutter Picker
  private HorizontalPicker mShutterSpeedPicker;

  private ImageButton mMinusEVButton;

  private ImageButton mPlusEVButton;

  private View mShutterWrap;

  private FrameLayout mEVLayout;

  private TextView mEV;

  public OnExposureModeChanged(Context context) {
    //Bind the activity
    activity = (AdjustCameraActivity) context;

    //Bind events
    onShutterSpeedChanged = new OnShutterSpeedChanged(activity);

    // Each id must exist in the activity's current layout, or the calls below on the missing view
    // throw NullPointerException.
    mShutterSpeedPicker = activity.findViewById(R.id.ShutterSpeedPicker);

    mMinusEVButton = activity.findViewById(R.id.minusButton);
    mPlusEVButton = activity.findViewById(R.id.plusButton);
    mShutterWrap = activity.findViewById(R.id.shutter_wrap);

    mEVLayout = activity.findViewById(R.id.EV_layout);
    mEV = activity.findViewById(R.id.EV);
    // "0" parses to 0.0 and maps to the zero entry, so stepping starts from the middle.
    mEV.setText("0");

    mShutterSpeedPicker.setOnItemClickedListener(onShutterSpeedChanged);
    mShutterSpeedPicker.setOnItemSelectedListener(onShutterSpeedChanged);

    mMinusEVButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Values are written back with String.valueOf(double), for example "-0.3", which parses to
        // exactly the same double as the constant, so find matches them.
        double curValue = Double.valueOf(mEV.getText().toString());
        int curIndex = ExposureCompensationValues.find(curValue).ordinal();

        // Index 0 (-2.0) wraps to the last entry (-2.3), which is numerically the next step down,
        // because of how the enum is ordered.
        if (curIndex - 1 < 0) {
          curIndex = ExposureCompensationValues.values().length - 1;
        } else {
          curIndex -= 1;
        }

        // Index 21 is +5.0. Reaching it from index 22 (-5.0) would jump from the bottom to the
        // top, so the label stays at -5.0, which is the lower limit.
        if (curIndex != 21) {
          curValue = ExposureCompensationValues.values()[curIndex].getValue();
          mEV.setText(String.valueOf(curValue));
        }
      }
    });


    mPlusEVButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        double curValue = Double.valueOf(mEV.getText().toString());
        int curIndex = ExposureCompensationValues.find(curValue).ordinal();

        // The last entry (-2.3) wraps to index 0 (-2.0), the next step up.
        if (curIndex + 1 > ExposureCompensationValues.values().length - 1) {
          curIndex = 0;
        } else {
          curIndex += 1;
        }

        // Index 22 is -5.0. Reaching it from index 21 (+5.0) is skipped, so +5.0 is the upper
        // limit.
        if (curIndex != 22) {
          curValue = ExposureCompensationValues.values()[curIndex].getValue();
          mEV.setText(String.valueOf(curValue));
        }
      }
    });
  }

  /**
   * Left empty: the picker events are handled by onShutterSpeedChanged.
   */
  @Override
  public void onItemSelected(int index) {

  }

  @Override
  public void onItemClicked(int index) {

  }

  /**
   * Entries run from -2.0 up to +5.0, then from -5.0 up to -2.3. Read with wraparound, ordinal
   * order is one numeric ring, with the only break between index 21 (+5.0) and index 22 (-5.0).
   */
  private enum ExposureCompensationValues {
    Camera_Exposure_Compensation_N_2_0(-2.0),
    Camera_Exposure_Compensation_N_1_7(-1.7),
    Camera_Exposure_Compensation_N_1_3(-1.3),
    Camera_Exposure_Compensation_N_1_0(-1.0),
    Camera_Exposure_Compensation_N_0_7(-0.7),
    Camera_Exposure_Compensation_N_0_3(-0.3),
    Camera_Exposure_Compensation_N_0_0(0.0),
    Camera_Exposure_Compensation_P_0_3(0.3),
    Camera_Exposure_Compensation_P_0_7(0.7),
    Camera_Exposure_Compensation_P_1_0(1.0),
    Camera_Exposure_Compensation_P_1_3(1.3),
    Camera_Exposure_Compensation_P_1_7(1.7),
    Camera_Exposure_Compensation_P_2_0(2.0),
    Camera_Exposure_Compensation_P_2_3(2.3),
    Camera_Exposure_Compensation_P_2_7(2.7),
    Camera_Exposure_Compensation_P_3_0(3.0),
    Camera_Exposure_Compensation_P_3_3(3.3),
    Camera_Exposure_Compensation_P_3_7(3.7),
    Camera_Exposure_Compensation_P_4_0(4.0),
    Camera_Exposure_Compensation_P_4_3(4.3),
    Camera_Exposure_Compensation_P_4_7(4.7),
    Camera_Exposure_Compensation_P_5_0(5.0),
    Camera_Exposure_Compensation_N_5_0(-5.0),
    Camera_Exposure_Compensation_N_4_7(-4.7),
    Camera_Exposure_Compensation_N_4_3(-4.3),
    Camera_Exposure_Compensation_N_4_0(-4.0),
    Camera_Exposure_Compensation_N_3_7(-3.7),
    Camera_Exposure_Compensation_N_3_3(-3.3),
    Camera_Exposure_Compensation_N_3_0(-3.0),
    Camera_Exposure_Compensation_N_2_7(-2.7),
    Camera_Exposure_Compensation_N_2_3(-2.3);

    private double value;

    ExposureCompensationValues(double value) {
      this.value = value;
    }

    /**
     * Uses exact double equality and falls back to the zero entry for any value not listed. For
     * example, "1.5" is treated as 0.0, so minus then gives -0.3.
     */
    public static ExposureCompensationValues find(double value) {
      ExposureCompensationValues k = ExposureCompensationValues.Camera_Exposure_Compensation_N_0_0;
      for (int i = 0; i < values().length; i++) {
        if (values()[i].value == value) {
          k = values()[i];
          break;
        }
      }

      return k;
    }

    public double getValue() {
      return value;
    }
  }
}
