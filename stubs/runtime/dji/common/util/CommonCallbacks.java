// Stand-in for the DJI SDK's CommonCallbacks: plain, not DJI's code. The callback shapes the app
// implements (CompletionCallback is generic, as in SDK 4.16.4).
package dji.common.util;

import dji.common.error.DJIError;

public class CommonCallbacks {
    public interface CompletionCallback<T extends DJIError> {
        /** A null error means success. */
        void onResult(T error);
    }

    public interface CompletionCallbackWith<T> {
        void onSuccess(T value);

        void onFailure(DJIError error);
    }
}
