/*
 * Dialog that shows overlap, sidelap and camera tilt as editable numbers, seeded from the listener
 * and sending each valid edit back to it. The listener does two jobs: its getters give the
 * starting values and its callbacks receive changes. Overlap and sidelap are kept as fractions but
 * shown as percentages, while tilt is kept and shown in degrees. If no listener is set when the
 * view is created, the fields stay empty and no watchers are attached, so the listener must be set
 * through newInstance or the setter before the dialog is shown.
 */
package com.valvalia.altizure;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;

public class SettingsDialogFragment extends DialogFragment {
    public static final String FRAGMENT_TAG = "settings_dialog";
    @Bind(R.id.settings_overlap_text) EditText mOverlapText;
    @Bind(R.id.settings_sidelap_text) EditText mSidelapText;
    @Bind(R.id.settings_camera_tilt_text) EditText mCameraTiltText;
    /**
     * Overlap and sidelap are fractions, so 0.85 is shown as "85". These defaults hold only until
     * onViewCreated reads the listener.
     */
    float mOverlap = 0.85f;
    float mSidelap = 0.85f;
    /**
     * Degrees, accepted only strictly between 0 and 65.
     */
    float mCameraTilt = 40f;
    /**
     * Kept only in this field, not in arguments or saved state, so a copy rebuilt through the
     * no-argument constructor starts with it null.
     */
    OnSettingsChangedListener mOnSettingsChangedListener = null;

    public static SettingsDialogFragment newInstance(@Nullable OnSettingsChangedListener onSettingsChangedListener) {
        SettingsDialogFragment fragment = new SettingsDialogFragment();
        fragment.setOnSettingsChangedListener(onSettingsChangedListener);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the dialog title bar, and the theme gives the dialog its styling.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SettingsDialogTheme);
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_settings, container, false);
        // Fills the @Bind fields from rootView, which must happen before onViewCreated touches
        // them.
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no listener there is nothing to seed from, so the fields stay blank and edits are
        // not watched.
        OnSettingsChangedListener provider = mOnSettingsChangedListener;
        if (provider != null) {
            mOverlap = provider.getOverlap();
            // Text is set before the watcher is added so that seeding does not report a change.
            // Example: 0.85 times 100 rounds to 85, shown as "85".
            mOverlapText.setText(Integer.toString(Math.round(mOverlap * 100)));
            mOverlapText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    return;
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    float newOverlap;
                    try {
                        // Empty or partial input such as "" or "-" throws and is ignored, so the
                        // user can keep typing and the stored value stays as it was.
                        newOverlap = Float.valueOf(s.toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // Out-of-range input is overwritten with the last valid value. For example,
                    // typing a 0 after "85" gives 850, which is 100 or more, so the field goes
                    // back to "85". That setText re-enters this watcher with "85", which passes
                    // and reports 0.85 again.
                    if (newOverlap <= 0 || newOverlap >= 100) {
                        mOverlapText.setText(restoredText(mOverlap * 100, 100));
                    } else {
                        // Each valid keystroke is reported. Typing "70" reports 0.07 after the "7"
                        // and then 0.7.
                        mOverlap = newOverlap / 100;
                        OnSettingsChangedListener dialogFragment = mOnSettingsChangedListener;
                        if (dialogFragment != null) {
                            dialogFragment.onOverlapChanged(mOverlap);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    return;
                }
            });

            mSidelap = provider.getSidelap();
            mSidelapText.setText(Integer.toString(Math.round(mSidelap * 100)));
            mSidelapText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    return;
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    float newSidelap;
                    try {
                        newSidelap = Float.valueOf(s.toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    if (newSidelap <= 0 || newSidelap >= 100) {
                        // Same rule as overlap: anything outside the exclusive range 0 to 100 is
                        // replaced with the last accepted sidelap percentage.
                        mSidelapText.setText(restoredText(mSidelap * 100, 100));
                    } else {
                        mSidelap = newSidelap / 100;
                        OnSettingsChangedListener dialogFragment = mOnSettingsChangedListener;
                        if (dialogFragment != null) {
                            dialogFragment.onSidelapChanged(mSidelap);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    return;
                }
            });

            mCameraTilt = provider.getCameraTilt();
            // Tilt needs no scaling, so 40 is shown as "40".
            mCameraTiltText.setText(Integer.toString(Math.round(mCameraTilt)));
            mCameraTiltText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    return;
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    float newCameraTilt;
                    try {
                        newCameraTilt = Float.valueOf(s.toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // The upper limit is 65 degrees, and restoredText gets the same limit so the
                    // restored text passes this check.
                    if (newCameraTilt <= 0 || newCameraTilt >= 65) {
                        mCameraTiltText.setText(restoredText(mCameraTilt, 65));
                    } else {
                        mCameraTilt = newCameraTilt;
                        OnSettingsChangedListener dialogFragment = mOnSettingsChangedListener;
                        if (dialogFragment != null) {
                            dialogFragment.onCameraTiltChange(mCameraTilt);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    return;
                }
            });
        }
    }

    /** Whole number when it rounds inside the exclusive 0..max range, otherwise the exact value. */
    private static String restoredText(float value, int max) {
        // Returning the rounded text only when it is in range stops a restore from failing the
        // watcher's check again and restoring forever. For example, 85.0 gives "85", 0.3 rounds to
        // 0 and gives "0.3", and 99.6 rounds to 100 and gives "99.6".
        int rounded = Math.round(value);
        return (rounded > 0 && rounded < max) ? Integer.toString(rounded) : Float.toString(value);
    }

    public void setOnSettingsChangedListener(OnSettingsChangedListener onSettingsChangedListener) {
        // The watchers read this field at each keystroke, so a later call redirects updates.
        // Starting values are read only once, in onViewCreated.
        mOnSettingsChangedListener = onSettingsChangedListener;
    }

    /**
     * The getters give the current values for seeding and the callbacks receive accepted edits,
     * with overlap and sidelap as fractions and tilt in degrees.
     */
    interface OnSettingsChangedListener {
        float getOverlap();
        float getSidelap();
        float getCameraTilt();
        void onOverlapChanged(float newOverlap);
        void onSidelapChanged(float newSidelap);
        void onCameraTiltChange(float newCameraTilt);
    }
}
