/*
 * Displays decoded camera video inside a RelativeLayout by hosting the mglVideoSurface child and
 * resizing it to fit the view. The surface calls back into the render methods this view
 * implements, and onRenderCreated builds the decoder or rebinds it. Render callbacks, size
 * changes, ratio pushes from the event bus, and Orientation or Mode value changes all lead to
 * delayCalculator. That method schedules notifyCalculator 300 ms later, which feeds the video
 * type, rotation and view size to the AutoVideoSizeCalculator, and its listener sets the surface's
 * layout size. Attaching registers the listeners, and detaching removes them and releases the
 * decoder.
 */
package dji.sdk.camera.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import dji.common.camera.SettingsDefinitions;
import dji.internal.g.a;
import dji.internal.g.b;
import dji.midware.b.h;
import dji.midware.data.config.P3.ProductType;
import dji.midware.data.manager.P3.DJIProductManager;
import dji.midware.data.model.P3.DataCameraGetImageSize;
import dji.midware.data.model.P3.DataCameraGetMode;
import dji.midware.data.model.P3.DataCameraGetPushShotParams;
import dji.midware.data.model.P3.DataCameraGetPushStateInfo;
import dji.midware.media.e.c.c;
import dji.midware.natives.FPVController;
import dji.midware.util.AutoVideoSizeCalculator;
import dji.sdk.camera.MediaManager;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.sdksharedlib.keycatalog.DJISDKCacheKey;
import dji.sdksharedlib.listener.DJIParamAccessListener;
import dji.sdksharedlib.store.DJISDKCacheParamValue;
import dji.thirdparty.v3.eventbus.EventBus;
import dji.thirdparty.v3.eventbus.Subscribe;
import dji.thirdparty.v3.eventbus.ThreadMode;

public class CameraLiveView extends RelativeLayout implements b.a, h, DJIParamAccessListener {
    protected AutoVideoSizeCalculator calculator;
    private Handler handler;
    /**
     * Orientation last applied. Each playback update is compared against it, so the layout is
     * recalculated only when the playing file's orientation differs.
     */
    private SettingsDefinitions.Orientation lastOrientation;
    protected b mglVideoSurface;
    /**
     * Image ratio last seen from shot-parameter pushes. It starts as OTHER, which getVideoType
     * maps to Ratio16X9 on the products that are not excluded.
     */
    protected DataCameraGetImageSize.RatioType tmpRatioType = DataCameraGetImageSize.RatioType.OTHER;
    /**
     * Created only by initPlaybackCallback, which runs only in MEDIA_DOWNLOAD mode; otherwise it
     * stays null, and onDetachedFromWindow checks for that before removing it.
     */
    private MediaManager.VideoPlaybackStateListener updatedVideoPlaybackStateListener = null;
    protected c renderManager = null;
    protected a videoDecoder = null;

    /**
     * Inflation path: init is not called here but in onFinishInflate, so the handler and surface
     * exist only after inflation completes.
     */
    public CameraLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Views built in code never get onFinishInflate, so init runs here instead.
     */
    public CameraLiveView(Context context) {
        super(context);
        init();
    }

    /**
     * The orientation is read when the runnable runs, 300 ms later, not when it is posted, so
     * every queued run uses the latest value. This needs the handler created in init.
     */
    private void delayCalculator() {
        this.handler.postDelayed(new Runnable() {
            public void run() {
                CameraLiveView.this.notifyCalculator(CameraLiveView.this.getDegree());
            }
        }, 300);
    }

    /**
     * Uses the angle fixed at posting time, which lets playback use the media file's orientation
     * rather than the camera setting.
     */
    private void delayCalculator(final int degree) {
        this.handler.postDelayed(new Runnable() {
            public void run() {
                CameraLiveView.this.notifyCalculator(degree);
            }
        }, 300);
    }

    /**
     * PORTRAIT under the "Orientation" key gives 270; any other value, or null, gives 0.
     */
    private int getDegree() {
        return transformOrientationToAngle((SettingsDefinitions.Orientation) dji.sdksharedlib.extension.a.b("Orientation"));
    }

