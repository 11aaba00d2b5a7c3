// Stand-in for the DJI SDK's Gimbal: plain, lets the app run without an aircraft; not DJI's code. It
// keeps its attitude, resets and rotates (pitch stops at -90 and +30 degrees) at once, and reports
// its state to the callback the app sets.
package dji.sdk.gimbal;

import dji.common.error.DJIError;
import dji.common.gimbal.Attitude;
import dji.common.gimbal.GimbalState;
import dji.common.gimbal.Rotation;
import dji.common.gimbal.RotationMode;
import dji.common.util.CommonCallbacks;
import dji.sdk.base.BaseComponent;
import dji.sdk.base.BaseProduct;

public class Gimbal extends BaseComponent {
    private static final float MIN_PITCH = -90f;
    private static final float MAX_PITCH = 30f;

    private float pitch;
    private boolean attitudeReset;
    private GimbalState.Callback stateCallback;

    /** Stand-in only: made by the stand-in product. */
    public Gimbal() {
    }

    public void setStateCallback(GimbalState.Callback callback) {
        stateCallback = callback;
    }

    public void reset(CommonCallbacks.CompletionCallback callback) {
        pitch = 0f;
        attitudeReset = true;
        callback.onResult(null);
    }

    public void rotate(Rotation rotation, CommonCallbacks.CompletionCallback callback) {
        if (rotation.getPitch() != Rotation.NO_ROTATION) {
            float target = rotation.getMode() == RotationMode.ABSOLUTE_ANGLE ? rotation.getPitch()
                    : pitch + rotation.getPitch();
            if (target < MIN_PITCH || target > MAX_PITCH) {
                callback.onResult(DJIError.COMMON_PARAM_ILLEGAL);
                return;
            }
            pitch = target;
            attitudeReset = false;
        }
        callback.onResult(null);
    }

    @Override
    protected void onTick(BaseProduct product) {
        if (stateCallback != null) {
            stateCallback.onUpdate(new GimbalState(new Attitude(pitch, 0f, 0f), attitudeReset, MIN_PITCH, MAX_PITCH));
        }
    }
}
