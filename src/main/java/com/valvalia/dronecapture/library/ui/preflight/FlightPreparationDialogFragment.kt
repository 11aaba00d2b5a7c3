/*
 * Hosts a dialog with its own child fragment stack for the flight preparation steps. On a fresh
 * start it creates a SafetyCheckFragment and pushes it as the first step. It gives that fragment
 * this dialog as its navigation controller and copies the current delegate into it. Later steps
 * move forward through pushFragment and back through popBack, and both act only on the child
 * fragment manager.
 */
package com.valvalia.dronecapture.library.ui.preflight

import android.app.DialogFragment
import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.valvalia.dronecapture.library.R
import com.valvalia.dronecapture.library.drone.SafetyCheckController
import com.valvalia.dronecapture.library.ui.common.NavigationController
import java.lang.ref.WeakReference

class FlightPreparationDialogFragment : DialogFragment(), NavigationController {

    companion object {
        const val FRAGMENT_TAG = "flight_preparation_dialog"
    }

    /**
     * This is read once in onViewCreated and copied into the new SafetyCheckFragment, so it must
     * be assigned before the view is created to reach that fragment.
     */
    var delegate: FlightPreparationDelegate? = null

    interface FlightPreparationDelegate {
        fun getSafetyCheckController(): SafetyCheckController?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SettingsDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dialog_flight_preparation, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val safetyCheckFragment = SafetyCheckFragment()
        // The child holds only a weak reference back to this dialog, so it does not keep the
        // dialog reachable.
        safetyCheckFragment.navigationController = WeakReference<NavigationController>(this)
        safetyCheckFragment.delegate = delegate
        // A recreated view keeps the restored child stack, so the first step is only pushed on a
        // fresh start.
        if (savedInstanceState == null) {
            pushFragment(safetyCheckFragment)
        }
    }

    override fun pushFragment(newFragment: Fragment) {
        val fragmentManager = getChildFragmentManager()

        // Each push adds a back stack entry, so popBack restores the previous step. The first push
        // is an entry too, so popping it reverses that replace and empties the container.
        fragmentManager.beginTransaction()
            .replace(R.id.flight_preparation_fragment_container, newFragment)
            .addToBackStack(null)
            .commit()
    }

    override fun popBack() {
        getChildFragmentManager().popBackStack()
    }
}