    private int getShowHeight() {
        return getHeight();
    }

    private int getShowWidth() {
        return getWidth();
    }

    private AutoVideoSizeCalculator.Options.VideoType getVideoType() {
        // Until a decoder and its frame fields exist, the result is Ratio16X9.
        if (this.videoDecoder == null || this.videoDecoder.b == null) {
            return AutoVideoSizeCalculator.Options.VideoType.Ratio16X9;
        }
        int videoWidth = this.videoDecoder.b.g;
        int videoHeight = this.videoDecoder.b.h_2;
        ProductType productType = DJIProductManager.getInstance().c();
        // For the products not excluded here, the frame size is ignored. A 4:3 or 3:2 ratio maps
        // to the IN16X9 types only while the mode is TAKEPHOTO; every other case yields Ratio16X9.
        if (productType != ProductType.KumquatS && productType != ProductType.Pomato) {
            return this.tmpRatioType == DataCameraGetImageSize.RatioType.R_4_3 && DataCameraGetPushStateInfo.getInstance().getMode() == DataCameraGetMode.MODE.TAKEPHOTO ? AutoVideoSizeCalculator.Options.VideoType.Ratio4X3_IN16X9 : this.tmpRatioType == DataCameraGetImageSize.RatioType.R_3_2 && DataCameraGetPushStateInfo.getInstance().getMode() == DataCameraGetMode.MODE.TAKEPHOTO ? AutoVideoSizeCalculator.Options.VideoType.Ratio3X2_IN16X9 : AutoVideoSizeCalculator.Options.VideoType.Ratio16X9;
        }
        // Pick the standard ratio closest to the decoded frame's ratio
        float ratio = ((float) videoWidth) * 1.0f / ((float) videoHeight);
        // Example: 1440x1080 gives 1.333, which is 0.444 from 16:9 and 0.167 from 3:2, then 0.167
        // against about 0 for 4:3, so Ratio4X3. 1620x1080 gives exactly 1.5, so Ratio3X2. A zero
        // height yields Infinity or NaN, so both comparisons fail and the result is Ratio4X3.
        return Math.abs(ratio - 1.7777778f) < Math.abs(ratio - 1.5f) ? AutoVideoSizeCalculator.Options.VideoType.Ratio16X9 : Math.abs(ratio - 1.5f) < Math.abs(ratio - 1.3333334f) ? AutoVideoSizeCalculator.Options.VideoType.Ratio3X2 : AutoVideoSizeCalculator.Options.VideoType.Ratio4X3;
    }

    private void init() {
        this.handler = new Handler();
        this.mglVideoSurface = new b(getContext());
        // The surface starts at 1x1 pixels. The calculator listener later replaces these params
        // with the computed show size and re-adds rule 13.
        RelativeLayout.LayoutParams mglVideoSurfaceParams = new RelativeLayout.LayoutParams(1, 1);
        mglVideoSurfaceParams.addRule(13);
        addView(this.mglVideoSurface, mglVideoSurfaceParams);
        this.calculator = new AutoVideoSizeCalculator();
        this.calculator.a(new AutoVideoSizeCalculator.a() {
            public void onVideoSizeChanged(int showWidth, int showHeight, int imageWidth, int imageHeight) {
                System.out.println("AutoVideoSizeCalculator onVideoSizeChanged width : " + showWidth + ", height: " + showHeight);
                RelativeLayout.LayoutParams mglVideoSurfaceParams = new RelativeLayout.LayoutParams(showWidth, showHeight);
                mglVideoSurfaceParams.addRule(13, -1);
                CameraLiveView.this.mglVideoSurface.setLayoutParams(mglVideoSurfaceParams);
            }
        });
        // Registering as render listener is what lets onRenderCreated supply the surface with its
        // decoder.
        this.mglVideoSurface.a();
        this.mglVideoSurface.setRenderListener(this);
    }

