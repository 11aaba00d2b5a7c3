/*
 * Tracks the SDK's app activation state and aircraft binding state, starting a DJI account login
 * when login is required and showing a toast when the aircraft is unbound. setup reads both
 * current states and registers listeners that feed the same update methods, which ignore null and
 * unchanged values. The login and the toast each run 2000 ms later on a main-looper handler and
 * need the weakly held context to still exist. While login is required, the binding toast waits
 * for the login result instead of being shown directly.
 */
package com.valvalia.altizure.dji;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.valvalia.altizure.R;
import com.valvalia.altizure.util.log.LogUtil;

import dji.common.error.DJIError;
import dji.common.realname.AircraftBindingState;
import dji.common.realname.AppActivationState;
import dji.common.useraccount.UserAccountState;
import dji.common.util.CommonCallbacks;
import dji.sdk.realname.AppActivationManager;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.sdk.useraccount.UserAccountManager;

import java.lang.ref.WeakReference;

class DJIActivationWrapper {
    private static final String TAG = DJIActivationWrapper.class.getName();

    /**
     * These two flags coordinate the states: a binding notice is deferred while a login is pending
     * and issued from the login callbacks.
     */
    private boolean mBindingRequired = false;
    private boolean mLoginRequired = false;

    @Nullable
    private AppActivationState mActivationState;
    @Nullable
    private AircraftBindingState mAircraftBindingState;

    private final Handler mHandler;
    /**
     * If the context has been collected, delayed logins and toasts are skipped.
     */
    private WeakReference<Context> mContext;

    DJIActivationWrapper(Context context) {
        mHandler = new Handler(Looper.getMainLooper());
        mContext = new WeakReference<>(context);
    }

    void setup() {
        AppActivationManager activationManager = DJISDKManager.getInstance().getAppActivationManager();
        if (activationManager != null) {
            // Activation is processed before binding so mLoginRequired is already set when
            // updateAircraftBindingState decides whether to show the toast itself or leave it to
            // the login callbacks.
            updateActivationState(activationManager.getAppActivationState());
            activationManager.addAppActivationStateListener(new AppActivationState.AppActivationStateListener() {
                @Override
                public void onUpdate(AppActivationState appActivationState) {
                    updateActivationState(appActivationState);
                }
            });

            updateAircraftBindingState(activationManager.getAircraftBindingState());
            activationManager.addAircraftBindingStateListener(new AircraftBindingState.AircraftBindingStateListener() {
                @Override
                public void onUpdate(AircraftBindingState aircraftBindingState) {
                    updateAircraftBindingState(aircraftBindingState);
                }
            });
        }
    }

    private void updateActivationState(@Nullable AppActivationState appActivationState) {
        AppActivationState prevState = mActivationState;
        mActivationState = appActivationState;
        // Null is stored too, so ACTIVATED, then null, then ACTIVATED is handled twice; only a
        // repeat of the same non-null value is skipped.
        if (mActivationState == null || mActivationState == prevState) {
            return;
        }

        // Print activation status

        LogUtil.LOGD(TAG, "AppActivationState: " + appActivationState.toString());

        // Constants not listed leave mLoginRequired unchanged.
        switch (mActivationState) {
            case ACTIVATED:
            case NOT_SUPPORTED:
            case UNKNOWN:
                mLoginRequired = false;
                break;

            case LOGIN_REQUIRED:
                mLoginRequired = true;
                onLoginRequired();
                break;
        }
    }

    private void updateAircraftBindingState(@Nullable AircraftBindingState aircraftBindingState) {
        AircraftBindingState prevState = mAircraftBindingState;
        mAircraftBindingState = aircraftBindingState;
        if (mAircraftBindingState == null || mAircraftBindingState == prevState) {
            return;
        }

        LogUtil.LOGD(TAG, "AircraftBindingState: " + aircraftBindingState.toString());

        switch (mAircraftBindingState) {
            case BOUND:
            case INITIAL:
            case NOT_REQUIRED:
            case NOT_SUPPORTED:
            case UNKNOWN:
                mBindingRequired = false;
                break;

            // With no login pending, for example ACTIVATED then UNBOUND, the toast is scheduled at
            // once; under LOGIN_REQUIRED it comes from a login callback instead.
            case UNBOUND:
            case UN_BOUND_CANNOT_SYNC:
                mBindingRequired = true;
                if (!mLoginRequired) {
                    // If login is required, login will take care of mBindingRequired
                    onBindingRequired();
                }
                break;
        }
    }

    private void onLoginRequired() {
        // Login starts 2000 ms after LOGIN_REQUIRED is seen, and a toast from its callbacks adds
        // another 2000 ms, so it appears at least 4000 ms after the state change.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Context context = mContext.get();
                if (context != null) {
                    UserAccountManager.getInstance().logIntoDJIUserAccount(context,
                            new CommonCallbacks.CompletionCallbackWith<UserAccountState>() {
                                @Override
                                public void onSuccess(UserAccountState userAccountState) {
                                    // mBindingRequired is read at success time. After a failed
                                    // login the notice is shown from the failure callback.
                                    if (mBindingRequired) {
                                        onBindingRequired();
                                    }
                                }

                                @Override
                                public void onFailure(DJIError djiError) {
                                    LogUtil.LOGD(TAG, "Login failed: " + (djiError != null ? djiError.getDescription() : ""));
                                    // Clearing the flag lets a later UNBOUND update schedule the
                                    // toast directly instead of waiting on a login that already
                                    // failed.
                                    mLoginRequired = false;
                                    if (mBindingRequired) {
                                        onBindingRequired();
                                    }
                                }
                            });
                }
            }
        }, 2000);
    }

    /**
     * Each call schedules its own toast, so every change into an unbound state while no login is
     * pending shows one.
     */
    private void onBindingRequired() {
        // Show alert after delay
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Context context = mContext.get();
                if (context != null) {
                    Toast.makeText(context, R.string.dji_account_aircraft_unbound, Toast.LENGTH_LONG).show();
                }
            }
        }, 2000);
    }
}
