// Stand-in for the DJI SDK's camera StorageState (SD card): plain snapshot, not DJI's code.
package dji.common.camera;

/**
 * Holds SD-card values given at construction; isFull, isFormatted and isVerified derive from them,
 * and the other flags are constant here, whereas the DJI SDK fills each from the camera.
 */
public class StorageState {
    private final boolean inserted, error;
    private final int totalSpaceInMB, remainingSpaceInMB;
    private final long availableCaptureCount;

    public StorageState(boolean inserted, boolean error, int totalSpaceInMB, int remainingSpaceInMB,
                        long availableCaptureCount) {
        this.inserted = inserted;
        this.error = error;
        this.totalSpaceInMB = totalSpaceInMB;
        this.remainingSpaceInMB = remainingSpaceInMB;
        this.availableCaptureCount = availableCaptureCount;
    }

    public boolean isInserted() { return inserted; }

    public boolean hasError() { return error; }

    public int getTotalSpaceInMB() { return totalSpaceInMB; }

    public int getRemainingSpaceInMB() { return remainingSpaceInMB; }

    public long getAvailableCaptureCount() { return availableCaptureCount; }

    public int getAvailableRecordingTimeInSeconds() { return 0; }

    public boolean isFull() { return inserted && availableCaptureCount == 0; }

    public boolean isFormatted() { return inserted; }

    public boolean isFormatting() { return false; }

    public boolean isInitializing() { return false; }

    public boolean isInvalidFormat() { return false; }

    public boolean isReadOnly() { return false; }

    public boolean isVerified() { return inserted; }

    public interface Callback {
        void onUpdate(StorageState state);
    }
}