    /**
     * Recalculates only when the playing file's orientation differs from lastOrientation, and it
     * uses that file's orientation. Updates with no playing file are ignored.
     */
    private void initPlaybackCallback() {
        this.updatedVideoPlaybackStateListener = new MediaManager.VideoPlaybackStateListener() {
            public void onUpdate(MediaManager.VideoPlaybackState state) {
                if (state.getPlayingMediaFile() != null && CameraLiveView.this.lastOrientation != state.getPlayingMediaFile().getVideoOrientation()) {
                    CameraLiveView.this.lastOrientation = state.getPlayingMediaFile().getVideoOrientation();
                    CameraLiveView.this.delayCalculator(CameraLiveView.this.transformOrientationToAngle(CameraLiveView.this.lastOrientation));
                }
            }
        };
    }

    /**
     * The options (type, non-zero rotation flag, show size) are all set before calculator.b()
     * runs, and the listener from init applies the result. Any exception is caught and ignored, so
     * the surface keeps its previous size.
     */
    private void notifyCalculator(int degree) {
        try {
            AutoVideoSizeCalculator.Options calcOptions = this.calculator.a();
            calcOptions.a(getVideoType());
            calcOptions.a(degree != 0);
            if (this.mglVideoSurface != null) {
                this.mglVideoSurface.setRotateDegree(degree);
            }
            calcOptions.a(getShowWidth(), getShowHeight());
            this.calculator.b();
        } catch (Exception e) {
        }
    }

    /**
     * The render manager is detached from the decoder before the decoder is released. Both fields
     * are then nulled, so a later onRenderCreated builds a fresh decoder.
     */
    private void releaseDecoder() {
        if (this.videoDecoder != null) {
            this.videoDecoder.a((c) null);
            this.videoDecoder.b();
            this.videoDecoder = null;
        }
        if (this.renderManager != null) {
            this.renderManager.d();
            this.renderManager = null;
        }
    }

    private int transformOrientationToAngle(SettingsDefinitions.Orientation orientation) {
        // Only PORTRAIT maps to 270. Null and every other orientation give 0, which
        // notifyCalculator passes on as a false rotation flag.
        return (orientation == null || !orientation.equals(SettingsDefinitions.Orientation.PORTRAIT)) ? 0 : 270;
    }

