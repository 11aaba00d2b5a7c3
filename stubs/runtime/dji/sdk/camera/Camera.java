// Stand-in for the DJI SDK's Camera: plain, lets the app run without an aircraft; not DJI's code. It
// keeps its settings, shoots single or interval photos onto a 16 GB SD card (8 MB a photo), sends
// a video frame per product tick to the video feed, and reports its state to the callbacks the app
// sets. Settings cannot change while it shoots.
package dji.sdk.camera;

import android.os.SystemClock;

import dji.common.camera.SettingsDefinitions.CameraMode;
import dji.common.camera.SettingsDefinitions.PhotoAspectRatio;
import dji.common.camera.SettingsDefinitions.PhotoFileFormat;
import dji.common.camera.SettingsDefinitions.PhotoTimeIntervalSettings;
import dji.common.camera.SettingsDefinitions.ShootPhotoMode;
import dji.common.camera.StorageState;
import dji.common.camera.SystemState;
import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;
import dji.sdk.base.BaseComponent;
import dji.sdk.base.BaseProduct;

import java.nio.ByteBuffer;

public class Camera extends BaseComponent {
    public static final String DisplayNamePhantom3StandardCamera = "Phantom 3 Standard camera";
    public static final String DisplayNamePhantom3AdvancedCamera = "Phantom 3 Advanced camera";
    public static final String DisplayNamePhantom3ProfessionalCamera = "Phantom 3 Professional camera";
    public static final String DisplayNamePhantom34KCamera = "Phantom 3 4K camera";
    public static final String DisplayNamePhantom4Camera = "Phantom 4 camera";
    public static final String DisplaynamePhantom4ProCamera = "Phantom 4 Pro camera";
    public static final String DisplaynamePhantom4AdvancedCamera = "Phantom 4 Advanced camera";
    public static final String DisplaynamePhantom4PV2Camera = "Phantom 4 Pro V2 camera";
    public static final String DisplaynamePhantom4RTKCamera = "Phantom 4 RTK camera";
    public static final String DisplayNameX3 = "Zenmuse X3";
    public static final String DisplayNameX5 = "Zenmuse X5";
    public static final String DisplayNameX5R = "Zenmuse X5R";
    public static final String DisplayNameXT = "Zenmuse XT";
    public static final String DisplayNameZ3 = "Zenmuse Z3";
    public static final String DisplayNameMavicProCamera = "Mavic Pro camera";
    public static final String DisplayNameSparkCamera = "Spark camera";
    public static final String DisplayNameZ30 = "Zenmuse Z30";
    public static final String DisplayNameX5S = "Zenmuse X5S";
    public static final String DisplayNameX4S = "Zenmuse X4S";
    public static final String DisplayNameMavicAirCamera = "Mavic Air camera";
    public static final String DisplayNameMavic2ZoomCamera = "Mavic 2 Zoom camera";
    public static final String DisplayNameMavic2ProCamera = "Mavic 2 Pro camera";

    /**
     * The stub's SD card always holds 16 GB and each photo always takes 8 MB, whereas the SDK
     * reports the card in the aircraft and the photos' real sizes.
     */
    private static final int SD_CARD_MB = 16 * 1024;
    private static final int PHOTO_MB = 8;
    private static final int UNTIL_STOPPED = 255;

    private final String displayName;
    private CameraMode mode = CameraMode.SHOOT_PHOTO;
    private PhotoFileFormat photoFileFormat = PhotoFileFormat.RAW;
    private PhotoAspectRatio photoAspectRatio = PhotoAspectRatio.RATIO_16_9;
    private PhotoTimeIntervalSettings intervalSettings = new PhotoTimeIntervalSettings(UNTIL_STOPPED, 5);
    private ShootPhotoMode shootPhotoMode = ShootPhotoMode.SINGLE;
    private boolean shootingInterval, storingPhoto, sdCardError;
    private int photosTaken, intervalPhotos;
    private long nextPhotoTime, frames;
    private SystemState.Callback systemStateCallback;
    private StorageState.Callback storageStateCallback;

