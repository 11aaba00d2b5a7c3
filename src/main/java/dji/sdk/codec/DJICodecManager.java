/*
 * Connects a caller's SurfaceTexture to a video decoder through a render manager built in the
 * constructor, and forwards raw stream bytes to the native layer. The render manager gets the
 * surface first and is then handed to the decoder, so both share one output path. cleanSurface
 * tears down the render side and destroyCodec tears down the decoder. Each is guarded and nulls
 * its field, so later calls become no-ops or return null.
 */
package dji.sdk.codec;

import android.content.Context;
import android.graphics.SurfaceTexture;

import dji.midware.media.DJIVideoDecoder;
import dji.midware.media.render.output.RenderManager;
import dji.midware.media.render.RenderManagerFactory;
import dji.midware.natives.FPVController;
import dji.midware.usb.P3.UsbAccessoryService;

public class DJICodecManager {
    private static final String TAG = "DJICodecManager";
    private RenderManager renderManager = null;
    private DJIVideoDecoder videoDecoder = null;

    /**
     * Uses the Camera stream source when the caller names none.
     */
    public DJICodecManager(Context context, SurfaceTexture surfaceTexture, int width, int height) {
        this(context, surfaceTexture, width, height, UsbAccessoryService.VideoStreamSource.Camera);
    }

    public DJICodecManager(Context context, SurfaceTexture surfaceTexture, int width, int height, UsbAccessoryService.VideoStreamSource videoStreamSource) {
        this.renderManager = RenderManagerFactory.createRenderManager();
        // The surface is attached before the decoder is created, so the decoder receives a render
        // manager that already has its output.
        this.renderManager.attachSurface(surfaceTexture, width, height, 0, 0);
        this.videoDecoder = new DJIVideoDecoder(context, true, this.renderManager, videoStreamSource);
    }

    /**
     * Detaches the decoder's surface before releasing the render manager. The field is then
     * nulled, so a second call skips the release and onSurfaceSizeChanged stops doing anything.
     */
    public void cleanSurface() {
        if (this.videoDecoder != null) {
            this.videoDecoder.setSurface(null);
        }
        if (this.renderManager != null) {
            this.renderManager.release();
            this.renderManager = null;
        }
    }

    /**
     * Releases the decoder at most once. Afterwards switchSource does nothing and both size
     * getters return null.
     */
    public void destroyCodec() {
        if (this.videoDecoder != null) {
            this.videoDecoder.release();
            this.videoDecoder = null;
        }
    }

    /**
     * Boxed so that null can mean the decoder is gone rather than reporting a size.
     */
    public Integer getVideoHeight() {
        return this.videoDecoder != null ? Integer.valueOf(this.videoDecoder.getVideoHeight()) : null;
    }

    public Integer getVideoWidth() {
        return this.videoDecoder != null ? Integer.valueOf(this.videoDecoder.getVideoWidth()) : null;
    }

    public void onSurfaceSizeChanged(int width, int height, int rotation) {
        if (this.renderManager != null) {
            this.renderManager.resize(width, height, 0, rotation);
            // Trigger a redraw with the new surface size
            this.renderManager.onFrameAvailable(null);
        }
    }

    /**
     * Bypasses videoDecoder and calls the native transfer directly, so it still runs after
     * destroyCodec. A null buffer or a size of zero or less is dropped without error. Data is
     * always tagged with the Camera index, whatever source the constructor was given.
     */
    public void sendDataToDecoder(byte[] videoBuffer, int size) {
        if (videoBuffer != null && size > 0) {
            FPVController.native_transferVideoData(videoBuffer, size, UsbAccessoryService.VideoStreamSource.Camera.getIndex());
        }
    }

    /**
     * Same as the two-argument form, but the caller supplies the raw source index.
     */
    public void sendDataToDecoder(byte[] videoBuffer, int size, int sourceIndex) {
        if (videoBuffer != null && size > 0) {
            FPVController.native_transferVideoData(videoBuffer, size, sourceIndex);
        }
    }

    public void switchSource(UsbAccessoryService.VideoStreamSource videoStreamSource) {
        if (this.videoDecoder != null) {
            this.videoDecoder.switchSource(videoStreamSource);
        }
    }
}
