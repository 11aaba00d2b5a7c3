/*
 * Feeds raw video bytes from the drone camera into a DJI decoder that draws onto a TextureView's
 * surface. The wrapper registers itself as the view's surface listener and holds one
 * DJICodecManager. That codec is created when the surface becomes available, rebuilt on resize and
 * released on destroy. Video data arriving through onCameraReceivedVideoData is forwarded only
 * while the codec exists; otherwise it is dropped with an error log.
 */
package com.valvalia.altizure.dji;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.TextureView;

import dji.sdk.codec.DJICodecManager;

import java.lang.ref.WeakReference;

public class DJIVideoPreviewViewWrapper implements TextureView.SurfaceTextureListener {

    private static final String TAG = DJIVideoPreviewViewWrapper.class.getName();


    /**
     * Held weakly so the wrapper does not keep the context alive; if the context has been
     * collected, no codec can be created.
     */
    @NonNull
    private WeakReference<Context> mContextWeak;


    /**
     * Null until a surface is available and the codec is built, again after a destroy, and
     * whenever the constructor threw.
     */
    @Nullable
    private DJICodecManager mCodecManager;


    public DJIVideoPreviewViewWrapper(@NonNull Context context,
                                      @NonNull TextureView videoPreviewView) {

        mContextWeak = new WeakReference<>(context);

        videoPreviewView.setSurfaceTextureListener(this);

        // start the surface for view
        if (videoPreviewView.isAvailable()) {

            // A TextureView whose surface already exists does not report it to a listener set
            // afterwards, so the codec is built here directly.
            onSurfaceTextureAvailable(videoPreviewView.getSurfaceTexture(),
                    videoPreviewView.getWidth(), videoPreviewView.getHeight());
        }
    }

    /**
     * Frames that arrive before the codec exists or after it is released are dropped, not queued.
     */
    void onCameraReceivedVideoData(byte[] videoBuffer, int size) {

        if (mCodecManager != null) {

            mCodecManager.sendDataToDecoder(videoBuffer, size);

        } else {

            Log.e(TAG, "codec manager is null");
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        // This guard stops a second availability call from replacing a live codec; the resize path
        // relies on destroy clearing the field first.
        if (mCodecManager == null) {

            Context context = mContextWeak.get();

            if (context != null) {

                try {

                    // If this throws, mCodecManager stays null and every later frame is only
                    // logged and dropped.
                    mCodecManager = new DJICodecManager(context, surface, width, height);

                } catch (UnsatisfiedLinkError e) {

                    e.printStackTrace();

                } catch (java.lang.Error | java.lang.Exception e) {

                    Log.e(TAG, e.getMessage(), e);
                    e.printStackTrace();
                }

            } else {

                Log.d(TAG, "context == null");
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        // Destroy then recreate so the decoder is rebuilt with the new width and height on the
        // same surface.
        onSurfaceTextureDestroyed(surface);
        onSurfaceTextureAvailable(surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

        if (mCodecManager != null) {

            mCodecManager.cleanSurface();
            mCodecManager = null;
        }

        // Returning true leaves releasing the SurfaceTexture to TextureView rather than to
        // this side.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

}
