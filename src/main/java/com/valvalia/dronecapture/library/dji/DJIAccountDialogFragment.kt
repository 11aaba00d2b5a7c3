/*
 * Shows the current DJI account name and aircraft binding state, refreshing them by polling while
 * the dialog is resumed, and offers a button to log in or out. onResume schedules a repeating
 * runnable on a main-thread handler, and onPause removes everything pending on that handler, so
 * polling only runs between those two callbacks. Each poll requests the account name through a
 * callback that holds the fragment weakly. On success or failure, that callback posts back to the
 * main thread to update the name text, reveal and relabel the button, and set isLoggedIn. The
 * click handler reads isLoggedIn to choose between login and logout.
 */
package com.valvalia.dronecapture.library.dji

import android.app.DialogFragment
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.annotation.AnyThread
import androidx.annotation.UiThread

import com.valvalia.dronecapture.library.R
import com.valvalia.dronecapture.library.util.log.LogUtil

import dji.common.error.DJIError
import dji.common.useraccount.UserAccountState
import dji.common.util.CommonCallbacks
import dji.sdk.sdkmanager.DJISDKManager
import dji.sdk.useraccount.UserAccountManager

import java.lang.ref.WeakReference

/**
 * A dialog that shows information about the current DJI user account/binding status in a readable
 * way.
 *
 * @see newInstance
 */
class DJIAccountDialogFragment : DialogFragment() {

