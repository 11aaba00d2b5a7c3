/*
 * Shows a dialog that hosts settings pages in a child container and acts as their
 * NavigationController. On first creation it pushes a SettingsMainFragment that carries the
 * listener from newInstance and a weak reference back to the dialog. After a restore the child
 * fragment manager rebuilds its own stack, so nothing is pushed. pushFragment replaces the
 * container's content and records a back-stack entry, and popBack undoes the latest entry.
 */
package com.valvalia.dronecapture.library.ui.missions

import android.app.DialogFragment
import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.valvalia.dronecapture.library.R
import com.valvalia.dronecapture.library.ui.common.NavigationController

import java.lang.ref.WeakReference

class SettingsDialogFragment : DialogFragment(), NavigationController {
    /**
     * Handed on unchanged to the main page. It is not saved, so a restored dialog has it null.
     */
    internal var onSettingsChangedListener: OnSettingsChangedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SettingsDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dialog_settings, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Skipping this on restore keeps a second main page from being stacked over the one the
        // manager restored.
        if (savedInstanceState == null) {
            val fragment = SettingsMainFragment.newInstance(onSettingsChangedListener)
            fragment.navigationController = WeakReference<NavigationController>(this)
            pushFragment(fragment)
        }
    }

    override fun pushFragment(newFragment: Fragment) {
        val fragmentTransaction = childFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.settings_fragment_container, newFragment)
        // Every push, the first included, adds an entry, so calling popBack on the main page
        // reverts the first replace and leaves the container empty.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    override fun popBack() {
        childFragmentManager.popBackStack()
    }

    interface OnSettingsChangedListener {
        val overlap: Float

        val sidelap: Float

        val cameraTilt: Float

        fun onOverlapChanged(overlap: Float)

        fun onSidelapChanged(sidelap: Float)

        fun onCameraTiltChange(cameraTilt: Float)
    }

    companion object {
        const val FRAGMENT_TAG = "settings_dialog"

        @JvmStatic
        fun newInstance(listener: OnSettingsChangedListener?): SettingsDialogFragment {
            val fragment = SettingsDialogFragment()
            fragment.onSettingsChangedListener = listener
            return fragment
        }
    }
}
