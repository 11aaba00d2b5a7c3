/*
 * Shows a dialog for choosing a map provider and switching coordinate calibration on or off,
 * reading and writing both through the listener passed to newInstance. onCreateView inflates the
 * layout. onViewCreated checks the radio button that matches the listener's current provider and
 * syncs the calibration switch. onStart attaches click handlers to both radio buttons and the
 * switch. A provider click notifies the listener only when the choice differs from its current
 * provider, then re-reads the switch state from the listener, and without a listener every handler
 * returns at once.
 */
package com.valvalia.dronecapture.library.ui.mapsettings

import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.Switch

import com.valvalia.dronecapture.library.R

class MapSettingsDialogFragment : DialogFragment() {
    /**
     * Set only by newInstance and kept in no arguments or saved state, so a fragment that the
     * system re-creates has it null and the dialog stays inert.
     */
    private var onSettingsChangedListener: OnSettingsChangedListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SettingsDialogTheme)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dialog_map_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no listener, no radio button is checked and the switch keeps the state it has in
        // the layout.
        if (null == onSettingsChangedListener) {
            return
        }
        val provider: MapProvider? = onSettingsChangedListener?.getMapProvider()
        // NONE and a null result both fall to else, which leaves both radio buttons unchecked.
        when (provider) {
            MapProvider.GOOGLE -> view.findViewById<RadioButton>(R.id.map_settings_provider_ratio_google).isChecked = true
            MapProvider.AUTONAVI -> view.findViewById<RadioButton>(R.id.map_settings_provider_ratio_autonavi).isChecked = true
            else -> {}
        }

        // The !! holds because the null case returned above.
        updateCoordinateCalibrationStatus(onSettingsChangedListener!!)
    }

    /**
     * view!! relies on onCreateView having returned a view, which is already in place by onStart.
     */
    override fun onStart() {
        super.onStart()
        view!!.findViewById<RadioButton>(R.id.map_settings_provider_ratio_google).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onMapProviderClicked(v)
            }
        })

        view!!.findViewById<RadioButton>(R.id.map_settings_provider_ratio_autonavi).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onMapProviderClicked(v)
            }
        })

        view!!.findViewById<Switch>(R.id.map_settings_coordinate_calibration_switch).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onCoordinateCalibrationSwitchClicked()
            }
        })
    }

    /**
     * Shared by both radio buttons; the clicked button is passed in and told apart by its id.
     */
    private fun onMapProviderClicked(view: View) {
        if (null == onSettingsChangedListener) {
            return
        }
        // Only a checked button selects a provider; an unchecked one ends the handler without
        // refreshing the switch.
        val checked: Boolean = (view as RadioButton).isChecked
        if (!checked) {
            return
        }


        val id: Int = view.id
        when (id) {
            // Notifies only on a real change: tapping Google while the listener already reports
            // GOOGLE sends nothing. An id that matches neither button falls through.
            R.id.map_settings_provider_ratio_google -> if (onSettingsChangedListener?.getMapProvider() != MapProvider.GOOGLE) {
                onSettingsChangedListener?.onMapProviderChanged(MapProvider.GOOGLE)
            }
            R.id.map_settings_provider_ratio_autonavi -> if (onSettingsChangedListener?.getMapProvider() != MapProvider.AUTONAVI) {
                onSettingsChangedListener?.onMapProviderChanged(MapProvider.AUTONAVI)
            }
        }
        // Runs after every checked click, even with no change, so whatever calibration state and
        // editability the listener now reports shows in the switch.
        updateCoordinateCalibrationStatus(onSettingsChangedListener!!)
    }

    private fun onCoordinateCalibrationSwitchClicked() {
        if (null == onSettingsChangedListener) {
            return
        }
        // The switch has already toggled when the click fires, so isChecked gives the new value.
        val enabled: Boolean = view!!.findViewById<Switch>(R.id.map_settings_coordinate_calibration_switch).isChecked
        onSettingsChangedListener?.onCoordinateCalibrationChanged(enabled)
    }

    /**
     * Takes both the checked and the enabled state from the listener; a disabled switch receives
     * no clicks, so onCoordinateCalibrationSwitchClicked cannot fire while editing is off.
     */
    private fun updateCoordinateCalibrationStatus(settingsProvider: OnSettingsChangedListener) {
        view!!.findViewById<Switch>(R.id.map_settings_coordinate_calibration_switch).isChecked =
                settingsProvider.isCoordinateCalibrationEnabled()
        view!!.findViewById<Switch>(R.id.map_settings_coordinate_calibration_switch).isEnabled =
                settingsProvider.isCoordinateCalibrationEditable()
    }

    companion object {
        const val FRAGMENT_TAG: String = "map_setting_dialog"

        /**
         * The only place the listener is attached. A null listener gives a dialog that shows its
         * layout but ignores every click.
         */
        @JvmStatic
        fun newInstance(listener: OnSettingsChangedListener?): MapSettingsDialogFragment {
            val fragment = MapSettingsDialogFragment()
            fragment.onSettingsChangedListener = listener
            return fragment
        }
    }

    /**
     * NONE leaves both radio buttons unchecked.
     */
    enum class MapProvider {
        NONE, GOOGLE, AUTONAVI
    }

    /**
     * The dialog keeps no copy of these values: it asks the listener for the current state each
     * time and sends every user change back to it.
     */
    interface OnSettingsChangedListener {
        fun getMapProvider(): MapProvider
        fun onMapProviderChanged(provider: MapProvider)
        fun isCoordinateCalibrationEnabled(): Boolean
        fun isCoordinateCalibrationEditable(): Boolean
        fun onCoordinateCalibrationChanged(enabled: Boolean)
    }

}