    /**
     * Called from onRenderCreated only while no decoder exists.
     */
    protected void initDecoder(c renderManager2) {
        this.videoDecoder = new a(getContext(), renderManager2);
        this.videoDecoder.a(this);
        FPVController.native_setDecodeMode(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Seeds the ratio and orientation from current values, so the first calculation does not
        // wait for a push or change event.
        this.tmpRatioType = DataCameraGetPushShotParams.getInstance().getImageRatio();
        this.lastOrientation = (SettingsDefinitions.Orientation) dji.sdksharedlib.extension.a.b("Orientation");
        // The playback listener is added only if the view attaches while in MEDIA_DOWNLOAD; later
        // mode switches are handled in onValueChange.
        if (dji.sdksharedlib.extension.a.b("Mode") == SettingsDefinitions.CameraMode.MEDIA_DOWNLOAD) {
            initPlaybackCallback();
            MediaManager mediaManager = DJISDKManager.getInstance().getProduct().getCamera().getMediaManager();
            if (mediaManager != null) {
                mediaManager.addMediaUpdatedVideoPlaybackStateListener(this.updatedVideoPlaybackStateListener);
            }
        }
        // onValueChange receives changes for these two keys.
        dji.sdksharedlib.extension.a.b(this, new String[]{"Orientation", "Mode"});
        // Paired with unregister in onDetachedFromWindow; onEvent3BackgroundThread receives events
        // only while the view is registered.
        EventBus.getDefault().register(this);
        delayCalculator();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Every link of the product chain is null-checked before removal, because any of them may
        // be null at detach.
        if (this.updatedVideoPlaybackStateListener != null && DJISDKManager.getInstance().getProduct() != null && DJISDKManager.getInstance().getProduct().getCamera() != null && DJISDKManager.getInstance().getProduct().getCamera().getMediaManager() != null) {
            DJISDKManager.getInstance().getProduct().getCamera().getMediaManager().removeMediaUpdatedVideoPlaybackStateListener(this.updatedVideoPlaybackStateListener);
        }
        releaseDecoder();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent3BackgroundThread(DataCameraGetPushShotParams pushShotParams) {
        // Runs on an event-bus background thread. Only pushes with sender id 0 count, and the
        // ratio is read from the shared instance rather than the event; layout is recalculated
        // only when that ratio changes.
        if (pushShotParams.getSenderId() == 0) {
            DataCameraGetImageSize.RatioType type = DataCameraGetPushShotParams.getInstance().getImageRatio();
            if (type != this.tmpRatioType) {
                this.tmpRatioType = type;
                delayCalculator();
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflated views reach init only here, since their two-argument constructor skips it.
        init();
    }

    @Override
    public a onRenderCreated(c renderManager2) {
        System.out.println("xxxgbac glsurface");
        this.renderManager = renderManager2;
        if (this.videoDecoder == null) {
            initDecoder(renderManager2);
        } else {
            this.videoDecoder.a(renderManager2);
        }
        return this.videoDecoder;
    }

    @Override
    public void onRenderCreatedPrepared() {
        // Recalculates once rendering is ready, because getVideoType can only read frame size
        // after the decoder has it.
        delayCalculator();
    }

    @Override
    public void onRenderDestroy() {
        // Unbinds the render manager but keeps the decoder for reuse by onRenderCreated; full
        // release happens only in releaseDecoder on detach.
        if (this.videoDecoder != null) {
            this.videoDecoder.a((c) null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The show size comes from getWidth and getHeight, so every size change schedules a
        // recalculation.
        delayCalculator();
    }

    @Override
    public void onValueChange(DJISDKCacheKey key, DJISDKCacheParamValue oldValue, DJISDKCacheParamValue newValue) {
        // An Orientation change with non-null data schedules a recalculation. When Mode leaves
        // MEDIA_DOWNLOAD or is null, the playback listener is removed. Entering MEDIA_DOWNLOAD
        // removes any old listener and adds a newly created one.
        if (key == null || key.f() == null || !key.f().equals("Orientation")) {
            if (key != null && key.f() != null && key.f().equals("Mode")) {
                if (newValue == null || newValue.getData() != SettingsDefinitions.CameraMode.MEDIA_DOWNLOAD) {
                    if (!(DJISDKManager.getInstance().getProduct() == null || DJISDKManager.getInstance().getProduct().getCamera() == null || DJISDKManager.getInstance().getProduct().getCamera().getMediaManager() == null)) {
                        MediaManager mediaManager = DJISDKManager.getInstance().getProduct().getCamera().getMediaManager();
                        if (mediaManager != null) {
                            mediaManager.removeMediaUpdatedVideoPlaybackStateListener(this.updatedVideoPlaybackStateListener);
                        }
                    }
                } else {
                    MediaManager mediaManager2 = DJISDKManager.getInstance().getProduct().getCamera().getMediaManager();
                    if (mediaManager2 != null && this.updatedVideoPlaybackStateListener != null) {
                        mediaManager2.removeMediaUpdatedVideoPlaybackStateListener(this.updatedVideoPlaybackStateListener);
                    }
                    initPlaybackCallback();
                    if (this.updatedVideoPlaybackStateListener == null) {
                        initPlaybackCallback();
                    }
                    if (mediaManager2 != null) {
                        mediaManager2.addMediaUpdatedVideoPlaybackStateListener(this.updatedVideoPlaybackStateListener);
                    }
                }
            }
        } else if (newValue != null && newValue.getData() != null) {
            // Rereads the setting rather than using newValue, then recalculates with the degree
            // derived from the camera setting.
            this.lastOrientation = (SettingsDefinitions.Orientation) dji.sdksharedlib.extension.a.b("Orientation");
            delayCalculator();
        }
    }

    @Override
    public void oneFrameComeIn() {
    }

    @Override
    public void resetVideoSurface(int i, int i2) {
        // The arguments are ignored; any reset just schedules a recalculation from the view's
        // current size.
        delayCalculator();
    }
}
