/*
 * Runs a panorama mission and finds the photo it produced. Setup, start, stop and destroy pass
 * straight to a mission abstraction and record analytics. Each listener gets its own subscription
 * to panorama events on the mission event bus, and each event is turned into public states before
 * the listener sees it. Fetching the recent panorama file runs on a new thread and goes through
 * three steps: it switches the camera to media download mode, refreshes the file list, and then
 * picks the file whose index matches the abstraction's panorama image index. The fetch flag, error
 * and latch fields carry results from the camera callbacks back to that waiting thread.
 */
package dji.sdk.mission.panorama;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dji.common.bus.MissionEventBus;
import dji.common.camera.SettingsDefinitions;
import dji.common.error.DJICameraError;
import dji.common.error.DJIError;
import dji.common.mission.StateHelper;
import dji.common.mission.panorama.PanoramaMissionEvent;
import dji.common.mission.panorama.PanoramaMissionExecutionState;
import dji.common.mission.panorama.PanoramaMissionState;
import dji.common.mission.panorama.PanoramaMode;
import dji.common.util.CallbackUtils;
import dji.common.util.CommonCallbacks;
import dji.internal.analytics.panorama.PanoramaAnalytics;
import dji.internal.callback.SDKCallbackDispatcher;
import dji.internal.mission.abstraction.MissionAbstractionEvent;
import dji.internal.mission.abstraction.panorama.PanoramaAbstractionEvent;
import dji.internal.mission.abstraction.panorama.PanoramaMissionAbstraction;
import dji.log.DJILog;
import dji.sdk.base.BaseProduct;
import dji.sdk.camera.Camera;
import dji.sdk.camera.MediaFile;
import dji.sdk.camera.MediaManager;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.sdksharedlib.extension.KeyValueHelper;
import dji.sdksharedlib.thread.ThreadDispatcher;
import dji.thirdparty.rx.Subscription;
import dji.thirdparty.rx.schedulers.Schedulers;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds one mission abstraction for its whole life, and keeps the listener subscriptions and the
 * media fetch state.
 */
public class PanoramaMissionOperator {
    private static final String TAG = "PanoramaMissionOperator";
    private PanoramaMissionAbstraction abstraction = new PanoramaMissionAbstraction();
    /**
     * Maps each listener to its single live event subscription, so removing a listener can stop
     * exactly that stream; the concurrent map lets bus threads and caller threads touch it
     * together.
     */
    private final Map<PanoramaMissionOperatorListener, Subscription> listenerToSubscriptionMap = new ConcurrentHashMap<>();
    /**
     * Error handed from the camera callbacks to the fetch thread; a null value after the waits
     * means no failure was reported through this field.
     */
    private DJIError getMediaError;
    /**
     * Replaced with a fresh one-count latch for each phase of a fetch: once for the mode change
     * and once for the list refresh.
     */
    private CountDownLatch getMediaCDL;
    /**
     * True while a media fetch holds the right to run, so a second concurrent request is turned
     * away as busy.
     */
    private AtomicBoolean isFetchingMediaFile = new AtomicBoolean(false);

