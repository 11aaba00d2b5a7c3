/*
 * Receives download callbacks: start, rate and progress counts, then typed data or a DJIError.
 */
package dji.sdk.camera;

import dji.common.error.DJIError;

public interface DownloadListener<E> {
    void onStart();

    void onRateUpdate(long total, long current, long persize);

    void onProgress(long total, long current);

    void onSuccess(E data);

    void onFailure(DJIError error);
}