    /**
     * Created in onCreate and reused for every poll; updateStatus force-unwraps it, so polling
     * relies on onCreate having run first.
     */
    private var userAccountNameCallback: DJIUserAccountNameCallback? = null
    /**
     * Written only inside runnables posted to the main handler. It stays false until a name lookup
     * succeeds, so a click before that starts a login.
     */
    private var isLoggedIn = false

    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself after each update. With the 500 ms start delay from onResume, polls
     * happen at about 0.5 s, 2.5 s, 4.5 s and so on.
     */
    private val mUpdateRunnable: Runnable = object : Runnable {
        override fun run() {
            updateStatus()
            mHandler.postDelayed(this, 2 * 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.SettingsDialogTheme)
        userAccountNameCallback = DJIUserAccountNameCallback(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_dialog_dji_account, container, false)
        // Hide the button by default; it will get updated once the account name is known.
        rootView.findViewById<Button>(R.id.dji_account_login_logout_button)?.apply {
            visibility = View.GONE
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        LogUtil.LOGD(TAG, "Start updating")
        // Start the updating process. We start by telling the handler to *delay* triggering our
        // updating runnable because getting information about account/binding state is
        // asynchronous, so it doesn't make sense to try to do it right away.
        mHandler.postDelayed(mUpdateRunnable, 500)
    }

    override fun onPause() {
        super.onPause()
        LogUtil.LOGD(TAG, "Stop updating")
        // A null token removes every callback and message on this handler. That covers the
        // repeating runnable and any account-name updates that were posted but have not run yet.
        mHandler.removeCallbacksAndMessages(null)
    }

    override fun onStart() {
        super.onStart()
        // The view is non-null here because onCreateView always returns the inflated layout.
        view!!.findViewById<Button>(R.id.dji_account_login_logout_button)
            .setOnClickListener {
            onLoginLogoutButtonClicked()
        }
    }

    /**
     * Results of login and logout are only logged. The name, button label and isLoggedIn change on
     * a later poll, once the name lookup reports the new state.
     */
    private fun onLoginLogoutButtonClicked() {
        if (isLoggedIn) {
            UserAccountManager.getInstance()
                .logoutOfDJIUserAccount { e ->
                    if (e != null) {
                        LogUtil.LOGD(TAG, "Logout Error: " + e?.getDescription())
                    }
                }
        } else {
            // Login needs a hosting Activity; if the fragment is detached, the click does nothing.
            val activity = activity ?: return

            UserAccountManager.getInstance()
                .logIntoDJIUserAccount(activity,
                object : CommonCallbacks.CompletionCallbackWith<UserAccountState> {
                    override fun onSuccess(userAccountState: UserAccountState?) {
                        if (userAccountState != null) {
                            LogUtil.LOGD(TAG, "Login Success:" + userAccountState.toString())
                        }
                    }

                    override fun onFailure(error: DJIError?) {
                        if (error != null) {
                            LogUtil.LOGD(TAG, "Login Error: " + error.getDescription())
                        }
                    }
                })
        }
    }

    /**
     * The name lookup is asynchronous and its outcome arrives through userAccountNameCallback. The
     * binding state is read synchronously and written straight to its view. That step is skipped
     * while appActivationManager is null.
     */
    @UiThread
    private fun updateStatus() {
        LogUtil.LOGD(TAG, "Updating DJI account status")

        // Update account state
        UserAccountManager.getInstance().getLoggedInDJIUserAccountName(userAccountNameCallback!!)
        UserAccountManager.getInstance().userAccountState?.apply {
            LogUtil.LOGD(TAG, "Account state: " + toString())
        }

        // Update binding state
        DJISDKManager.getInstance().appActivationManager?.let {
            val bindingState = it.aircraftBindingState
            // This is safe to force-unwrap only because polls run between onResume and onPause,
            // while the view exists.
            val bindingStateView: TextView = view!!.findViewById(R.id.dji_account_binding_state)
            bindingStateView.text = bindingState.toString()
        }
    }

    @AnyThread
    private fun accountNameUpdated(name: String) {
        // The SDK callback may arrive on any thread, so all UI and flag changes are posted to the
        // main handler. The view check drops results that arrive after the view is destroyed.
        mHandler.post(object : Runnable {
            override fun run() {
                if (view == null) return
                val nameView: TextView = view!!.findViewById(R.id.dji_account_username)
                nameView.text = name
                val button: Button = view!!.findViewById(R.id.dji_account_login_logout_button)
                button.apply {
                        visibility = View.VISIBLE
                    }
                view!!.findViewById<Button>(R.id.dji_account_login_logout_button)
                    .apply {
                        setText(R.string.dji_account_dialog_logout)
                    }
                // The next click will log out instead of logging in.
                isLoggedIn = true
            }
        })
    }

    @AnyThread
    private fun accountNameUpdateFailed() {
        mHandler.post(object : Runnable {
            override fun run() {
                if (view == null) return
                val nameView = view!!.findViewById<TextView>(R.id.dji_account_username)
                // Any failed lookup is treated as logged out. The name shows the unknown-account
                // text, the button offers login, and isLoggedIn is cleared below.
                nameView.setText(R.string.dji_account_dialog_account_unknown)
                val button: Button = view!!.findViewById(R.id.dji_account_login_logout_button)
                button.apply {
                        visibility = View.VISIBLE
                    }
                view!!.findViewById<Button>(R.id.dji_account_login_logout_button)
                    .apply {
                        setText(R.string.dji_account_dialog_login)
                    }
                isLoggedIn = false
            }
        })
    }

    /**
     * Uses a weak reference to the fragment to break a reference cycle.
     */
    private class DJIUserAccountNameCallback(fragment: DJIAccountDialogFragment) :
        CommonCallbacks.CompletionCallbackWith<String> {

        /**
         * If the SDK keeps this callback, the fragment can still be collected. After that, get()
         * returns null and any later results are ignored.
         */
        private val mWeakFragment: WeakReference<DJIAccountDialogFragment> =
            WeakReference<DJIAccountDialogFragment>(fragment)

        override fun onSuccess(account: String) {
            LogUtil.LOGD(TAG, "Got user account: " + account)
            val fragment = mWeakFragment.get()
            fragment?.accountNameUpdated(account)
        }

        /**
         * Every failure, including one with a null error, resets the dialog to the logged-out
         * state.
         */
        override fun onFailure(error: DJIError?) {
            error?.let {
                LogUtil.LOGD(TAG, "Failed to get user account: " + error.getDescription())
            }
            val fragment = mWeakFragment.get()
            fragment?.accountNameUpdateFailed()
        }
    }

    companion object {

        private val TAG = DJIAccountDialogFragment::class.java.getName()

        const val FRAGMENT_TAG: String = "dji_user_account_dialog"

        /**
         * Creates a new instance of the fragment.
         *
         * @return A new instance of the fragment.
         */
        @JvmStatic
        fun newInstance(): DJIAccountDialogFragment {
            // No arguments bundle is set; everything shown comes from the SDK at runtime.
            val fragment = DJIAccountDialogFragment()
            return fragment
        }
    }
}
