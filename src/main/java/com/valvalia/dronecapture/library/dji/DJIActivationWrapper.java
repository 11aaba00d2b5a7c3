/*
 * Watches the DJI SDK's app activation and aircraft binding states and reacts when they change. A
 * login requirement starts a DJI account login, and a missing aircraft binding shows a long toast,
 * both two seconds later on the main thread. setup reads the current states and then registers
 * listeners, so it must run once the SDK's activation manager exists; otherwise it returns without
 * watching anything. The flags mLoginRequired and mBindingRequired link the two paths, so the
 * binding warning waits until a pending login finishes.
 */
package com.valvalia.dronecapture.library.dji;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.valvalia.dronecapture.library.R;
import com.valvalia.dronecapture.library.util.log.LogUtil;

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
    private final static String TAG = DJIActivationWrapper.class.getName();

    @Nullable
    private AppActivationState mActivationState;
    @Nullable
    private AircraftBindingState mAircraftBindingState;
    private boolean mBindingRequired = false;
    private boolean mLoginRequired = false;
    /**
     * Held weakly so that pending delayed tasks do not keep the context alive. If the context has
     * been collected by the time a task runs, that task does nothing.
     */
    private WeakReference<Context> mContext;

    /**
     * Bound to the main looper, so the delayed login call and the toast run on the UI thread no
     * matter which thread the SDK listeners report on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    DJIActivationWrapper(Context context) {
        mContext = new WeakReference<>(context);
    }

    void setup() {
        AppActivationManager activationManager = DJISDKManager.getInstance().getAppActivationManager();
        if (activationManager == null) {
            return;
        }

        // The current state is handled before the listener is added, so a state that is already
        // set takes effect even if no update follows. A later report of that same state is then
        // dropped as a duplicate.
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
            public void onUpdate(AircraftBindingState bindingState) {
                updateAircraftBindingState(bindingState);
            }
        });
    }

    /**
     * Records the new state but acts only when it is non-null and differs from the previous one.
     * For example, two LOGIN_REQUIRED updates in a row schedule one login, while LOGIN_REQUIRED,
     * null, LOGIN_REQUIRED schedules two, because the null is stored as well.
     */
    private void updateActivationState(@Nullable AppActivationState state) {
        AppActivationState previousState = mActivationState;
        mActivationState = state;
        if (state == null || state == previousState) {
            return;
        }

        LogUtil.LOGD(TAG, "AppActivationState: " + state.toString());

        switch (state) {
            case LOGIN_REQUIRED:
                mLoginRequired = true;
                onLoginRequired();
                break;
            case ACTIVATED:
            case NOT_SUPPORTED:
            case UNKNOWN:
                mLoginRequired = false;
                break;
            // Any other state leaves mLoginRequired unchanged.
            default:
                break;
        }
    }

    /**
     * Uses the same duplicate check as updateActivationState: a null is stored but not acted on,
     * and repeating the last state does nothing.
     */
    private void updateAircraftBindingState(@Nullable AircraftBindingState state) {
        AircraftBindingState previousState = mAircraftBindingState;
        mAircraftBindingState = state;
        if (state == null || state == previousState) {
            return;
        }

        LogUtil.LOGD(TAG, "AircraftBindingState: " + state.toString());

        switch (state) {
            case UNBOUND:
            case UNBOUND_BUT_CANNOT_SYNC:
                mBindingRequired = true;
                // While login is pending, the warning waits. It is shown once the login succeeds
                // or fails, if binding is still required then.
                if (!mLoginRequired){
                    onBindingRequired();
                }
                break;
            case BOUND:
            case NOT_REQUIRED:
            case NOT_SUPPORTED:
            case INITIAL:
            case UNKNOWN:
                // Clearing the flag also keeps a login callback that is still pending from showing
                // the warning.
                mBindingRequired = false;
                break;
            default:
                break;
        }
    }

    /**
     * Waits 2000 ms on the main handler before starting the account login. If the context is gone
     * by then, no login is attempted.
     */
    private void onLoginRequired() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Context context = mContext.get();
                if (context != null) {
                    UserAccountManager.getInstance().logIntoDJIUserAccount(context, new CommonCallbacks.CompletionCallbackWith<UserAccountState>() {
                        @Override
                        public void onSuccess(UserAccountState userAccountState) {
                            // The flag is read when the login completes, so a binding that was
                            // resolved in the meantime shows no warning.
                            if (mBindingRequired) {
                                onBindingRequired();
                            }
                        }

                        @Override
                        public void onFailure(DJIError djiError) {
                            LogUtil.LOGD(TAG, "Login failed: " + (djiError != null ? djiError.getDescription() : ""));
                            // Clearing the flag lets later UNBOUND updates show the warning at
                            // once instead of waiting on a login.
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
     * Each call queues its own toast 2000 ms later, and separate calls are not merged into one.
     */
    private void onBindingRequired() {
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
