/*
 * Shows a two-row safety checklist and polls the delegate's SafetyCheckController once a second
 * while the fragment is started. Each poll writes "OK" or "NO" into the matching row and enables
 * Next only when every check passes. onStart clears any pending callbacks and starts the loop, and
 * onStop clears them again to end it. The Skip and Next buttons only log their clicks.
 */
package com.valvalia.dronecapture.library.ui.preflight

import android.app.Fragment
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.valvalia.dronecapture.library.R
import com.valvalia.dronecapture.library.ui.common.NavigationController
import java.lang.ref.WeakReference

class SafetyCheckFragment : Fragment() {

    /**
     * The hosting dialog sets this. While it or its controller is null, a poll leaves the
     * checklist at its previous values.
     */
    internal var delegate: FlightPreparationDialogFragment.FlightPreparationDelegate? = null
    internal var navigationController: WeakReference<NavigationController> = WeakReference(null)

    /**
     * Index 0 is the home location and index 1 is the compass. This order must match checkTextViews.
     */
    private var checklist: BooleanArray = booleanArrayOf(false, false)
    /**
     * This stays empty until onViewCreated fills it. A null entry is skipped when the rows are
     * updated.
     */
    private var checkTextViews: List<TextView?> = listOf<TextView?>()

    /**
     * The interval is in milliseconds and is the delay between successive polls.
     */
    private val fragmentRefreshInterval = 1_000L
    private val safetyCheckHandler = Handler()
    // Polls the safety check state and reschedules itself until the fragment stops
    private val homeLocationUpdateRunnable = object : Runnable {
        override fun run() {
            val safetyCheckController = delegate?.getSafetyCheckController()
            if (safetyCheckController != null) {
                checklist[0] = safetyCheckController.isHomeLocationSet
                checklist[1] = safetyCheckController.isCompassFine
                for (i in 0 until checkTextViews.size) {
                    checkTextViews[i]?.text = if (checklist[i]) "OK" else "NO";
                }
            }
            // With no controller, Next is still recomputed from the old values, so it stays
            // disabled from the start, when both checks are false.
            val nextBtn = getView()!!.findViewById<Button>(R.id.next_btn)
            // All checks must hold: for example, [true, false] reduces to false and [true, true]
            // to true. reduce throws on an empty array, so checklist must keep at least one entry.
            nextBtn.isEnabled = checklist.reduce {acc, b -> acc && b}
            safetyCheckHandler.postDelayed(this, fragmentRefreshInterval)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_safety_check, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        checkTextViews = listOf(
            getView()!!.findViewById<TextView>(R.id.safety_check_home_location_text),
            getView()!!.findViewById<TextView>(R.id.safety_check_compass_text),
        )

        val titleTextView: TextView = getView()!!.findViewById(R.id.main_task_settings_title)
        titleTextView.text = "Safety Check"

        val skipBtn = getView()!!.findViewById<Button>(R.id.skip_btn)
        skipBtn.setOnClickListener {
            Log.d("Button", "Skip button clicked")
        }
        val nextBtn = getView()!!.findViewById<Button>(R.id.next_btn)
        nextBtn.setOnClickListener {
            Log.d("Button", "Next button clicked")
        }
    }

    override fun onStart() {
        super.onStart()
        // Clearing before posting keeps a repeated onStart from running two polling loops at once.
        safetyCheckHandler.removeCallbacksAndMessages(null)
        // A delay of 0 runs the first check as soon as the handler's queue reaches it, without
        // waiting a full interval.
        safetyCheckHandler.postDelayed(homeLocationUpdateRunnable, 0)
    }

    override fun onStop() {
        super.onStop()
        // The runnable dereferences getView() with !!, so removing every pending callback here
        // ends the loop before the view can be gone.
        safetyCheckHandler.removeCallbacksAndMessages(null)
    }
}
