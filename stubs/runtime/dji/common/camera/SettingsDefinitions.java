// Stand-in for the DJI SDK's camera SettingsDefinitions: plain, not DJI's code. Only the settings
// the app makes.
package dji.common.camera;

public class SettingsDefinitions {
    public enum CameraMode { SHOOT_PHOTO, RECORD_VIDEO, PLAYBACK, UNKNOWN }

    public enum PhotoFileFormat { RAW, JPEG, RAW_AND_JPEG, UNKNOWN }

    public enum PhotoAspectRatio { RATIO_4_3, RATIO_16_9, RATIO_3_2, UNKNOWN }

    public enum ShootPhotoMode { SINGLE, BURST, INTERVAL }

    public static class PhotoTimeIntervalSettings {
        private final int captureCount;
        private final int timeIntervalInSeconds;

        /** A capture count of 255 means shoot until stopped. */
        public PhotoTimeIntervalSettings(int captureCount, int timeIntervalInSeconds) {
            this.captureCount = captureCount;
            this.timeIntervalInSeconds = timeIntervalInSeconds;
        }

        public int getCaptureCount() { return captureCount; }

        public int getTimeIntervalInSeconds() { return timeIntervalInSeconds; }
    }
}