    public void setup(@NonNull PanoramaMode panoramaMode, @Nullable CommonCallbacks.CompletionCallback callback) {
        // Analytics are recorded before validation, so a rejected UNKNOWN mode is tracked too.
        PanoramaAnalytics.trackSetup(panoramaMode);
        if (panoramaMode == PanoramaMode.UNKNOWN) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
        } else {
            this.abstraction.setup(panoramaMode, callback);
        }

    }

    public void destroy() {
        // Tears down the abstraction first, then drops every listener subscription, so no further
        // events reach old listeners.
        this.abstraction.destroy();
        this.removeAllListeners();
    }

    public void startMission(@Nullable CommonCallbacks.CompletionCallback callback) {
        this.abstraction.startMission(callback);
        // Start is tracked as soon as the delegate call returns, not when its callback reports the
        // outcome.
        PanoramaAnalytics.trackStart();
    }

    public void stopMission(@Nullable CommonCallbacks.CompletionCallback callback) {
        this.abstraction.stopMission(callback);
        PanoramaAnalytics.trackStop();
    }

    @NonNull
    public PanoramaMissionState getCurrentState() {
        // Maps the abstraction's internal state to the public panorama state type.
        return StateHelper.convertToPanoramaPublicState(this.abstraction.getCurrentState());
    }

    public void addListener(@NonNull PanoramaMissionOperatorListener listener) {
        if (listener != null) {
            // Dropping events under backpressure means a slow listener can miss intermediate
            // updates rather than queue them; delivery moves to the computation scheduler before
            // conversion.
            Subscription subscription = MissionEventBus.getInstance().register(PanoramaAbstractionEvent.class).onBackpressureDrop().observeOn(Schedulers.computation()).subscribe((missionState) -> {
                this.notifyListener(listener, (PanoramaAbstractionEvent) missionState);
            });
            Subscription previous = this.listenerToSubscriptionMap.put(listener, subscription);
            // Adding the same listener twice replaces its subscription, and the old one is
            // cancelled so the listener is not notified twice per event.
            if (previous != null && !previous.isUnsubscribed()) {
                previous.unsubscribe();
            }
        }

    }

    public void removeListener(@NonNull PanoramaMissionOperatorListener listener) {
        // Removing a listener that was never added finds no subscription and does nothing.
        Subscription subscription = this.listenerToSubscriptionMap.remove(listener);
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }

    }

    public void removeAllListeners() {
        Iterator<Map.Entry<PanoramaMissionOperatorListener, Subscription>> iterator;
        Map.Entry<PanoramaMissionOperatorListener, Subscription> entry;
        Subscription subscription;
        if (this.listenerToSubscriptionMap.size() > 0) {
            iterator = this.listenerToSubscriptionMap.entrySet().iterator();

            while (iterator.hasNext()) {
                entry = iterator.next();
                subscription = entry.getValue();
                if (subscription != null && !subscription.isUnsubscribed()) {
                    subscription.unsubscribe();
                }

                // Removes through the iterator so the map ends up empty while the walk is still
                // running.
                iterator.remove();
            }
        }

    }

    private void notifyListener(@NonNull PanoramaMissionOperatorListener listener, @NonNull MissionAbstractionEvent missionState) {
        // Both the previous and the current internal state are converted, and the execution state
        // is cast to the panorama type, so every listener gets the same public event.
        PanoramaMissionEvent panoramaMissionEvent = new PanoramaMissionEvent(StateHelper.convertToPanoramaPublicState(missionState.getPreviousState()), StateHelper.convertToPanoramaPublicState(missionState.getCurrentState()), (PanoramaMissionExecutionState) missionState.getExecutionState(), missionState.getError());
        ThreadDispatcher.dispatch(() -> {
            listener.onExecutionUpdate(panoramaMissionEvent);
        }, false);
        // Analytics record the raw internal event once per listener notification, so with two
        // listeners each event is tracked twice.
        PanoramaAnalytics.trackEvent(missionState);
    }

    public void getRecentPanoramaMediaFile(@NonNull final CommonCallbacks.CompletionCallbackWith<MediaFile> callback) {
        // A null callback makes the whole request a no-op; nothing is fetched.
        if (callback != null) {
            BaseProduct product = DJISDKManager.getInstance().getProduct();
            if (product == null) {
                SDKCallbackDispatcher.onFailure(callback, DJICameraError.COMMON_DISCONNECTED);
                return;
            }

            final Camera camera = product.getCamera();
            if (camera != null) {
                final MediaManager mediaManager = camera.getMediaManager();
                if (mediaManager != null) {
                    // The waits below block for up to a second, or without limit, so the work runs
                    // on its own thread rather than the caller's.
                    Thread getMediaDataFileThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The local is true when this call won the flag; a fetch already in
                            // progress makes it false, and the caller gets COMMON_SYSTEM_BUSY.
                            boolean wasFetchingMediaFile = isFetchingMediaFile.compareAndSet(false, true);
                            if (!wasFetchingMediaFile) {
                                SDKCallbackDispatcher.onFailure(callback, DJICameraError.COMMON_SYSTEM_BUSY);
                                return;
                            }
                            // The error is cleared once this fetch holds the flag, so the earlier
                            // result cannot leak into this fetch.
                            getMediaError = null;
                            tryFetchMediaFile(camera, mediaManager, callback);
                        }
                    });
                    getMediaDataFileThread.start();
                    return;
                }
            }
            // Reached when either the camera or its media manager is missing.
            SDKCallbackDispatcher.onFailure(callback, DJICameraError.PARAMETERS_GET_FAILED);
        }
    }

    private void tryFetchMediaFile(Camera camera, final MediaManager mediaManager, @NonNull final CommonCallbacks.CompletionCallbackWith<MediaFile> callback) {
        //setup countdown latch to wait for camera mode -> media download
        getMediaCDL = new CountDownLatch(1);
        // Reads the camera mode through the key-value helper; a null result does not equal
        // MEDIA_DOWNLOAD, so the mode change is attempted.
        SettingsDefinitions.CameraMode mode = (SettingsDefinitions.CameraMode) KeyValueHelper.getCameraValue("Mode");

        //only set the mode if it's not already media download
        if (mode != SettingsDefinitions.CameraMode.MEDIA_DOWNLOAD) {
            //try to set camera mode to media download
            final CountDownLatch modeCDL = getMediaCDL;
            // One-element array so the anonymous callback can hand its result back to this thread.
            final DJIError[] modeError = new DJIError[1];
            camera.setMode(SettingsDefinitions.CameraMode.MEDIA_DOWNLOAD, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    modeError[0] = djiError;
                    cdlCountDown(modeCDL);
                }
            });

            // allow camera mode -> media download timeout to 1 second
            cdlAwait(modeCDL, 1000, 1000);
            // Copied into the shared field so the check below and the final check read one value.
            getMediaError = modeError[0];
        }

        // When the camera was already in MEDIA_DOWNLOAD, no mode change ran and the error is still
        // the null set when this fetch took the flag, so the fetch goes on.
        if (getMediaError != null) {
            DJILog.d(TAG, "Set camera mode error: " + getMediaError.getDescription(), true, true);
            // The flag is released before the failure is reported, so a new fetch can start.
            isFetchingMediaFile.set(false);
            SDKCallbackDispatcher.onFailure(callback, getMediaError);
            return;
        }

        //setup countdown latch to wait for refresh media attempt
        getMediaCDL = new CountDownLatch(1);
        // A failed refresh only stores its error; reporting waits until the fetch thread wakes.
        // Success and not-found results are sent straight from this callback and leave the error
        // null, so the check after the wait sends nothing more.
        mediaManager.refreshFileList(new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if (djiError == null) {
                    List<MediaFile> list = mediaManager.getFileListSnapshot();
                    if (list != null && list.size() > 0) {
                        //look for the pano file with the matching image id
                        boolean found = false;
                        // Walks from the end of the snapshot, so the first match found is the last
                        // listed file with that index, and the search stops there.
                        for (int i = list.size() - 1; i >= 0; i--) {
                            DJILog.d(TAG, "Pano get media file fetch success: id : " + list.get(i).getIndex(), true, true);
                            if (list.get(i).getIndex() == abstraction.getPanoramaImageIndex()) {
                                SDKCallbackDispatcher.onSuccess(callback, list.get(i));
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            SDKCallbackDispatcher.onFailure(callback, DJICameraError.GET_REMOTE_MEDIA_FAILED);
                        }

                        cdlCountDown(getMediaCDL);
                        return;
                    } else {
                        //no media files available
                        SDKCallbackDispatcher.onFailure(callback, DJICameraError.GET_REMOTE_MEDIA_FAILED);
                        cdlCountDown(getMediaCDL);
                        return;
                    }
                } else {
                    //refresh media attempt failed
                    getMediaError = djiError;
                    cdlCountDown(getMediaCDL);
                    return;
                }
            }
        });

        //wait indefinitely for refresh media attempt response
        cdlAwait(getMediaCDL, 0, 1000);
        // Released on every path past the refresh, whether or not a file was found.
        isFetchingMediaFile.set(false);
        DJILog.d(TAG, "Pano get media file:  error: " + getMediaError, true, true);
        // Only a stored refresh error lands here. For example, a refresh error E makes the
        // callback store E and count down, and this thread then reports E once.
        if (getMediaError != null) {
            //we had an error setting the camera mode or refreshing the media file, return error
            DJILog.d(TAG, "Get media error: " + getMediaError.getDescription(), true, true);
            SDKCallbackDispatcher.onFailure(callback, getMediaError);
            return;
        }

    }

    private void cdlCountDown(CountDownLatch countDownLatch) {
        countDownLatch.countDown();
    }

    /**
     * A positive count is a timeout in milliseconds and zero waits without limit; the sleep always
     * follows the wait. An interrupt prints its trace and skips the sleep.
     */
    private void cdlAwait(CountDownLatch countDownLatch, int count, int delayMillis) {
        if (countDownLatch != null) {
            try {
                if (count > 0) {
                    countDownLatch.await(count, TimeUnit.MILLISECONDS);
                } else {
                    countDownLatch.await();
                }
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