    /** Stand-in only: made by the stand-in product. */
    public Camera(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setSystemStateCallback(SystemState.Callback callback) {
        systemStateCallback = callback;
    }

    public void setStorageStateCallBack(StorageState.Callback callback) {
        storageStateCallback = callback;
    }

    /**
     * The SDK answers its completion callbacks asynchronously; this stub calls the callback before
     * the setter returns.
     */
    public void setMode(CameraMode mode, CommonCallbacks.CompletionCallback callback) {
        DJIError error = settingError(mode != CameraMode.UNKNOWN);
        if (error == null) {
            this.mode = mode;
        }
        callback.onResult(error);
    }

    public void setPhotoFileFormat(PhotoFileFormat format, CommonCallbacks.CompletionCallback callback) {
        DJIError error = settingError(format != PhotoFileFormat.UNKNOWN);
        if (error == null) {
            photoFileFormat = format;
        }
        callback.onResult(error);
    }

    public void setPhotoAspectRatio(PhotoAspectRatio ratio, CommonCallbacks.CompletionCallback callback) {
        DJIError error = settingError(ratio != PhotoAspectRatio.UNKNOWN);
        if (error == null) {
            photoAspectRatio = ratio;
        }
        callback.onResult(error);
    }

    public void getPhotoAspectRatio(CommonCallbacks.CompletionCallbackWith<PhotoAspectRatio> callback) {
        callback.onSuccess(photoAspectRatio);
    }

    public void setPhotoTimeIntervalSettings(PhotoTimeIntervalSettings settings,
                                             CommonCallbacks.CompletionCallback callback) {
        DJIError error = settingError(settings.getTimeIntervalInSeconds() >= 1
                && settings.getCaptureCount() >= 2 && settings.getCaptureCount() <= UNTIL_STOPPED);
        if (error == null) {
            intervalSettings = settings;
        }
        callback.onResult(error);
    }

    public void getPhotoTimeIntervalSettings(CommonCallbacks.CompletionCallbackWith<PhotoTimeIntervalSettings> callback) {
        callback.onSuccess(intervalSettings);
    }

    public void getShootPhotoMode(CommonCallbacks.CompletionCallbackWith<ShootPhotoMode> callback) {
        callback.onSuccess(shootPhotoMode);
    }

    public void setShootPhotoMode(ShootPhotoMode mode, CommonCallbacks.CompletionCallback callback) {
        DJIError error = settingError(true);
        if (error == null) {
            shootPhotoMode = mode;
        }
        callback.onResult(error);
    }

    public void startShootPhoto(CommonCallbacks.CompletionCallback callback) {
        DJIError error = mode != CameraMode.SHOOT_PHOTO || sdCardError || availableCaptureCount() == 0
                ? DJIError.COMMON_EXECUTION_FAILED : shootingInterval ? DJIError.COMMAND_REPEAT : null;
        if (error == null && shootPhotoMode == ShootPhotoMode.INTERVAL) {
            shootingInterval = true;
            intervalPhotos = 0;
            nextPhotoTime = SystemClock.uptimeMillis();
        } else if (error == null) {
            takePhoto();
        }
        callback.onResult(error);
    }

    public void stopShootPhoto(CommonCallbacks.CompletionCallback callback) {
        DJIError error = shootingInterval ? null : DJIError.COMMON_EXECUTION_FAILED;
        shootingInterval = false;
        callback.onResult(error);
    }

    /** Stand-in only: the test's own call, for an SD card that reports an error. */
    public void setSDCardError(boolean sdCardError) {
        this.sdCardError = sdCardError;
    }

    private DJIError settingError(boolean valid) {
        return shootingInterval ? DJIError.COMMON_SYSTEM_BUSY : valid ? null : DJIError.COMMON_PARAM_INVALID;
    }

    private long availableCaptureCount() {
        return sdCardError ? 0 : (SD_CARD_MB - photosTaken * PHOTO_MB) / PHOTO_MB;
    }

    private void takePhoto() {
        photosTaken++;
        storingPhoto = true;
    }

    @Override
    protected void onTick(BaseProduct product) {
        storingPhoto = false;
        if (shootingInterval && SystemClock.uptimeMillis() >= nextPhotoTime) {
            if (sdCardError || availableCaptureCount() == 0) {
                shootingInterval = false;
            } else {
                takePhoto();
                intervalPhotos++;
                nextPhotoTime += intervalSettings.getTimeIntervalInSeconds() * 1000L;
                shootingInterval = intervalSettings.getCaptureCount() == UNTIL_STOPPED
                        || intervalPhotos < intervalSettings.getCaptureCount();
            }
        }
        if (systemStateCallback != null) {
            systemStateCallback.onUpdate(new SystemState(mode, shootingInterval, storingPhoto));
        }
        if (storageStateCallback != null) {
            storageStateCallback.onUpdate(new StorageState(true, sdCardError, SD_CARD_MB,
                    SD_CARD_MB - photosTaken * PHOTO_MB, availableCaptureCount()));
        }
        // Each tick sends an eight-byte frame counter rather than the encoded video the SDK's feed
        // carries, and listeners get it on the main looper during the tick.
        VideoFeeder.getInstance().deliver(ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(frames++).array());
    }
}
