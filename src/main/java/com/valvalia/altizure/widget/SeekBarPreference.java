/*
 * A preference that stores a float setting and edits it with an integer SeekBar. The constructors
 * read the title, minimum, maximum and step interval from XML attributes. onSetInitialValue loads
 * the starting value, and onBindView turns it into a progress step. onProgressChanged converts
 * each progress step back into a clamped float, offers it to the change listener, and persists it
 * if accepted.
 */
package com.valvalia.altizure.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.Preference;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvalia.altizure.R;
import com.valvalia.altizure.util.log.LogUtil;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final String tag = SeekBarPreference.class.getName();

    /**
     * Namespace URIs used to look up the android:title attribute and the app-level range
     * attributes in the AttributeSet.
     */
    private static final String android = "http://schemas.android.com/apk/res/android";
    private static final String app = "http://schemas.android.com/apk/res-auto";
    private boolean isInt;
    private float mMin;
    private float mMax;
    /**
     * The float size of one progress unit on the seek bar.
     */
    private float mInterval;
    private float mValue;

    private View mView;
    private TextView mTitleTextView;
    private String mTitle;
    private TextView mValueTextView;
    private SeekBar mSeekBar;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupSeekBarPref(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupSeekBarPref(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupSeekBarPref(context, attrs);
    }

    /**
     * With no range attributes, min is 0, max is 1 and the interval defaults to (1 - 0) / 100 =
     * 0.01, which gives 100 steps.
     */
    private void setupSeekBarPref(Context context, AttributeSet attrs) {
        // Get title from attributes
        mTitle = attrs.getAttributeValue(android, "title");
        // Get min and max from attributes
        mMin = attrs.getAttributeFloatValue(app, "minValue", 0);
        mMax = attrs.getAttributeFloatValue(app, "maxValue", 1);
        // Get interval from attributes, the default value is 1 percent
        mInterval = attrs.getAttributeFloatValue(app, "interval", (mMax - mMin) / 100);
        // Set layout of the seekbar preference
        setLayoutResource(R.layout.preference_seekbar);
    }

    public float getValue() {
        return mValue;
    }

    @Override
    protected void onBindView(@NonNull View view) {
        // With min 2, max 10 and interval 0.5, the bar gets max (10 - 2) / 0.5 = 16, and a value
        // of 4.5 becomes progress 5; the int casts truncate any fractional step.
        super.onBindView(view);
        mView = view;
        // Set title text
        mTitleTextView = (TextView) mView.findViewById(R.id.seekBarPrefTitle);
        mTitleTextView.setText(mTitle);
        // Set value text
        mValueTextView = (TextView) mView.findViewById(R.id.seekBarPrefValue);
        mValueTextView.setText(Float.toString(mValue));
        // Setup seek bar
        mSeekBar = (SeekBar) mView.findViewById(R.id.seekBarPrefSeekBar);
        // Setup maximum progress
        mSeekBar.setMax((int) ((mMax - mMin) / mInterval));
        // Setup initial progress
        mSeekBar.setProgress((int) ((mValue - mMin) / mInterval));
        // The listener is attached after the max and initial progress are set on the bar found
        // here.
        mSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray array, int index) {
        // When the defaultValue attribute is missing, the minimum becomes the default.
        return array.getFloat(index, mMin);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // Falls back to the current mValue when nothing has been persisted yet.
            mValue = getPersistedFloat(mValue);
        } else {
            try {
                // The cast unboxes a Float; a null or non-Float default throws, which is logged,
                // and mValue keeps its previous value.
                mValue = (float) defaultValue;
                persistFloat(mValue);
            } catch (Exception e) {
                LogUtil.LOGD(tag, e.toString());
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This reverses the onBindView mapping: with min 2 and interval 0.5, progress 5 gives 4.5.
        // Clamping keeps the result within min and max.
        float oldValue = mValue;
        // Update current value according to progress
        mValue = mMin + progress * mInterval;
        // Make sure value in the valid range
        if (mValue > mMax) {
            mValue = mMax;
        } else if (mValue < mMin) {
            mValue = mMin;
        }
        // Change seek bar absolute value if callChangeListener return false
        if (!callChangeListener(mValue)) {
            // On rejection, the old value is restored and the bar is moved back. That setProgress
            // call runs onProgressChanged again with the old value's step.
            mValue = oldValue;
            seekBar.setProgress((int) ((mValue - mMin) / mInterval));
            return;
        }
        // Show absolute value on the fly
        mValueTextView.setText(Float.toString(mValue));
        // Save current absolute value
        persistFloat(mValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // not in use.
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }
}
