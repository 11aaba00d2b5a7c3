// Stand-in for the DJI SDK's camera SystemState: plain snapshot, not DJI's code.
package dji.common.camera;

/**
 * Only mode, interval shooting and photo storing are set; the other statuses are fixed at false or
 * 0 here, whereas the DJI SDK's camera reports them.
 */
public class SystemState {
    private final SettingsDefinitions.CameraMode mode;
    private final boolean shootingInterval, storingPhoto;

    public SystemState(SettingsDefinitions.CameraMode mode, boolean shootingInterval, boolean storingPhoto) {
        this.mode = mode;
        this.shootingInterval = shootingInterval;
        this.storingPhoto = storingPhoto;
    }

    public SettingsDefinitions.CameraMode getMode() { return mode; }

    public boolean isShootingIntervalPhoto() { return shootingInterval; }

    public boolean isStoringPhoto() { return storingPhoto; }

    public boolean isShootingSinglePhoto() { return false; }

    public boolean isShootingSinglePhotoInRAWFormat() { return false; }

    public boolean isShootingBurstPhoto() { return false; }

    public boolean isRecording() { return false; }

    public int getCurrentVideoRecordingTimeInSeconds() { return 0; }

    public boolean isOverheating() { return false; }

    public boolean hasError() { return false; }

    public interface Callback {
        void onUpdate(SystemState state);
    }
}
