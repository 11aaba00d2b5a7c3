package com.valvalia.dronecapture.library.dji;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.Log;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dji.sdk.codec.DJICodecManager;

import java.lang.ref.WeakReference;

/**
 * Wrapper class for a TextureView that contains the video from the DJI drone video live view.
 * The main task this class accomplishes is handling the initialization of the DJICodecManager
 * and including error handling.
 */
public class DJIVideoPreviewViewWrapper implements TextureView.SurfaceTextureListener {
    private static final String TAG = DJIVideoPreviewViewWrapper.class.getName();

    @NonNull
    private WeakReference<Context> mContextWeak;
    @Nullable
    private DJICodecManager mCodecManager;

    /**
     * Handler() binds to the constructing thread's Looper, so the constructor must run on a Looper
     * thread, and all retries run back on that thread.
     */
    private Handler mInitHandler = new Handler();

    public DJIVideoPreviewViewWrapper(@NonNull Context context, @NonNull TextureView videoPreviewView) {
        // Held weakly so the wrapper does not keep the context alive; once it is collected,
        // initCodecManager only logs and skips.
        mContextWeak = new WeakReference<>(context);
        videoPreviewView.setSurfaceTextureListener(this);

        // With 3 retries the surface is checked at most four times: at 3, 6, 9 and 12 seconds
        // after construction.
        delayedCheckSurfaceTexture(videoPreviewView, 3);
    }

    // Retries initializing the codec manager until the surface texture becomes available
    private void delayedCheckSurfaceTexture(@NonNull TextureView videoPreviewView, int remainingTimes) {
        mInitHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped when onSurfaceTextureAvailable already created the manager, so it is
                // never built twice.
                if (mCodecManager == null) {
                    if (videoPreviewView.isAvailable()) {
                        initCodecManager(videoPreviewView.getSurfaceTexture(), videoPreviewView.getWidth(), videoPreviewView.getHeight());
                    } else if (remainingTimes > 0) {
                        delayedCheckSurfaceTexture(videoPreviewView, remainingTimes - 1);
                    }
                }
            }
        }, 3000); // Wait 3 seconds
    }

    // Create DJICodecManager using the texture view to output the video stream
    private void initCodecManager(SurfaceTexture surfaceTexture, int width, int height) {
        Context context;
        if ((context = mContextWeak.get()) != null) {
            try {
                // Assigned only on success; any failure leaves it null so a later retry or surface
                // callback can try again.
                mCodecManager = new DJICodecManager(context, surfaceTexture, width, height);
                Log.i(TAG, "DJICodecManager initialized");
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            } catch (Error | Exception e) {
                Log.e(TAG, e.getMessage(), e);
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "context == null");
        }
    }

    // Destroy the DJICodecManager
    private void removeCodecManager() {
        if (mCodecManager != null) {
            mCodecManager.cleanSurface();
            mCodecManager = null;
        }
    }

    // Pass the received video data from the drone to the DJICodecManager
    void onCameraReceivedVideoData(byte[] videoBuffer, int dataSize) {
        // Frames that arrive before the manager exists or after the surface is destroyed are
        // dropped, logging an error per frame.
        if (mCodecManager != null) {
            mCodecManager.sendDataToDecoder(videoBuffer, dataSize);
        } else {
            Log.e(TAG, "codec manager is null");
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (mCodecManager == null) {
            initCodecManager(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // The manager is rebuilt for the new size; if creation fails it stays null until the next
        // size change.
        removeCodecManager();
        initCodecManager(surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        removeCodecManager();
        // Returning true leaves releasing the SurfaceTexture to the TextureView.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
