/*
 * Shows the DJI user account name, the aircraft binding state and a login/logout button, refreshed
 * by polling on the main thread while the dialog is resumed. onResume schedules a runnable that
 * calls updateStatus 500 ms later and then every 2000 ms, and onPause cancels everything queued on
 * the handler. The account name arrives through a weakly held callback whose results are posted
 * back to the main thread, where they set the label, reveal the button and record mLoggedIn. A
 * click reads mLoggedIn to choose between logout and login.
 */
package com.valvalia.altizure.dji;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AnyThread;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.valvalia.altizure.R;
import com.valvalia.altizure.util.log.LogUtil;

import dji.common.error.DJIError;
import dji.common.realname.AircraftBindingState;
import dji.common.useraccount.UserAccountState;
import dji.common.util.CommonCallbacks;
import dji.sdk.realname.AppActivationManager;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.sdk.useraccount.UserAccountManager;

import java.lang.ref.WeakReference;

public class DJIAccountDialogFragment extends DialogFragment {
    private static final String TAG = DJIAccountDialogFragment.class.getName();
    public final static String FRAGMENT_TAG = DJIAccountDialogFragment.class.getCanonicalName();

    @Bind(R.id.dji_account_username) TextView mAccountNameText;
    @Bind(R.id.dji_account_binding_state) TextView mBindingStateText;
    @Bind(R.id.dji_account_login_logout_button) AppCompatButton mLoginLogoutButton;

    private DJIUserAccountNameCallback mUserAccountNameCallback;

    /**
     * Bound to the main looper, so polls and posted UI updates run on the UI thread whatever
     * thread the SDK callbacks use.
     */
    private Handler mHandler;
    /**
     * True after a name lookup succeeded, false before any result or after a failure; it decides
     * what a click does.
     */
    private boolean mLoggedIn = false;

    public static DJIAccountDialogFragment newInstance() {
        return new DJIAccountDialogFragment();
    }

    public DJIAccountDialogFragment() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SettingsDialogTheme);
        mUserAccountNameCallback = new DJIUserAccountNameCallback(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_dji_account, container, false);
        ButterKnife.bind(this, view);
        // Stays hidden until the first name result sets its label and mLoggedIn, so a click cannot
        // act on the default value before the state is known.
        mLoginLogoutButton.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.LOGD(TAG, "Start updating");
        mHandler.postDelayed(mUpdateRunnable, 500);
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.LOGD(TAG, "Stop updating");
        // Passing null removes every pending callback and message, which ends the polling loop and
        // also drops any name update posted but not yet run.
        mHandler.removeCallbacksAndMessages(null);
    }

    @OnClick(R.id.dji_account_login_logout_button)
    public void onLoginLogoutButtonClicked() {
        // The click only starts the SDK request; the label and mLoggedIn change on a later poll
        // when the name lookup succeeds or fails.
        if (mLoggedIn) {
            UserAccountManager.getInstance().logoutOfDJIUserAccount(new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError != null) {
                        LogUtil.LOGD(TAG, "Logout Error: " + djiError.getDescription());
                    }
                }
            });
        } else {
            // When the fragment is detached getActivity returns null and the click does nothing.
            Context context = getActivity();
            if (context != null) {
                UserAccountManager.getInstance().logIntoDJIUserAccount(context,
                        new CommonCallbacks.CompletionCallbackWith<UserAccountState>() {
                            @Override
                            public void onSuccess(UserAccountState userAccountState) {
                                if (userAccountState != null) {
                                    LogUtil.LOGD(TAG, "Login Success:" + userAccountState.toString());
                                }
                            }

                            @Override
                            public void onFailure(DJIError djiError) {
                                if (djiError != null) {
                                    LogUtil.LOGD(TAG, "Login Error: " + djiError.getDescription());
                                }
                            }
                        });
            }
        }
    }

    /**
     * The name lookup is asynchronous and reports through mUserAccountNameCallback, while the
     * binding state is read synchronously and written straight to its text view; a null activation
     * manager leaves the old text.
     */
    @UiThread
    private void updateStatus() {
        LogUtil.LOGD(TAG, "Updating DJI account status");

        // Update username
        UserAccountManager.getInstance().getLoggedInDJIUserAccountName(mUserAccountNameCallback);

        // Print debug information
        UserAccountState userState = UserAccountManager.getInstance().getUserAccountState();
        if (userState != null) {
            LogUtil.LOGD(TAG, "Account state: " + userState.toString());
        }

        // Update binding state
        AppActivationManager activationManager = DJISDKManager.getInstance().getAppActivationManager();
        if (activationManager != null) {
            AircraftBindingState bindingState = activationManager.getAircraftBindingState();
            mBindingStateText.setText(bindingState.toString());
        }
    }

    @AnyThread
    private void accountNameUpdated(final String name) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAccountNameText.setText(name);
                mLoginLogoutButton.setVisibility(View.VISIBLE);
                mLoginLogoutButton.setText(R.string.dji_account_dialog_logout);
                mLoggedIn = true;
            }
        });
    }

    @AnyThread
    private void accountNameUpdateFailed() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAccountNameText.setText(R.string.dji_account_dialog_account_unknown);
                mLoginLogoutButton.setVisibility(View.VISIBLE);
                mLoginLogoutButton.setText(R.string.dji_account_dialog_login);
                mLoggedIn = false;
            }
        });
    }

    /**
     * Reposts itself after each run until onPause clears the handler. Example: resuming at t=0
     * gives updates near 500, 2500 and 4500 ms.
     */
    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateStatus();
            mHandler.postDelayed(mUpdateRunnable, 2000);
        }
    };

    /**
     * Holds the fragment weakly so a pending SDK callback does not keep a closed dialog reachable;
     * once cleared, both results only log.
     */
    private static class DJIUserAccountNameCallback implements CommonCallbacks.CompletionCallbackWith<String> {
        WeakReference<DJIAccountDialogFragment> mWeakFragment;

        DJIUserAccountNameCallback(final DJIAccountDialogFragment fragment) {
            mWeakFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onSuccess(String s) {
            LogUtil.LOGD(TAG, "Got user account: " + s);
            DJIAccountDialogFragment fragment = mWeakFragment.get();
            if (fragment != null) {
                fragment.accountNameUpdated(s);
            }
        }

        @Override
        public void onFailure(DJIError djiError) {
            if (djiError != null) {
                LogUtil.LOGD(TAG, "Failed to get user account: " + djiError.getDescription());
            }

            // A null error still switches the dialog to its logged-out state.
            DJIAccountDialogFragment fragment = mWeakFragment.get();
            if (fragment != null) {
                fragment.accountNameUpdateFailed();
            }
        }
    }
}
