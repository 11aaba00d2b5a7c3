/*
 * Sets up a screen with a back-arrow toolbar and two horizontal pickers taken from the layout, and
 * exposes the pickers through getters; nothing in this class sets their values or listens to them.
 */
package com.valvalia.altizure;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.wefika.horizontalpicker.HorizontalPicker;

public class AdjustCameraActivity extends AppCompatActivity {

    private HorizontalPicker mShutterSpeedPicker;
    private HorizontalPicker mExposureModePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust_camera);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_navigation_arrow_left);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }


        // Both fields stay null until onCreate runs, so the getters below return null if called
        // earlier.
        mShutterSpeedPicker = findViewById(R.id.ShutterSpeedPicker);
        mExposureModePicker = findViewById(R.id.ExposureModePicker);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Returns the live picker view, not a copy, so callers can read or change its state directly.
     */
    public HorizontalPicker getShutterSpeedPicker() {
        return mShutterSpeedPicker;
    }

    public HorizontalPicker getExposureModePicker() {
        return mExposureModePicker;
    }

}
