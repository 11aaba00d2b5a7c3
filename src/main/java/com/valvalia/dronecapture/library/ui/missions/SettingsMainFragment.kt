/*
 * Shows a settings page with overlap, sidelap and camera tilt in three text fields and reports
 * each valid edit to the listener. onViewCreated copies the listener's values into local fields
 * and writes them as whole numbers, with overlap and sidelap multiplied by 100. It then attaches
 * one TextWatcher to each field. Each watcher parses the text and accepts only values strictly
 * between 0 and 100, or between 0 and 65 for tilt, forwarding them to the listener; any other
 * value makes it rewrite the field from the last accepted value through restoredText. Without a
 * listener only the title is set, and the fields get no values or watchers.
 */
package com.valvalia.dronecapture.library.ui.missions

import android.app.Fragment
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.valvalia.dronecapture.library.R
import com.valvalia.dronecapture.library.ui.common.NavigationController
import com.valvalia.dronecapture.library.ui.missions.SettingsDialogFragment.OnSettingsChangedListener

import java.lang.ref.WeakReference

class SettingsMainFragment : Fragment() {
    internal var onSettingsChangedListener: OnSettingsChangedListener? = null
    /**
     * Held weakly so the page does not keep its host alive; it stays empty until the host assigns
     * it.
     */
    internal var navigationController = WeakReference<NavigationController>(null)

    /**
     * Onscreen values replace these defaults in onViewCreated; overlap and sidelap are stored as
     * fractions and tilt as typed.
     */
    private var overlap = 0.85f
    private var sidelap = 0.85f
    private var cameraTilt = 40.0f

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set before the listener check, so the title shows even when the rest of the page is left
        // unfilled.
        view.findViewById<TextView>(R.id.fragment_title).text = getString(R.string.settings_dialog_title)

        if (null == onSettingsChangedListener) {
            return
        }


        overlap = onSettingsChangedListener!!.overlap
        // Example: an overlap of 0.85 shows as 85, and 0.856 rounds to 86.
        view.findViewById<EditText>(R.id.settings_overlap_text).setText(Integer.toString(Math.round(overlap * 100)))
        view.findViewById<EditText>(R.id.settings_overlap_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // No-op
            }

            // Runs on every keystroke, so it also sees partial input. Empty text or a lone minus
            // sign fails to parse, is ignored, and leaves the last accepted value in place.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                try {
                    val newOverlap = java.lang.Float.valueOf(s.toString())
                    // Both bounds are exclusive: typing 70 stores 0.7 and notifies the listener,
                    // while 0, 100 or 150 take the restore branch.
                    if (newOverlap > 0 && newOverlap < 100) {
                        overlap = newOverlap / 100

                        if (null != onSettingsChangedListener) {
                            onSettingsChangedListener!!.onOverlapChanged(overlap)
                        }
                    } else {
                        val updatedOverlap = view.findViewById<EditText>(R.id.settings_overlap_text)
                        // Calling setText here re-enters this watcher with the restored text. For
                        // example, typing 120 over 85 puts back 85, which passes the range check
                        // and is reported again.
                        updatedOverlap.setText(restoredText(overlap * 100, 100))
                    }
                } catch (e: NumberFormatException) {
                    // Don't care
                }

            }

            override fun afterTextChanged(s: Editable) {
                // No-op
            }
        })


        // Follows the same flow as overlap: the fraction is multiplied by 100 for display and
        // rounded.
        sidelap = onSettingsChangedListener!!.sidelap
        view.findViewById<EditText>(R.id.settings_sidelap_text).setText(Integer.toString(Math.round(sidelap * 100)))
        view.findViewById<EditText>(R.id.settings_sidelap_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // No-op
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                try {
                    val newSidelap = java.lang.Float.valueOf(s.toString())
                    // Uses the same exclusive 0 to 100 range as overlap, stored as a fraction.
                    if (newSidelap > 0 && newSidelap < 100) {
                        sidelap = newSidelap / 100

                        if (null != onSettingsChangedListener) {
                            onSettingsChangedListener!!.onSidelapChanged(sidelap)
                        }
                    } else {
                        val updatedSidelap = view.findViewById<EditText>(R.id.settings_sidelap_text)
                        updatedSidelap.setText(restoredText(sidelap * 100, 100))
                    }
                } catch (e: NumberFormatException) {
                    // Don't care
                }

            }

            override fun afterTextChanged(s: Editable) {
                // No-op
            }
        })


        cameraTilt = onSettingsChangedListener!!.cameraTilt
        // Tilt is shown rounded but not scaled, so 40.0 shows as 40.
        view.findViewById<EditText>(R.id.settings_camera_tilt_text).setText(Integer.toString(Math.round(cameraTilt)))
        view.findViewById<EditText>(R.id.settings_camera_tilt_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // No-op
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                try {
                    val newCameraTilt = java.lang.Float.valueOf(s.toString())
                    // The upper bound is 65, exclusive: 64 is accepted, while 65 restores the last
                    // tilt.
                    if (newCameraTilt > 0 && newCameraTilt < 65) {
                        cameraTilt = newCameraTilt

                        if (null != onSettingsChangedListener) {
                            onSettingsChangedListener!!.onCameraTiltChange(cameraTilt)
                        }
                    } else {
                        val updatedCameraTilt = view.findViewById<EditText>(R.id.settings_camera_tilt_text)
                        // Passes 65 as max, so restoredText checks the rounded tilt against the
                        // same range.
                        updatedCameraTilt.setText(restoredText(cameraTilt, 65))
                    }
                } catch (e: NumberFormatException) {
                    // Don't care
                }

            }

            override fun afterTextChanged(s: Editable) {
                // No-op
            }
        })
    }

    /**
     * Whole number when it stays inside the exclusive 0..max range, otherwise the exact value.
     */
    private fun restoredText(value: Float, max: Int): String {
        // Example: 84.6 rounds to 85 and returns "85"; 99.6 with a max of 100 rounds to 100, falls
        // outside the range, and returns "99.6".
        val rounded = Math.round(value)
        return if (rounded > 0 && rounded < max) Integer.toString(rounded) else value.toString()
    }

    companion object {
        @JvmStatic
        fun newInstance(listener: OnSettingsChangedListener?): SettingsMainFragment {
            val fragment = SettingsMainFragment()
            fragment.onSettingsChangedListener = listener
            return fragment
        }
    }
}
