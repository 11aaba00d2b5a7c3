/*
 * Shows the Fpv video stream on a SurfaceView placed above its window. Decoding and rendering last
 * only while the surface exists. surfaceCreated builds a render manager for the holder and a
 * decoder that feeds it, surfaceChanged passes new sizes on, and surfaceDestroyed releases both.
 */
package dji.sdk.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import dji.log.DJILog;
import dji.midware.media.DJIVideoDecoder;
import dji.midware.media.e.c.c;
import dji.midware.media.e.e;
import dji.midware.natives.FPVController;
import dji.midware.usb.P3.UsbAccessoryService;

public class FpvLiveView extends SurfaceView implements SurfaceHolder.Callback {
    public static final String TAG = "FpvLiveView";
    public DJIVideoDecoder decoder;
    private c renderManager;

    public FpvLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Skipped in layout-editor previews.
        if (!isInEditMode()) {
            setZOrderOnTop(true);
            setZOrderMediaOverlay(true);
            getHolder().setFormat(4);
            getHolder().setKeepScreenOn(true);
            getHolder().addCallback(this);
            DJILog.d(TAG, "addCallback");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int surfaceWidth, int surfaceHeight) {
        DJILog.d(TAG, "surfaceChanged");
        // Does nothing until surfaceCreated has set renderManager.
        if (this.renderManager != null) {
            this.renderManager.a(surfaceWidth, surfaceHeight, 0, 0);
            this.renderManager.onFrameAvailable(null);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new render manager and decoder are made on every surface creation, sized from the
        // view's current width and height.
        this.renderManager = e.a();
        this.renderManager.a(holder, getWidth(), getHeight(), 0, 0, false, false);
        this.decoder = new DJIVideoDecoder(getContext(), true, this.renderManager, UsbAccessoryService.VideoStreamSource.Fpv);
        FPVController.native_setDecodeMode(false);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The decoder is released first, then its surface is cleared and the field nulled, so a
        // later surfaceCreated starts fresh.
        if (this.decoder != null) {
            this.decoder.release();
            this.decoder.setSurface(null);
            this.decoder = null;
        }
        if (this.renderManager != null) {
            this.renderManager.d();
        }
    }
}
