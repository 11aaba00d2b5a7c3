/*
 * Wraps an active-track abstraction with pre-checks, listener fan-out and a timed start handshake.
 * Public calls check the connection state, product model, flight state and mode before delegating
 * to the abstraction, and report any refusal through the caller's callback. Mission-bus events
 * drive two paths: a per-listener subscription that turns each change into an
 * ActiveTrackMissionEvent, and one internal subscription, opened in the constructor, that settles
 * a pending start request. A start whose command succeeds but whose tracking is not yet confirmed
 * is parked in a single callback field, and the next bus event or a 2000 ms handler timeout,
 * whichever takes it first, completes it.
 */
package dji.sdk.mission.activetrack;

import android.os.Handler;

import dji.common.bus.MissionEventBus;
import dji.common.error.DJIError;
import dji.common.error.DJIMissionError;
import dji.common.mission.StateHelper;
import dji.common.mission.activetrack.ActiveTrackMission;
import dji.common.mission.activetrack.ActiveTrackMissionEvent;
import dji.common.mission.activetrack.ActiveTrackMode;
import dji.common.mission.activetrack.ActiveTrackState;
import dji.common.mission.activetrack.ActiveTrackTrackingState;
import dji.common.product.Model;
import dji.common.util.CallbackUtils;
import dji.common.util.CommonCallbacks.CompletionCallback;
import dji.common.util.CommonCallbacks.CompletionCallbackWith;
import dji.internal.d.a.a.a;
import dji.internal.d.a.a.b;
import dji.keysdk.CameraKey;
import dji.keysdk.KeyManager;
import dji.midware.data.model.P3.DataEyeGetPushException;
import dji.midware.util.a_2;
import dji.thirdparty.rx.Subscription;
import dji.thirdparty.rx.functions.Action1;
import dji.thirdparty.rx.schedulers.Schedulers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActiveTrackOperator {
    private static final int START_TRACKING_DELAY_TIME = 2000;
    private Subscription internalSubscription;
    // Fails a pending start-tracking request when no state change arrives in time.
    private Runnable startingTrackingListerningRunnable = new Runnable() {
        public void run() {
            CompletionCallback oldCallback = ActiveTrackOperator.this.takeStartTrackingCompletionCallback();
            CallbackUtils.onFailure(oldCallback, DJIError.COMMON_TIMEOUT);
        }
    };
    private a activeTrackAbstraction = new a();
    /**
     * Holds at most one pending start request; while it is non-null, startTracking answers
     * COMMON_SYSTEM_BUSY to any new request until the bus handler or the timeout takes it.
     */
    private CompletionCallback startTrackingCompletionCallback;
    /**
     * One bus subscription per listener, so a listener added twice is still notified once per
     * event and removeListener can cancel exactly its own stream.
     */
    private Map<ActiveTrackMissionOperatorListener, Subscription> listenerSubscriptionMap = new ConcurrentHashMap();
    /**
     * Runs the start-tracking timeout on the looper returned by a_2.b(); removeCallbacks on this
     * same handler is what cancels it.
     */
    private Handler handler = new Handler(a_2.b());

    public ActiveTrackOperator() {
        // Listening starts at construction so that a bus event arriving right after a start
        // command can still settle the pending callback.
        startListening();
    }

    /**
     * Refuses when the SD card capture count, converted to a long, is zero or below, or when the
     * IsRecording value reads true; a count of 0 gives false even when not recording.
     */
    private boolean canStartQuickShot() {
        boolean canStart = true;
        Object availableCaptureCount = KeyManager.getInstance().getValue(CameraKey.create("SDCardAvailableCaptureCount"));
        if (dji.sdksharedlib.extension.a.e(availableCaptureCount) <= 0L
                || dji.sdksharedlib.extension.a.b(KeyManager.getInstance().getValue(CameraKey.create("IsRecording")))) {
            canStart = false;
        }
        return canStart;
    }

    /**
     * Checks run in a fixed order and the first match wins: connection, support, gesture mode or
     * an unusable state, model support for the target mode, then flight for TRACE and PROFILE.
     * Unlike the start check it also refuses IDLE and does not test the abstraction's f().
     */
    private DJIError canSwitchMode(ActiveTrackMode activeTrackMode) {
        ActiveTrackState state = StateHelper.convertToActiveTrackPublicState(this.activeTrackAbstraction.c());
        if (state.equals(ActiveTrackState.DISCONNECTED) || state.equals(ActiveTrackState.RECOVERING)) {
            return DJIError.COMMON_DISCONNECTED;
        }
        if (state == ActiveTrackState.NOT_SUPPORT) {
            return DJIError.COMMON_UNSUPPORTED;
        }
        if (isGestureModeEnabled() || state.equals(ActiveTrackState.DETECTING_HUMAN) || state.equals(ActiveTrackState.IDLE) || state.equals(ActiveTrackState.CANNOT_START)) {
            return DJIError.COMMON_EXECUTION_FAILED;
        }
        if (!doesProductSupportActiveTrackMode(activeTrackMode)) {
            return DJIError.COMMAND_NOT_SUPPORTED_BY_FIRMWARE;
        }
        if ((activeTrackMode == ActiveTrackMode.TRACE || activeTrackMode == ActiveTrackMode.PROFILE) && !isFlying()) {
            return DJIMissionError.AIRCRAFT_NOT_IN_THE_AIR;
        }
        return null;
    }

    /**
     * Shared state pre-check for starting, returning null when starting may proceed; the bus
     * handler also uses it to explain why a pending start failed. A true f() from the abstraction
     * is reported as COMMON_SYSTEM_BUSY.
     */
    private DJIError deductErrorForStartTrackingFromCurrentState() {
        ActiveTrackState state = StateHelper.convertToActiveTrackPublicState(this.activeTrackAbstraction.c());
        if (state.equals(ActiveTrackState.DISCONNECTED) || state.equals(ActiveTrackState.RECOVERING)) {
            return DJIError.COMMON_DISCONNECTED;
        }
        if (state == ActiveTrackState.NOT_SUPPORT) {
            return DJIError.COMMON_UNSUPPORTED;
        }
        if (isGestureModeEnabled() || state.equals(ActiveTrackState.DETECTING_HUMAN) || state.equals(ActiveTrackState.CANNOT_START)) {
            return DJIError.COMMON_EXECUTION_FAILED;
        }
        if (this.activeTrackAbstraction.f()) {
            return DJIMissionError.COMMON_SYSTEM_BUSY;
        }
        return null;
    }

    private boolean doesProductSupportActiveTrackMode(ActiveTrackMode activeTrackMode) {
        boolean supported = true;
        // The Model cast from the "ModelName" lookup is compared against a fixed list for each
        // mode; QUICK_SHOT accepts a single model, and a model outside the list or a mode not
        // named in the switch yields false.
        Model model = (Model) dji.sdksharedlib.extension.a.a("ModelName");
        switch (activeTrackMode) {
            case TRACE:
                if (!(model == Model.PHANTOM_4 || model == Model.MAVIC_PRO || model == Model.PHANTOM_4_PRO || model == Model.INSPIRE_2 || model == Model.M200 || model == Model.M210 || model == Model.M210RTK || model == Model.Spark)) {
                    supported = false;
                }
                return supported;
            case SPOTLIGHT:
                if (!(model == Model.MAVIC_PRO || model == Model.PHANTOM_4_PRO || model == Model.INSPIRE_2 || model == Model.M210 || model == Model.M200 || model == Model.M210RTK || model == Model.Spark)) {
                    supported = false;
                }
                return supported;
            case SPOTLIGHT_PRO:
                if (!(model == Model.INSPIRE_2 || model == Model.M210 || model == Model.M200 || model == Model.M210RTK)) {
                    supported = false;
                }
                return supported;
            case PROFILE:
                if (!(model == Model.MAVIC_PRO || model == Model.PHANTOM_4_PRO || model == Model.INSPIRE_2 || model == Model.M200 || model == Model.M210 || model == Model.M210RTK || model == Model.Spark)) {
                    supported = false;
                }
                return supported;
            case QUICK_SHOT:
                if (model != Model.Spark) {
                    supported = false;
                }
                return supported;
            default:
                return false;
        }
    }

    private boolean isFlying() {
        return ((Boolean) dji.sdksharedlib.extension.a.e("IsFlying")).booleanValue();
    }

    private boolean isGestureModeSupported() {
        Model model = (Model) dji.sdksharedlib.extension.a.a("ModelName");
        return model == Model.MAVIC_PRO || model == Model.PHANTOM_4_PRO || model == Model.INSPIRE_2 || model == Model.M210 || model == Model.M200 || model == Model.M210RTK || model == Model.Spark;
    }

    /**
     * Each change goes to analytics first. A null d() yields an event without tracking state, an
     * ActiveTrackTrackingState d() is attached to the event, and a d() of any other type produces
     * no update. The onUpdate call is wrapped in a Runnable and handed to dji.sdksharedlib.b.b.a
     * with false.
     */
    private void notifyListener(final ActiveTrackMissionOperatorListener listener, final dji.internal.d.a.a_2 change) {
        dji.internal.analytics.b.a.a(change);
        if (change.d() == null) {
            dji.sdksharedlib.b.b.a(new Runnable() {
                public void run() {
                    listener.onUpdate(new ActiveTrackMissionEvent(StateHelper.convertToActiveTrackPublicState(change.a()), StateHelper.convertToActiveTrackPublicState(change.b()), change.e(), null));
                }
            }, false);
        } else if (change.d() instanceof ActiveTrackTrackingState) {
            dji.sdksharedlib.b.b.a(new Runnable() {
                public void run() {
                    listener.onUpdate(new ActiveTrackMissionEvent(StateHelper.convertToActiveTrackPublicState(change.a()), StateHelper.convertToActiveTrackPublicState(change.b()), change.e(), (ActiveTrackTrackingState) change.d()));
                }
            }, false);
        }
    }

    /**
     * Synchronized read-and-clear, so the timeout runnable and the bus handler, which run on
     * different threads, cannot both receive the same callback.
     */
    private synchronized CompletionCallback takeStartTrackingCompletionCallback() {
        CompletionCallback oldCallback = this.startTrackingCompletionCallback;
        this.startTrackingCompletionCallback = null;
        return oldCallback;
    }

    private void setupStartTrackingTimer() {
        // The delay is in milliseconds, the same 2000 as START_TRACKING_DELAY_TIME.
        this.handler.postDelayed(this.startingTrackingListerningRunnable, 2000);
    }

    private void startListening() {
        // This guard keeps a second call from opening a duplicate internal subscription.
        if (this.internalSubscription == null) {
            // Resolves a pending start-tracking request on the next state change.
            this.internalSubscription = MissionEventBus.getInstance().register(b.class).onBackpressureDrop().observeOn(Schedulers.computation()).subscribe(new Action1() {
                public void call(Object o) {
                    CompletionCallback oldCallback = ActiveTrackOperator.this.takeStartTrackingCompletionCallback();
                    // A null here means no start is pending or the timeout already took the
                    // callback, so the event is ignored.
                    if (oldCallback != null) {
                        // Cancels the timeout so the caller is not answered a second time with
                        // COMMON_TIMEOUT.
                        ActiveTrackOperator.this.handler.removeCallbacks(ActiveTrackOperator.this.startingTrackingListerningRunnable);
                        if (ActiveTrackOperator.this.activeTrackAbstraction.f()) {
                            CallbackUtils.onSuccess(oldCallback);
                            return;
                        }
                        DJIError error = ActiveTrackOperator.this.deductErrorForStartTrackingFromCurrentState();
                        // When the state check finds no specific reason, COMMON_EXECUTION_FAILED
                        // is reported instead.
                        CallbackUtils.onFailure(oldCallback, error == null ? DJIError.COMMON_EXECUTION_FAILED : error);
                    }
                }
            });
        }
    }

    private void stopListening() {
        if (this.internalSubscription != null && !this.internalSubscription.isUnsubscribed()) {
            this.internalSubscription.unsubscribe();
        }
    }

    public void acceptConfirmation(CompletionCallback callback) {
        this.activeTrackAbstraction.c(callback);
    }

    public void addListener(final ActiveTrackMissionOperatorListener listener) {
        // Null listeners are ignored, which also keeps null out of the ConcurrentHashMap, as it
        // rejects null keys; an already registered listener keeps its existing subscription.
        if (listener != null && !this.listenerSubscriptionMap.containsKey(listener)) {
            // onBackpressureDrop discards events that the computation-scheduler consumer cannot
            // keep up with, so a slow listener may miss intermediate changes.
            Subscription subscription = MissionEventBus.getInstance().register(b.class).onBackpressureDrop().observeOn(Schedulers.computation()).subscribe(new Action1() {
                public void call(Object o) {
                    notifyListener(listener, (b) o);
                }
            });
            this.listenerSubscriptionMap.put(listener, subscription);
        }
    }

    /**
     * Order: shared state check, model support for the mode, mission validity, flight for TRACE,
     * PROFILE and SPOTLIGHT, then storage and recording for QUICK_SHOT. For example, a QUICK_SHOT
     * mission that passes every earlier check while the camera is recording returns
     * COMMON_SYSTEM_BUSY from the last step.
     */
    public DJIError canStartTracking(ActiveTrackMission activeTrackMission) {
        ActiveTrackMode mode = activeTrackMission.getMode();
        DJIError error = deductErrorForStartTrackingFromCurrentState();
        if (error != null) {
            return error;
        }
        if (!doesProductSupportActiveTrackMode(activeTrackMission.getMode())) {
            return DJIError.COMMAND_NOT_SUPPORTED_BY_FIRMWARE;
        }
        if (!activeTrackMission.isValid()) {
            return DJIError.IMAGE_TRANSMITTER_INVALID_PARAMETER;
        }
        if ((mode == ActiveTrackMode.TRACE || mode == ActiveTrackMode.PROFILE || mode == ActiveTrackMode.SPOTLIGHT) && !isFlying()) {
            return DJIMissionError.AIRCRAFT_NOT_IN_THE_AIR;
        }
        // Non-QUICK_SHOT modes that got this far pass; QUICK_SHOT passes only if canStartQuickShot
        // agrees.
        if (mode != ActiveTrackMode.QUICK_SHOT || canStartQuickShot()) {
            return null;
        }
        return DJIMissionError.COMMON_SYSTEM_BUSY;
    }

    public void destroy() {
        // Listener subscriptions are cancelled before the map is dropped, then the abstraction's
        // a() is called and its reference released, and the internal bus subscription is ended
        // last.
        removeAllListeners();
        if (this.listenerSubscriptionMap != null) {
            this.listenerSubscriptionMap.clear();
            this.listenerSubscriptionMap = null;
        }
        if (this.activeTrackAbstraction != null) {
            this.activeTrackAbstraction.a();
            this.activeTrackAbstraction = null;
        }
        stopListening();
    }

    public void getCircularSpeed(CompletionCallbackWith<Float> callback) {
        this.activeTrackAbstraction.b(callback);
    }

    public void getRetreatEnabled(CompletionCallbackWith<Boolean> callback) {
        this.activeTrackAbstraction.a(callback);
    }

    public boolean isGestureModeEnabled() {
        return DataEyeGetPushException.getInstance().isMovingObjectDetectEnable();
    }

    public void rejectConfirmation(CompletionCallback callback) {
        this.activeTrackAbstraction.d(callback);
    }

    public void removeAllListeners() {
        for (Subscription subscription : this.listenerSubscriptionMap.values()) {
            if (subscription != null && !subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
        }
        // Every stored subscription is unsubscribed first, then a fresh map is swapped in instead
        // of clearing the old one.
        this.listenerSubscriptionMap = new ConcurrentHashMap();
    }

    public void removeListener(ActiveTrackMissionOperatorListener listener) {
        // Only the given listener's stream is cancelled; a listener that was never added finds no
        // entry and nothing happens.
        Subscription subscription = this.listenerSubscriptionMap.remove(listener);
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    public void setCircularSpeed(float circularSpeed, CompletionCallback callback) {
        this.activeTrackAbstraction.a(circularSpeed, callback);
    }

    public void setGestureModeEnabled(boolean enabled, CompletionCallback callback) {
        // Checks in order: model support, then connection, then flight. Only an airborne aircraft
        // forwards the request to the abstraction; otherwise POINTING_AIRCRAFT_NOT_IN_THE_AIR is
        // returned.
        if (!isGestureModeSupported()) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_UNSUPPORTED);
            return;
        }
        ActiveTrackState state = StateHelper.convertToActiveTrackPublicState(this.activeTrackAbstraction.c());
        if (state == ActiveTrackState.RECOVERING || state == ActiveTrackState.DISCONNECTED) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_DISCONNECTED);
        } else if (isFlying()) {
            this.activeTrackAbstraction.a(enabled, callback);
        } else {
            CallbackUtils.onFailure(callback, DJIMissionError.POINTING_AIRCRAFT_NOT_IN_THE_AIR);
        }
    }

    public void setRecommendedConfiguration(CompletionCallback callback) {
        this.activeTrackAbstraction.e(callback);
    }

    public void setRetreatEnabled(boolean enabled, CompletionCallback callback) {
        this.activeTrackAbstraction.b(enabled, callback);
    }

    public void startTracking(ActiveTrackMission activeTrackMission, final CompletionCallback callback) {
        dji.internal.analytics.b.a.a(activeTrackMission);
        // Rejects overlapping starts while an earlier request is still waiting for confirmation.
        if (this.startTrackingCompletionCallback != null) {
            CallbackUtils.onFailure(callback, DJIMissionError.COMMON_SYSTEM_BUSY);
            return;
        }
        // The full pre-check runs before any command, so a refused request never reaches the
        // abstraction.
        DJIError error = canStartTracking(activeTrackMission);
        if (error != null) {
            CallbackUtils.onFailure(callback, error);
        } else {
            this.activeTrackAbstraction.a(activeTrackMission, new CompletionCallback() {
                public void onResult(DJIError error) {
                    if (error != null) {
                        CallbackUtils.onFailure(callback, error);
                    } else if (ActiveTrackOperator.this.activeTrackAbstraction.f()) {
                        CallbackUtils.onSuccess(callback);
                    } else {
                        // The callback is parked before the timer is armed, so the timeout finds
                        // it unless the bus handler took it first; the caller then hears the
                        // outcome later, or COMMON_TIMEOUT.
                        ActiveTrackOperator.this.startTrackingCompletionCallback = callback;
                        ActiveTrackOperator.this.setupStartTrackingTimer();
                    }
                }
            });
        }
    }

    public void stopAircraftFollowing(CompletionCallback callback) {
        this.activeTrackAbstraction.f(callback);
        // Analytics is recorded once the command is issued, without waiting for its result.
        dji.internal.analytics.b.a.b();
    }

    public void stopTracking(CompletionCallback callback) {
        this.activeTrackAbstraction.b(callback);
        dji.internal.analytics.b.a.a();
    }

    public void switchMode(final ActiveTrackMode mode, final CompletionCallback callback) {
        // Moves into or out of QUICK_SHOT are refused with COMMON_PARAM_ILLEGAL; only switches
        // where both current and target modes are QUICK_SHOT, or neither is, pass. Example:
        // current TRACE, target QUICK_SHOT makes the first clause true but the second false, so
        // the request is rejected.
        if ((this.activeTrackAbstraction.g() != ActiveTrackMode.QUICK_SHOT || mode == ActiveTrackMode.QUICK_SHOT) && (this.activeTrackAbstraction.g() == ActiveTrackMode.QUICK_SHOT || mode != ActiveTrackMode.QUICK_SHOT)) {
            DJIError error = canSwitchMode(mode);
            if (error != null) {
                CallbackUtils.onFailure(callback, error);
            } else if (this.activeTrackAbstraction.g() == mode) {
                CallbackUtils.onSuccess(callback);
            } else {
                this.activeTrackAbstraction.a(mode, new CompletionCallback() {
                    public void onResult(DJIError error) {
                        // A successful switch into SPOTLIGHT or SPOTLIGHT_PRO is followed by
                        // acceptConfirmation, whose result reaches the caller; any other outcome
                        // forwards the abstraction's error value unchanged.
                        if (error == null && (mode == ActiveTrackMode.SPOTLIGHT || mode == ActiveTrackMode.SPOTLIGHT_PRO)) {
                            ActiveTrackOperator.this.acceptConfirmation(callback);
                        } else {
                            CallbackUtils.onFailure(callback, error);
                        }
                    }
                });
                dji.internal.analytics.b.a.a(mode);
            }
        } else {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
        }
    }
}
