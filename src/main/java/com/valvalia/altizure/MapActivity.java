/*
 * Runs a drone survey screen. It hosts a map that can be swapped between Google and AutoNavi, lets
 * the user draw and lock a mission region split into five paths, and starts that mission on a
 * drone controller. Drone data flows one way: a repeating poll refreshes the shared DroneStatus, a
 * UI runnable repaints the status bar and advances waypoint progress from it, and drone events
 * arrive as messages on mDroneCallbackHandler. Every change to mMission ends in onMissionUpdated,
 * which brings the buttons, picker, map and texts back in line with it. Setup runs as a chain:
 * runtime permissions, then SDK initialisation after a delay, then creation of the controller.
 */
package com.valvalia.altizure;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.RotateDrawable;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.percent.PercentFrameLayout;
import android.support.percent.PercentLayoutHelper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.valvalia.altizure.dbflow.DBManager;
import com.valvalia.altizure.dbflow.MissionModel;
import com.valvalia.altizure.dji.DJIAccountDialogFragment;
import com.valvalia.altizure.dji.DJIDroneController;
import com.valvalia.altizure.dji.DJIDroneStatus;
import com.valvalia.altizure.dji.DJISDKManagerWrapper;
import com.valvalia.altizure.dji.DJIVideoPreviewViewWrapper;
import com.valvalia.altizure.drone.DroneController;
import com.valvalia.altizure.drone.DroneModel;
import com.valvalia.altizure.drone.DroneStatus;
import com.valvalia.altizure.maputility.MapModel;
import com.valvalia.altizure.maputility.MapStatus;
import com.valvalia.altizure.maputility.amap.AMapModel;
import com.valvalia.altizure.maputility.googlemap.GoogleMapModel;
import com.valvalia.altizure.maputility.region.CircularTouchProcessor;
import com.valvalia.altizure.maputility.region.RectTouchProcessor;
import com.valvalia.altizure.mission.BuiltinCameraModel;
import com.valvalia.altizure.mission.IllegalModificationException;
import com.valvalia.altizure.mission.InvalidMissionPropertyException;
import com.valvalia.altizure.mission.Mission;
import com.valvalia.altizure.setting.GeneralSetting;
import com.valvalia.altizure.util.DroneEventDeliverer;
import com.valvalia.altizure.util.EventCode;
import com.valvalia.altizure.util.PrefUtil;
import com.valvalia.altizure.util.io.FileWriterUtil;
import com.valvalia.maputility.coordinate.Distance;
import com.valvalia.maputility.coordinate.GeoCoordinate2D;
import com.valvalia.maputility.geometry.CircularRegionData;
import com.valvalia.maputility.geometry.RectangularRegionData;
import com.valvalia.maputility.geometry.RegionData;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.tbruyelle.rxpermissions2.RxPermissions;

import dji.sdk.sdkmanager.DJIAoaControllerActivity;

import io.reactivex.functions.Consumer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.valvalia.altizure.util.log.LogUtil.LOGD;

public class MapActivity extends AppCompatActivity {
    private static final String TAG = MapActivity.class.getName();
    /**
     * Broadcast action used both for the PendingIntent handed to UsbManager.requestPermission and
     * for the receiver's filter, so the system's answer to the request comes back to mUsbReceiver.
     * Prefixing it with the class name keeps it apart from other apps' actions.
     */
    private static final String ACTION_USB_PERMISSION = MapActivity.class.getName() + ".USB_PERMISSION";

    @Bind(R.id.map_toolbar) Toolbar mToolbar;
    @Bind(R.id.map_toolbar_instruction_text) TextView mToolbarInstructions;
    @Bind(R.id.drone_battery_digit) TextView mBatteryTextView;
    @Bind(R.id.drone_satellite_count) TextView mSatelliteCountTextView;
    @Bind(R.id.drone_altitude) TextView mAltitudeTextView;
    @Bind(R.id.drone_speed) TextView mSpeedTextView;
    @Bind(R.id.drone_estimate_time) TextView mEstimateTimeTextView;
    @Bind(R.id.drone_region) TextView mRegionTextView;
    @Bind(R.id.drone_connect_state) ImageButton mConnectStateImageButton;
    @Bind(R.id.drone_capture_state) ImageButton mCaptureStateImageButton;

    @Bind(R.id.map_mission_start) ImageButton mButtonStart;
    @Bind(R.id.map_mission_stop) ImageButton mButtonStop;
    @Bind(R.id.action_confirm_path) ImageButton mButtonConfirmPath;
    /**
     * Five progress donuts, indexed 0..4 in the same order as the mission's paths.
     * updateProgressView and updatePathSelectorBackground index this list directly by path id, so
     * it must keep exactly five entries in that order.
     */
    @Bind({R.id.map_path_list_item1, R.id.map_path_list_item2, R.id.map_path_list_item3,
            R.id.map_path_list_item4, R.id.map_path_list_item5})
    List<DonutProgress> mPathButtons;
    /**
     * Shows and edits the completion of the selected path on a 0..100 scale. Only user drags are
     * written back to the mission, as progress / 100.0.
     */
    @Bind(R.id.map_path_progress_seek_bar) SeekBar mPathProgressBar;

    @Bind(R.id.map_instruction_container) LinearLayout mInstructionContainer;
    @Bind(R.id.map_path_list) LinearLayout mPathList;
    @Bind(R.id.map_mission_control_flipper) ViewFlipper mMissionControlFlipper;
    /**
     * Picker indices map to altitudes through convertPickerValueToAltitude. The picker is disabled
     * whenever a ready mission is locked.
     */
    @Bind(R.id.map_altitude_picker) NumberPicker mAltitudePicker;
    @Bind(R.id.drone_video_preview_show) ImageButton mShowVideoPreviewButton;
    @Bind(R.id.drone_video_preview) TextureView mDroneVideoPreviewTextureView;

    private static final int REQUEST_CODE_PERMISSION_USB = 0;
    /**
     * Request code for the single batch of runtime permissions. onRequestPermissionsResult matches
     * on it to resume SDK setup.
     */
    private static final int REQUEST_CODE_PERMISSION_DJI_ALL = 1;
    /**
     * Subfolder under getExternalFilesDir(null) where the status poll writes one CSV flight log
     * per logging session.
     */
    private static final String DIR_FLIGHT_RECORD = "/flight_record";

    /**
     * Holds the dialog shown for the last finished task, so that a repeated TASK_FINISHED event
     * arriving while that dialog is still showing does not stack a second one.
     */
    private AlertDialog mPromptNextFlightDialog = null;
    /**
     * True between onStart and onStop. While it is true, the status poll keeps rescheduling itself
     * even when no drone is connected.
     */
    private boolean mActivityStarted = false;
    private boolean mStartWithUSBAttached = false;

    /**
     * Whether the route the drone has flown is drawn. It is toggled from the menu; when it is
     * false, the UI repaint only moves the drone marker.
     */
    private boolean mShowFlightRoute = true;

    /**
     * Logging works as a two-step switch. The Enabled flag says logging is allowed. The poll sets
     * the Started flag the first time it sees a connected drone, and only then does it open a CSV
     * file. If the file cannot be opened, both flags are cleared, so logging stays off for the
     * rest of the activity.
     */
    private boolean mDroneStatusLoggingEnabled = true;
    private boolean mDroneStatusLoggingStarted = false;

    /**
     * Null until resetRegion creates a mission or loadMissionIfExist loads one. Nearly every
     * handler checks it for null before use, and several code paths replace it outright.
     */
    @Nullable Mission mMission;
    /**
     * The active map fragment. It is replaced as a whole when the map provider changes. It is null
     * until setupMapIfNeeded commits a fragment; when Google services are unavailable, that
     * happens only after the error dialog is cancelled.
     */
    @Nullable private MapModel mMapModel;


    /**
     * Handed to the DJI controller when the controller is created, which is why it must be a
     * DJIDroneStatus for the cast in onDJISDKInitialized. The activity itself only calls getters
     * on it.
     */
    @NonNull private DroneStatus mDroneStatus = new DJIDroneStatus();
    /**
     * Created once, after the SDK reports that it is initialised, and set back to null when SDK
     * initialisation fails. Every use in this class is guarded by a null check.
     */
    @Nullable private DroneController mDroneController = null;

    /**
     * CSV writer for the current logging session. The status poll creates it lazily on the first
     * logged poll and sets it to null when opening the file fails.
     */
    @Nullable private FileWriterUtil mFileWriter = null;

    /**
     * Camera state of the map, kept across sessions. It is loaded in onCreate, saved in onStop and
     * before switching to AutoNavi, and handed to each new map fragment.
     */
    @NonNull private MapStatus mMapStatus = new MapStatus();
    /**
     * Gesture handlers that are reused across touch events, one per region shape.
     * processTouchEvent picks one by the runtime type of the mission's region.
     */
    @NonNull private RectTouchProcessor mRectTouchProcessor = new RectTouchProcessor();
    @NonNull private CircularTouchProcessor mCircularTouchProcessor = new CircularTouchProcessor();

    /**
     * Battery percentage recorded when a mission starts. TASK_FINISHED subtracts the current level
     * from it to report the power used; for example, 85 at the start and 52 now reports 33.
     */
    private int mPowerBeforeStart = 100;

    /**
     * mDelayHandler runs on the main looper and is cleared in onStop, so anything posted to it
     * (the USB prompt, SDK initialisation, the saving of the Google choice) is cancelled when the
     * activity stops. mDroneStatusUpdateHandler uses the looper of the thread that constructs the
     * activity; only onStart, onDestroy, the exit dialog and the poll itself clear it.
     */
    private Handler mDelayHandler = new Handler(Looper.getMainLooper());
    private Handler mDroneStatusUpdateHandler = new Handler();
    /**
     * The delayed save of the Google map choice, posted to mDelayHandler. Choosing AutoNavi removes
     * it, so it cannot overwrite that choice.
     */
    private Runnable mSaveGoogleChoiceRunnable = new Runnable() {
        @Override
        public void run() {
            PrefUtil.getInstance(MapActivity.this).saveIsUsingAMap(false);
        }
    };
    /**
     * Polls the drone and repaints the status bar on the main thread. It reschedules itself every
     * mRefreshInterval while the drone is connected or the activity is started. It stops when
     * neither holds, so after onStop it keeps running for as long as a drone stays connected. It is
     * always removed in onDestroy.
     */
    private Runnable mDroneStatusUpdateRunnable = new Runnable() {
        // Starts at 1000 ms and drops to 200 ms the first time a connected drone is seen. Nothing
        // resets it, so later polls while disconnected also run every 200 ms.
        private long mRefreshInterval = 1000;

        @Override
        public void run() {
            // Runs before the repaint and the log write, so both see whatever this inspection
            // refreshed in mDroneStatus.
            if (mDroneController != null) {
                mDroneController.inspect();
            }
            // When the poll is already on the UI thread, runOnUiThread runs the repaint
            // immediately; otherwise it queues the repaint on the main thread.
            runOnUiThread(mUIUpdateRunnable);
            if (mDroneStatusLoggingStarted) {
                // The file is opened once per session. Its name is flight_record_v01_ followed by
                // the 14-digit yyyyMMddHHmmss local timestamp; the %02d pads the version to two
                // digits.
                if (mFileWriter == null) {
                    try {
                        Date date = new Date();
                        SimpleDateFormat dateFormat =
                                new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                        String formattedDate = dateFormat.format(date);

                        final int version = 1;
                        File dir = new File(getExternalFilesDir(null), DIR_FLIGHT_RECORD);

                        // mkdir returns false when the folder already exists, so the isDirectory
                        // check accepts that case. Only a folder that is missing and could not be
                        // created raises the IOException.
                        if (!dir.mkdir() && !dir.isDirectory()) {
                            throw new IOException(dir.getAbsolutePath());
                        }

                        File droneStatusFile = new File(
                                dir, String.format(Locale.US,"flight_record_v%02d_%s.csv",
                                version, formattedDate));
                        mFileWriter = new FileWriterUtil(droneStatusFile);
                        // The header row is written first, so every file starts with its column
                        // line before any status row.
                        mFileWriter.write(mDroneStatus.getStatusLogHeader()).flush();
                    } catch (IOException | NullPointerException | IllegalArgumentException e) {
                        // Clearing both flags, not just the writer, stops every later poll from
                        // trying to create the file again.
                        mFileWriter = null;
                        mDroneStatusLoggingEnabled = false;
                        mDroneStatusLoggingStarted = false;
                        e.printStackTrace();
                    }
                }

                if (mFileWriter != null) {
                    // One row per poll, flushed immediately, so the file on disk is up to date
                    // after every poll.
                    mFileWriter.write(mDroneStatus.getStatusLog()).flush();
                }
            }
            if (mDroneController != null && mDroneController.isConnected()) {
                mRefreshInterval = 200;
                if (mDroneStatusLoggingEnabled) {
                    mDroneStatusLoggingStarted = true;
                }
                mDroneStatusUpdateHandler.postDelayed(this, mRefreshInterval);
            } else if (mActivityStarted) {
                mDroneStatusUpdateHandler.postDelayed(this, mRefreshInterval);
            } else {
                // Clearing with null also drops any other poll still queued on this handler, so
                // the chain fully stops.
                mDroneStatusUpdateHandler.removeCallbacksAndMessages(null);
            }
        }
    };

    /**
     * Repaints the status bar from mDroneStatus and advances the finished-waypoint count of the
     * started path. The status poll posts it, so it runs at the poll rate.
     */
    private Runnable mUIUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Image level 1 selects the connected or capturing state of each icon, and level 0
            // selects the idle state.
            mConnectStateImageButton.setImageLevel(
                    mDroneController != null && mDroneController.isConnected() ? 1 : 0);
            mCaptureStateImageButton
                    .setImageLevel(mDroneStatus.getIsCaptureStarted() ? 1 : 0);

            mSatelliteCountTextView
                    .setText(Integer.toString(mDroneStatus.getSatelliteCount()));
            mAltitudeTextView.setText(
                    getString(R.string.map_drone_status_altitude,
                            mDroneStatus.getDroneAltitude()));
            mSpeedTextView.setText(
                    getString(R.string.map_drone_status_speed,
                            mDroneStatus.getDroneSpeed()));
            // A power reading of 0 or below leaves the previous battery text in place instead of
            // showing 0. The voltage is appended only when it is positive as well.
            if (mDroneStatus.getPowerRemaining() > 0) {
                String batteryStatus = getString(R.string.map_drone_status_power,
                        mDroneStatus.getPowerRemaining());
                if (mDroneStatus.getBatteryVoltage() > 0) {
                    batteryStatus = batteryStatus + " " +
                            getString(R.string.map_drone_status_voltage,
                                    mDroneStatus.getBatteryVoltage());
                }
                mBatteryTextView.setText(batteryStatus);
            }

            LatLng current = mDroneStatus.getDroneLocationCurrent();
            // Positions within 10 of (0, 0), as measured by Distance.between, are treated as
            // having no fix and are skipped, so the marker does not jump to the zero point.
            if (current != null &&
                    Distance.between(current.latitude, current.longitude, 0, 0) > 10.0) {
                if (mMapModel != null) {
                    float yaw = (float) mDroneStatus.getDroneYaw();
                    // Yaw arrives signed. Values that are not positive are shifted by 360 to fit
                    // the 0..360 range; for example, -90 becomes 270, and 0 becomes 360.
                    mMapModel.setDroneLocation(current.latitude, current.longitude, (yaw > 0 ? yaw : 360 + yaw));
                    if (mShowFlightRoute) {
                        mMapModel.drawDronePath(current);
                    }
                }
            }

            mButtonStart.setImageLevel(0);

            if (mMission != null) {
                // Only a started path with an index in 0..4 is tracked. The new count is the first
                // waypoint id plus the current waypoint id plus 1; for example, 8 + 3 + 1 = 12. It
                // is accepted only if it rises by 1 to 4 over the stored count, so a value that
                // falls back or jumps by 5 or more is ignored.
                int currentPathIndex = mMission.getStartedPathId();
                if (currentPathIndex >= 0 && currentPathIndex < 5) {
                    int oldNum = mMission.getNumOfFinishedWayPoints().get(currentPathIndex);
                    int newNum = mDroneStatus.getFirstWpId() + mDroneStatus.getCurrentWpId() + 1;

                    if (newNum > oldNum && newNum < oldNum + 5) {
                        mMission.setNumOfFinishedWayPointsAt(currentPathIndex, newNum);
                        // onMissionUpdated runs only if the value read back from the mission after
                        // the set actually differs from oldNum.
                        if (mMission.getNumOfFinishedWayPoints().get(currentPathIndex) != oldNum) {
                            onMissionUpdated();
                        }
                    }
                }
            }
        }
    };

    private UsbManager mUsbManager;
    private PendingIntent mUsbPermissionIntent;
    /**
     * Receives the answer to requestUsbPermission. On a grant it reruns the drone setup chain; on
     * a denial it only logs. It is registered in onStart and unregistered in onStop, so answers
     * that arrive while the activity is stopped are not received.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        LOGD(TAG, "permission granted for accessory " + accessory);
                        Toast.makeText(MapActivity.this,
                                "Permission granted for USB accessory", Toast.LENGTH_SHORT).show();
                        setupDroneControllerIfNeeded();
                    } else {
                        LOGD(TAG, "permission denied for accessory " + accessory);
                    }
                }
            }
        }
    };

    /**
     * Turns drone events into UI actions. Each message carries an EventCode id in what and, for
     * the message and error events, a String in obj. Unknown ids return false, so the message
     * counts as unhandled. The Handler(Callback) constructor binds it to the looper of the thread
     * that constructs the activity.
     */
    private Handler mDroneCallbackHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            EventCode eventCode = EventCode.getEventCode(msg.what);
            if (eventCode == null) {
                return false;
            } else {
                switch (eventCode) {
                    case PERMISSION_UNSUCCESSFUL:
                        showPermissionUnsuccessful();
                        break;
                    case SHOW_MESSAGE:
                        showMessageToUser((String) msg.obj);
                        break;
                    case SHOW_ERROR:
                        showErrorToUser((String) msg.obj);
                        break;
                    // A low battery only asks. The user chooses whether to stop capture and fly
                    // home, and saveTask runs only on that choice; the negative button just closes
                    // the dialog.
                    case BATTERY_LOW: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this)
                                .setMessage(getString(R.string.map_alert_message_battery_low,
                                        mDroneStatus.getPowerRemaining()))
                                .setTitle(R.string.map_alert_title_battery_low)
                                .setPositiveButton(R.string.map_alert_positive_battery_low,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (mDroneController != null) {
                                                    mDroneController.stopCapture();
                                                    mDroneController.stopAndGoHome();
                                                }
                                                saveTask();
                                            }
                                        })
                                .setNegativeButton(R.string.map_alert_negative_battery_low,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                        builder.create().show();
                        break;
                    }
                    // A very low battery acts at once without asking: it stops capture, sends the
                    // drone home and saves the mission.
                    case BATTERY_VERY_LOW: {
                        if (mDroneController != null) {
                            mDroneController.stopCapture();
                            mDroneController.stopAndGoHome();
                        }
                        saveTask();
                        break;
                    }
                    case DEBUG_ERROR_MESSAGE:
                        Toast.makeText(MapActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    // Always ends by showing one dialog, built in stages. By default it offers
                    // only Return Home and a dismiss button. The offer to fly the next path is
                    // added only when the finished path is not the last, the battery is above 30
                    // and the path is more than 90 percent done. A failure along the way is shown
                    // as a toast, and the finally block still shows the dialog as built so far.
                    case TASK_FINISHED: {
                        showMessageToUser(getString(R.string.task_finished));
                        if (mPromptNextFlightDialog != null && mPromptNextFlightDialog.isShowing()) {
                            return true;
                        }

                        AlertDialog.Builder promptNextFlightDialogBuilder =
                                new AlertDialog.Builder(MapActivity.this);

                        // default alert properties
                        promptNextFlightDialogBuilder
                                .setNeutralButton(R.string.map_alert_neutral_prompt_next_path, null);
                        promptNextFlightDialogBuilder
                                .setTitle(R.string.map_alert_title_prompt_return_home);
                        promptNextFlightDialogBuilder
                                .setNegativeButton(R.string.map_alert_negative_prompt_next_path,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (mDroneController != null) {
                                                    mDroneController.stopAndGoHome();
                                                }
                                            }
                                        });

                        try {
                            if (mMission == null) {
                                throw new RuntimeException("TASK_FINISHED: current mission is null");
                            }
                            int currentPathIndex = mMission.getStartedPathId();
                            if (currentPathIndex < 0 || currentPathIndex > 4) {
                                throw new RuntimeException();
                            }
                            // A path with two or fewer unfinished points left is marked complete,
                            // so the 90 percent check below passes for it.
                            if (mMission.getUnfinishedPath(currentPathIndex).size() <= 2) {
                                mMission.setPathPercentageAt(currentPathIndex, 1.0);
                            }
                            saveTask();

                            // For example, path index 2 finished with 45 percent battery left and
                            // 95 percent done selects index 3, shown to the user as path 4, and
                            // offers to start it. Index 4 is excluded, so the % 5 never wraps
                            // here.
                            if (currentPathIndex != 4
                                    && mDroneStatus.getPowerRemaining() > 30
                                    && mMission.getPathPercentages().get(currentPathIndex) > 0.9) {
                                int nextPathId = (currentPathIndex + 1) % 5;
                                // The selection changes before the user answers, so the positive
                                // button's startMission flies the new path. Declining still leaves
                                // it selected.
                                MapActivity.this.changePath(nextPathId);
                                int powerConsumed = mPowerBeforeStart - mDroneStatus.getPowerRemaining();

                                promptNextFlightDialogBuilder.setMessage(
                                        getString(R.string.map_alert_message_prompt_next_path,
                                                powerConsumed));
                                promptNextFlightDialogBuilder
                                        .setTitle(R.string.map_alert_title_prompt_next_path);
                                promptNextFlightDialogBuilder
                                        .setPositiveButton(getString(
                                                R.string.map_alert_positive_prompt_next_path,
                                                nextPathId + 1),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        startMission();
                                                    }
                                                });
                            }
                        } catch (Exception | Error e) {
                            Toast.makeText(MapActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        } finally {
                            // Assigned in finally so that the duplicate check at the top of this
                            // case sees this dialog even after an exception.
                            mPromptNextFlightDialog = promptNextFlightDialogBuilder.create();
                            mPromptNextFlightDialog.show();
                        }
                        break;
                    }
                    case CAPTURE_STARTED:
                        showMessageToUser("Capture Started");
                        break;
                    case CAPTURE_STOPPED:
                        showMessageToUser("Capture Stopped");
                        break;
                    case GO_HOME_STARTED:
                        // Saves first. If the drone is still capturing, it then asks whether to
                        // stop capture; the negative button leaves capture running.
                        saveTask();
                        if (mDroneStatus.getIsCaptureStarted() && mDroneController != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this)
                                    .setMessage(R.string.map_alert_message_go_home_started)
                                    .setTitle(R.string.map_alert_title_go_home_started)
                                    .setPositiveButton(R.string.map_alert_positive_go_home_started,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    mDroneController.stopCapture();
                                                }
                                            }).setNegativeButton(R.string.map_alert_negative_go_home_started,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                            builder.create().show();
                        }
                        break;
                    case NO_GO_HOME_POINT:
                        Toast.makeText(MapActivity.this, R.string.no_home_point, Toast.LENGTH_LONG).show();
                        break;
                    // Stores the drone's camera in preferences for future missions and pushes it
                    // into the current mission. Editing is unlocked only for the set and then
                    // restored, so a locked mission stays locked while its camera changes. A
                    // rejected set is only logged, and onMissionUpdated still runs.
                    case CAMERA_UPDATED: {
                        BuiltinCameraModel cameraModel = mDroneStatus.getCameraModel();
                        if (cameraModel != null) {
                            PrefUtil.getInstance(MapActivity.this).saveCameraModel(cameraModel);
                            if (mMission != null && cameraModel != mMission.getCameraModel()) {
                                boolean editingEnabled = mMission.isEditingEnabled();
                                mMission.setEditingEnabled(true);
                                try {
                                    mMission.setCameraModel(cameraModel);
                                } catch (IllegalModificationException e) {
                                    e.printStackTrace();
                                }
                                mMission.setEditingEnabled(editingEnabled);
                                onMissionUpdated();
                            }
                        }
                        break;
                    }
                }
                return true;
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGD(TAG, "onCreate()");
        setContentView(R.layout.activity_map);
        // Binding must come first, because every setup step below uses @Bind fields.
        ButterKnife.bind(this);

        setupToolbar();

        setupAltitudePicker();
        // The picker stays disabled until onMissionUpdated decides whether editing is allowed.
        mAltitudePicker.setEnabled(false);
        setupProgressBar();
        mPathList.setVisibility(View.GONE);
        mButtonConfirmPath.setVisibility(View.GONE);

        // Loaded before setupMapIfNeeded, so the new map fragment receives the saved camera state.
        mMapStatus.loadStates(this);
        setupMapIfNeeded();

        mStartWithUSBAttached = UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(getIntent().getAction());

        // Starts the chain of permissions, SDK initialisation and controller creation; this runs
        // again after each USB permission grant.
        setupDroneControllerIfNeeded();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_common, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        LOGD(TAG, "onStart()");
        mActivityStarted = true;
        // Clearing before posting keeps a single poll chain. The poll may still be running after
        // onStop while a drone stays connected, and posting without clearing would start a second
        // chain alongside it.
        mDroneStatusUpdateHandler.removeCallbacksAndMessages(null);
        mDroneStatusUpdateHandler.postDelayed(mDroneStatusUpdateRunnable, 3000);
        // Repaints the mission views on every start, because edits may have happened while the
        // activity was stopped.
        onMissionUpdated();

        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        mUsbPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        registerReceiver(mUsbReceiver, filter);

        // After 5 s, if no connected drone has appeared yet, asks for permission on the first
        // attached USB accessory. onStop cancels this if the activity stops first.
        mDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mDroneController == null || !mDroneController.isConnected()) {
                    requestUsbPermission();
                }
            }
        }, 5000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels everything posted on mDelayHandler, including a pending SDK initialisation or
        // Google preference save. The status poll is left to its own stop rule and may keep
        // running while a drone is connected.
        mActivityStarted = false;
        mMapStatus.saveStates(this);
        mDelayHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mUsbReceiver);
    }

    @Override
    protected void onDestroy() {
        // The last point at which the poll is stopped, since it can outlive onStop while a drone
        // is connected.
        mDroneStatusUpdateHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Leaving requires confirmation. On confirm, the poll's queue is cleared before
        // disconnecting, so no queued inspection runs after the disconnect.
        new AlertDialog.Builder(this)
                .setTitle(R.string.map_alert_title_exit)
                .setMessage(R.string.map_alert_message_exit)
                .setPositiveButton(R.string.map_alert_positive_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDroneStatusUpdateHandler.removeCallbacksAndMessages(null);
                        if (mDroneController != null) {
                            mDroneController.disconnect();
                        }
                        finish();
                    }
                })
                .setNegativeButton(R.string.map_alert_negative_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * Replaces mMission with the stored mission of that id and shows it locked: the picker is
     * disabled and the flight controls are shown. If loading throws, the previous mission stays.
     * If loading returns null, mMission becomes null and the views are not refreshed here.
     */
    public void loadMissionIfExist(long id) {
        try {
            mMission = DBManager.loadMission(id);
        } catch (InvalidMissionPropertyException e) {
            e.printStackTrace();
            Toast.makeText(this, "Data Corrupted", Toast.LENGTH_SHORT).show();
            return;
        }

        if (mMission != null) {
            LOGD(TAG, "Mission loaded");
            mMission.setEditingEnabled(false);
            if (mMapModel != null) {
                // Clears the flown route drawn on the map before this mission is shown.
                mMapModel.clearDronePath();
            }
            // The picker position comes from the stored altitude; for example, 50 m gives index 8.
            int altitudePickerValue = convertAltitudeToPickerValue(mMission.getAltitude());
            mAltitudePicker.setValue(altitudePickerValue);
            mAltitudePicker.setEnabled(false);
            mMissionControlFlipper.setDisplayedChild(1);
            onMissionUpdated();
        }
    }


    private void setupToolbar() {
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // The navigation icon leads to the same exit confirmation as the Back key.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void setupAltitudePicker() {
        final int maxValue = 98;
        // Index i shows 10 + 5i metres, so indices 0..98 cover 10 m to 500 m. The labels are
        // truncated to whole numbers with an "m" suffix.
        String[] displayedValues = new String[maxValue + 1];
        for (int i = 0; i <= maxValue; i++) {
            displayedValues[i] = String.valueOf((int) convertPickerValueToAltitude(i)).concat("m");
        }

        mAltitudePicker.setDisplayedValues(displayedValues);
        mAltitudePicker.setMinValue(0);
        mAltitudePicker.setMaxValue(maxValue);
        // The default is index 8, that is 50 m.
        mAltitudePicker.setValue(convertAltitudeToPickerValue(50.f));
        mAltitudePicker.setWrapSelectorWheel(false);

        mAltitudePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker picker, final int oldVal, int newVal) {
                final float oldMissionAltitude = convertPickerValueToAltitude(oldVal);
                final float newMissionAltitude = convertPickerValueToAltitude(newVal);

                // Only crossing upward past 120 m asks for confirmation: 120 to 125 asks, while
                // 125 to 130 or any move within the lower range changes the altitude directly.
                if (oldMissionAltitude <= 120.f && newMissionAltitude > 120.f) {
                    new AlertDialog.Builder(MapActivity.this)
                            .setTitle(R.string.map_alert_title_altitude_exceed_limit)
                            .setMessage(R.string.map_alert_message_altitude_exceed_limit)
                            .setPositiveButton(R.string.map_alert_positive_altitude_exceed_limit,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            changeAltitude(newMissionAltitude);
                                        }
                                    })
                            .setNegativeButton(R.string.map_alert_negative_altitude_exceed_limit,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // NumberPicker.setValue does not call the change
                                            // listener, so reverting to the old index does not
                                            // open the dialog again.
                                            picker.setValue(oldVal);
                                            picker.computeScroll();
                                        }
                                    })
                            .show();
                } else {
                    changeAltitude(newMissionAltitude);
                }
            }
        });
    }

    private void setupProgressBar() {
        // Only drags by the user change the mission. The setProgress calls in updateProgressView
        // report fromUser as false and are ignored, which prevents a feedback loop. For example,
        // progress 40 stores 0.4 for the selected path and sets its donut to 40.
        mPathProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mMission != null) {

                    int currentPathIndex = mMission.getSelectedPathId();
                    mPathButtons.get(currentPathIndex).setProgress(progress);
                    mMission.setPathPercentageAt(currentPathIndex, progress / 100.0);
                    onMissionUpdated();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public void setupMapIfNeeded() {
        // An existing map is kept. Otherwise the provider follows the saved preference: AutoNavi
        // if it is set, Google if not.
        if (mMapModel == null) {
            if (PrefUtil.getInstance(this).getIsUsingAMap()) {
                setupAMapModel();
            } else {
                setupGoogleMapModelWithChecking();
            }
        }
    }

    public void setupGoogleMapModelWithChecking() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int code = googleApiAvailability.isGooglePlayServicesAvailable(this);
        // When Play services are not ready, the platform error dialog is shown, and the Google map
        // is built only after the user cancels it. With SUCCESS the map is built at once.
        if (code != ConnectionResult.SUCCESS) {
            googleApiAvailability.showErrorDialogFragment(this, code, -1, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    setupGoogleMapModel();
                }
            });
        } else {
            setupGoogleMapModel();
        }
    }

    public void setupGoogleMapModel() {
        GoogleMapModel googleMapModel = new GoogleMapModel();
        googleMapModel.setMapStatus(mMapStatus);
        // commit() schedules the fragment swap rather than doing it now, so redrawMission reaches
        // the new model before its fragment is attached.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.map_fragment_container, googleMapModel)
                .commit();
        mMapModel = googleMapModel;
        mMapModel.redrawMission(mMission);
    }

    public void setupAMapModel() {
        // Unlike setupGoogleMapModel, this saves the map state to preferences before swapping
        // fragments.
        mMapStatus.saveStates(this);
        AMapModel aMapModel = new AMapModel();
        aMapModel.setMapStatus(mMapStatus);
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.map_fragment_container, aMapModel)
                .commit();
        mMapModel = aMapModel;
        mMapModel.redrawMission(mMission);
    }

    /**
     * Entry point for drone setup, called from onCreate and after a USB grant. It only starts the
     * permission step.
     */
    private synchronized void setupDroneControllerIfNeeded() {
        LOGD(TAG, "setup DroneController if needed");

        requestDJIPermissions();
    }


    /**
     * Asks only for the first listed accessory and does nothing when the list is null or empty.
     * mUsbManager is assigned in onStart, so this relies on onStart having run. The answer arrives
     * at mUsbReceiver.
     */
    private void requestUsbPermission() {
        UsbAccessory[] accessoryList = mUsbManager.getAccessoryList();
        if (accessoryList != null && accessoryList.length > 0) {
            UsbAccessory accessory = accessoryList[0];
            mUsbManager.requestPermission(accessory, mUsbPermissionIntent);
        }
    }

    private void requestDJIPermissions() {
        String[] permissionNeeds = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.SYSTEM_ALERT_WINDOW,
                Manifest.permission.READ_PHONE_STATE
        };

        // On API 23 and up, if any of the twelve permissions is missing, one system request covers
        // all of them and resumes through onRequestPermissionsResult. Otherwise setup goes
        // straight on. In both cases the next step runs whether or not the user granted them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermissions(permissionNeeds)) {
            ActivityCompat.requestPermissions(this, permissionNeeds, REQUEST_CODE_PERMISSION_DJI_ALL);
        } else {
            onRequestDJIPermissionsResult();
        }
    }
    private void onRequestDJIPermissionsResult() {
        // Waits 1 s on mDelayHandler before initialising the SDK. Because onStop clears that
        // handler, stopping within that second cancels the initialisation.
        mDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initDJISDKIfNeeded();
            }
        }, 1000);
    }
    private synchronized void initDJISDKIfNeeded() {
        LOGD(TAG, "setup DJIDroneController");

        // If the SDK is already initialised, setup goes straight to creating the controller.
        // Otherwise initialisation starts, and onFinished posts the follow-up onto mDelayHandler,
        // on the main looper, before it touches views or creates the controller.
        if (DJISDKManagerWrapper.getInstance().isSDKInitialized()) {
            LOGD(TAG, "Already initialized");
            onDJISDKInitialized();
        } else {
            Toast.makeText(MapActivity.this, R.string.drone_dji_sdk_initializing, Toast.LENGTH_SHORT).show();
            DJISDKManagerWrapper.getInstance().initDJISDKIfNeeded(this,
                    new DJISDKManagerWrapper.InitializationListener() {
                        @Override
                        public void onFinished() {
                            mDelayHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MapActivity.this, R.string.drone_dji_sdk_initialization_finished,
                                            Toast.LENGTH_SHORT).show();
                                    onDJISDKInitialized();
                                }
                            });
                        }

                        @Override
                        public void onFailed(@NonNull String errorMessage) {
                            // On failure the controller is cleared and the error dialog is shown
                            // directly from the listener.
                            mDroneController = null;
                            showDJISDKInitError(errorMessage);
                        }
                    });
        }
    }

    private void onDJISDKInitialized() {
        // The SDK's accessory activity is launched on every call, but the controller is created
        // only once. The controller receives the shared status, an event deliverer feeding
        // mDroneCallbackHandler, and the video preview surface.
        startDJIAoaActivity();
        if (mDroneController == null) {
            LOGD(TAG, "Create DJI Drone Controller");
            mDroneController = new DJIDroneController((DJIDroneStatus) mDroneStatus,
                    new DroneEventDeliverer(mDroneCallbackHandler),
                    new DJIVideoPreviewViewWrapper(this, mDroneVideoPreviewTextureView));
        }
    }

    private void startDJIAoaActivity() {
        LOGD(TAG, "start DJIAoaActivity");
        Intent intent = new Intent(this, DJIAoaControllerActivity.class);
        // Uses the same action the system sends when a USB accessory is plugged in.
        intent.setAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_map_locate_me:
                locateUser(true);
                break;
            case R.id.action_map_locate_region:
                locateRegion(true);
                break;
            case R.id.action_map_maptype:
                // Switches only between NORMAL and HYBRID; any other map type leaves everything
                // unchanged. The gradient backgrounds go with the hybrid view and the solid ones
                // with the normal map, and the menu item then offers the opposite type.
                if (mMapModel != null) {
                    if (mMapModel.getMapType() == MapModel.MapType.NORMAL) {
                        mMapModel.setMapType(MapModel.MapType.HYBRID);
                        mToolbar.setBackgroundResource(R.drawable.background_toolbar_gradient);
                        mInstructionContainer.setBackgroundResource(R.drawable.background_toolbar_instruction_gradient);
                        item.setIcon(R.drawable.ic_map_type_hybrid);
                        item.setTitle(R.string.map_action_type_normal);
                    } else if (mMapModel.getMapType() == MapModel.MapType.HYBRID) {
                        mMapModel.setMapType(MapModel.MapType.NORMAL);
                        mToolbar.setBackgroundResource(R.drawable.background_toolbar_solid);
                        mInstructionContainer.setBackgroundResource(R.drawable.background_toolbar_instruction_solid);
                        item.setIcon(R.drawable.ic_globe_white);
                        item.setTitle(R.string.map_action_type_hybrid);
                    }
                }
                break;
            case R.id.action_map_history:
                showMissionLibraryDialog();
                break;
            case R.id.action_map_mission_setting:
                showSettingsDialog();
                break;
            case R.id.action_map_map_settings:
                showMapSettingsDialog();
                break;
            case R.id.action_dji_account:
                showDJIAccountDialog();
                break;
            case R.id.action_map_show_route: {
                // Turning the route on redraws the whole recorded route at once. Turning it off
                // clears it, and the UI repaint then stops adding points.
                mShowFlightRoute = !mShowFlightRoute;
                item.setChecked(mShowFlightRoute);
                if (mMapModel != null) {
                    if (mShowFlightRoute) {
                        mMapModel.drawDronePath(mDroneStatus.getDroneFlightRoute());
                    } else {
                        mMapModel.clearDronePath();
                    }
                }
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @UiThread
    private void showMessageToUser(final String result) {
        // Messages go to the toolbar instruction line rather than a toast, fading in from 10
        // percent opacity over 500 ms.
        mToolbarInstructions.setText(result);

        AlphaAnimation ani = new AlphaAnimation(0.1f, 1.0f);
        ani.setDuration(500);
        mToolbarInstructions.startAnimation(ani);
    }

    @UiThread
    private void showErrorToUser(String message) {
        new AlertDialog.Builder(MapActivity.this)
                .setTitle(R.string.error_dialog_title)
                .setMessage(message)
                .setNegativeButton(R.string.error_dialog_dismiss, null)
                .create()
                .show();
    }

    @UiThread
    @OnClick(R.id.map_altitude_help_button)
    public void showAltitudeHelp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this)
                .setMessage(R.string.map_alert_message_pick_altitude)
                .setTitle(R.string.map_alert_title_pick_altitude)
                .setPositiveButton(R.string.map_alert_positive_pick_altitude, null);
        builder.create().show();
    }

    @UiThread
    public void showPermissionUnsuccessful() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this)
                .setMessage(R.string.map_alert_message_permission_unsuccessful)
                .setTitle(R.string.map_alert_title_permission_unsuccessful)
                .setPositiveButton(R.string.map_alert_positive_permission_unsuccessful,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }
                        })
                .setNegativeButton(R.string.map_alert_negative_permission_unsuccessful, null);
        builder.create().show();
    }

    @UiThread
    public void showDJISDKInitError(@Nullable String errorMessage) {
        String message;
        // A null reason falls back to the generic error text.
        if (errorMessage != null) {
            message = getString(R.string.drone_dji_init_sdk_error_message_reason, errorMessage);
        } else {
            message = getString(R.string.drone_dji_init_sdk_error_message);
        }
        new AlertDialog.Builder(MapActivity.this)
                .setTitle(R.string.drone_dji_init_sdk_error_title)
                .setMessage(message)
                .setNegativeButton(R.string.drone_dji_init_sdk_error_negative, null)
                .show();
    }

    @UiThread
    public void showSettingsDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // The tag lookup prevents duplicates: if a dialog with this tag is visible, nothing
        // happens; if one exists but is hidden, it is removed in the same transaction that adds
        // the new one.
        Fragment prev = getFragmentManager().findFragmentByTag("settings_dialog");
        if (prev != null) {
            if (prev.isVisible()) {
                return;
            } else {
                ft.remove(prev);
            }
        }

        ft.addToBackStack(null);

        // The getters return the mission's values, or the saved defaults when there is no mission.
        // Each change unlocks a locked mission with a toast, applies the value, refreshes the
        // views and stores the value as the default for future missions. A value the mission
        // rejects is only logged.
        SettingsDialogFragment.OnSettingsChangedListener listener = new SettingsDialogFragment.OnSettingsChangedListener() {
            void onSettingsChanged() {
                if (mMission != null && !mMission.isEditingEnabled()) {
                    Toast.makeText(MapActivity.this, "Mission Unlocked", Toast.LENGTH_SHORT).show();
                    mMission.setEditingEnabled(true);
                }
            }

            @Override
            public float getOverlap() {
                return mMission != null ? mMission.getOverlap() : PrefUtil.getInstance(MapActivity.this).getOverlap();
            }

            @Override
            public float getSidelap() {
                return mMission != null ? mMission.getSidelap() : PrefUtil.getInstance(MapActivity.this).getSidelap();
            }

            @Override
            public float getCameraTilt() {
                return mMission != null ? mMission.getCameraTilt() : PrefUtil.getInstance(MapActivity.this).getCameraTilt();
            }

            @Override
            public void onOverlapChanged(float overlap) {
                onSettingsChanged();
                if (mMission != null) {
                    if (!mMission.isEditingEnabled()) {
                        Toast.makeText(MapActivity.this, "Mission Unlocked", Toast.LENGTH_SHORT).show();
                        mMission.setEditingEnabled(true);
                    }
                    try {
                        mMission.setOverlap(overlap);
                    } catch (IllegalModificationException e) {
                        e.printStackTrace();
                    }
                    onMissionUpdated();
                }
                PrefUtil.getInstance(MapActivity.this).saveOverlap(overlap);
            }

            @Override
            public void onSidelapChanged(float sidelap) {
                if (mMission != null) {
                    if (!mMission.isEditingEnabled()) {
                        Toast.makeText(MapActivity.this, "Mission Unlocked", Toast.LENGTH_SHORT).show();
                        mMission.setEditingEnabled(true);
                    }
                    try {
                        mMission.setSidelap(sidelap);
                    } catch (IllegalModificationException e) {
                        e.printStackTrace();
                    }
                    onMissionUpdated();
                }
                PrefUtil.getInstance(MapActivity.this).saveSidelap(sidelap);
            }

            @Override
            public void onCameraTiltChange(float cameraTilt) {
                if (mMission != null) {
                    if (!mMission.isEditingEnabled()) {
                        Toast.makeText(MapActivity.this, "Mission Unlocked", Toast.LENGTH_SHORT).show();
                        mMission.setEditingEnabled(true);
                    }
                    try {
                        mMission.setCameraTilt(cameraTilt);
                    } catch (IllegalModificationException e) {
                        e.printStackTrace();
                    }
                    onMissionUpdated();
                }

                PrefUtil.getInstance(MapActivity.this).saveCameraTilt(cameraTilt);
            }
        };
        SettingsDialogFragment newFragment = SettingsDialogFragment.newInstance(listener);
        newFragment.show(ft, "settings_dialog");
    }

    @UiThread
    public void showMapSettingsDialog() {

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Uses the same duplicate guard as showSettingsDialog.
        Fragment prev = getFragmentManager().findFragmentByTag("map_setting_dialog");
        if (prev != null) {
            if (prev.isVisible()) {
                return;
            } else {
                ft.remove(prev);
            }
        }

        ft.addToBackStack(null);

        MapSettingsDialogFragment.OnSettingsChangedListener listener = new MapSettingsDialogFragment.OnSettingsChangedListener() {
            @Override
            public MapSettingsDialogFragment.MapProvider getMapProvider() {
                // The provider is inferred from the class of the map model; it is NONE when no map
                // model exists yet.
                return mMapModel instanceof GoogleMapModel ? MapSettingsDialogFragment.MapProvider.GOOGLE :
                        ((mMapModel instanceof AMapModel) ?
                                MapSettingsDialogFragment.MapProvider.AUTONAVI : MapSettingsDialogFragment.MapProvider.NONE);
            }

            @Override
            public void onMapProviderChanged(MapSettingsDialogFragment.MapProvider mapProvider) {
                // Choosing Google saves that choice only after 10 s, while choosing AutoNavi saves
                // at once and cancels a pending Google save. So switching to Google and back
                // within 10 s keeps AutoNavi, and stopping the activity within 10 s drops the
                // Google save, because onStop clears mDelayHandler.
                switch (mapProvider) {
                    case GOOGLE:
                        setupGoogleMapModelWithChecking();
                        mDelayHandler.postDelayed(mSaveGoogleChoiceRunnable, 10 * 1000);
                        break;
                    case AUTONAVI:
                        mDelayHandler.removeCallbacks(mSaveGoogleChoiceRunnable);
                        setupAMapModel();
                        PrefUtil.getInstance(MapActivity.this).saveIsUsingAMap(true);
                        break;
                }
            }


            @Override
            public boolean isCoordinateCalibrationEditable() {
                // Calibration can be toggled only on Google. On AutoNavi it always reports as
                // enabled.
                return getMapProvider() == MapSettingsDialogFragment.MapProvider.GOOGLE;
            }

            @Override
            public boolean isCoordinateCalibrationEnabled() {
                return getMapProvider() == MapSettingsDialogFragment.MapProvider.AUTONAVI ||
                        GeneralSetting.getInstance().calibrateGoogleMap();
            }

            @Override
            public void onCoordinateCalibrationChanged(boolean enabled) {
                // Stored both in the live setting and in preferences. The toast tells the user
                // that a restart is needed for it to take effect.
                GeneralSetting.getInstance().setCoordinateCalibrationEnabled(enabled);
                PrefUtil.getInstance(MapActivity.this).saveCoordinateCalibrationEnabled(enabled);
                Toast.makeText(MapActivity.this, R.string.map_settings_need_restart, Toast.LENGTH_SHORT).show();
            }
        };

        MapSettingsDialogFragment newFragment = MapSettingsDialogFragment.newInstance(listener);
        newFragment.show(ft, "map_setting_dialog");
    }

    @UiThread
    public void showDJIAccountDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(DJIAccountDialogFragment.FRAGMENT_TAG);
        if (prev != null) {
            if (prev.isVisible()) {
                return;
            } else {
                ft.remove(prev);
            }
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = DJIAccountDialogFragment.newInstance();
        newFragment.show(ft, DJIAccountDialogFragment.FRAGMENT_TAG);
    }

    @UiThread
    public void showMissionLibraryDialog() {
        // Missions are listed in reverse of the database's order, each titled by its save date.
        // Nothing is preselected (index -1), so Load or Delete with no choice does nothing. The
        // list is read once when the dialog opens; every button closes the dialog.
        final List<MissionModel> missions = DBManager.readAllDBFlowMissions();
        Collections.reverse(missions);
        CharSequence[] titles = new CharSequence[missions.size()];
        for (int i = 0; i < missions.size(); i++) {
            titles[i] = missions.get(i).getDate();
        }

        new AlertDialog.Builder(MapActivity.this)
                .setTitle(R.string.mission_library)
                .setSingleChoiceItems(titles, -1, null)
                .setPositiveButton(R.string.mission_library_load, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        ListView listView = alertDialog.getListView();
                        int selected = listView.getCheckedItemPosition();
                        if (selected >= 0 && selected < missions.size()) {
                            loadMissionIfExist(missions.get(selected).getId());
                        }
                    }
                })
                .setNeutralButton(R.string.mission_library_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        ListView listView = alertDialog.getListView();
                        int selected = listView.getCheckedItemPosition();
                        if (selected >= 0 && selected < missions.size()) {
                            LOGD(TAG, missions.get(selected).getDate());
                            missions.get(selected).delete();
                        }
                    }
                })
                .setNegativeButton(R.string.mission_library_cancel, null)
                .show();
    }

    @UiThread
    @OnClick(R.id.map_control_button_record)
    public void showCaptureStatusDialog() {
        // The positive button starts capture and the negative button stops it. Both do nothing
        // when there is no controller.
        new AlertDialog.Builder(MapActivity.this)
                .setTitle(R.string.map_alert_title_capture)
                .setMessage(R.string.map_alert_message_capture)
                .setPositiveButton(R.string.map_alert_positive_capture, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mDroneController != null) {
                            mDroneController.startCapture();
                        }
                    }
                })
                .setNegativeButton(R.string.map_alert_negative_capture, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mDroneController != null) {
                            mDroneController.stopCapture();
                        }
                    }
                }).show();
    }

    @UiThread
    @OnClick(R.id.map_mission_stop)
    public void stopMission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
        builder.setItems(
                new CharSequence[]{
                        getString(R.string.map_alert_item_stop_reset_region),
                        getString(R.string.map_alert_item_stop_stop_mission)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 resets the region in the same way as the reset button. Item 1
                        // asks the drone to stop its mission.
                        switch (which) {
                            case 0:
                                resetRegion();
                                break;
                            case 1:
                                if (mDroneController != null) {
                                    mDroneController.stopMission();
                                }
                                break;
                        }
                    }
                });
        builder.show();
    }

    @OnClick(R.id.map_mission_start)
    public void startMission() {
        // Starting takes three dialogs: the signal-loss choice, then a caution showing the drone
        // model and altitude, then startMissionConfirmed. The next-path button in the
        // TASK_FINISHED dialog calls this too.
        if (mMission != null) {
            startMissionSignalLostSettings(mMission);
        }
    }

    @UiThread
    public void startMissionSignalLostSettings(@NonNull final Mission mission) {
        // Reset to false to match the preselected item 0, because the choice listener fires only
        // when the user taps. Item 1 means the mission continues when the signal is lost.
        mission.setContinueOnSignalLost(false);
        new AlertDialog.Builder(MapActivity.this)
                .setTitle(R.string.map_alert_title_signal_lost_behavior)
                .setSingleChoiceItems(R.array.map_alert_choice_signal_lost_behavior, 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mission.setContinueOnSignalLost(i == 1);
                            }
                        })
                .setPositiveButton(R.string.map_alert_positive_signal_lost_behavior, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startMissionCaution(mission);
                    }
                })
                .setNegativeButton(R.string.map_alert_negative_signal_lost_behavior, null)
                .show();
    }

    @UiThread
    public void startMissionCaution(@NonNull final Mission mission) {
        // The altitude shown is the selected path's entry in mMission's altitude list, truncated
        // to whole metres. Without a controller, the name of the unknown drone model is used.
        String alertMessage = getString(R.string.map_alert_message_start,
                (mDroneController != null ? mDroneController.getDroneType().getName() : DroneModel.UNKNOWN.getName()),
                mMission.getAltitudeList().get(mMission.getSelectedPathId()).intValue());

        AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);

        builder.setMessage(alertMessage);
        builder.setTitle(R.string.map_alert_title_start);
        builder.setNegativeButton(R.string.map_alert_negative, null); // Default close dialog after the button is clicked!
        builder.setPositiveButton(R.string.map_alert_start_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startMissionConfirmed(mission);
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void startMissionConfirmed(@NonNull final Mission mission) {
        // Without a controller, it only reports the disconnection and asks again for USB
        // permission. Otherwise it starts the flight and records the battery level as the baseline
        // for the consumption figure shown when the task finishes.
        if (mDroneController == null) {
            showMessageToUser(getString(R.string.drone_disconnected));
            requestUsbPermission();
        } else {
            mDroneController.startMission(mission);
            mPowerBeforeStart = mDroneStatus.getPowerRemaining();
        }
    }

    public void confirmMission() {
        // Locks the drawn region: it selects path 0 and disables editing, which switches the
        // controls to the flight panel. It then moves to the region without animation and saves
        // the mission.
        if (mMission != null) {
            changePath(0);
            mMission.setEditingEnabled(false);
            onMissionUpdated();
            locateRegion(false);
            saveTask();
        }
    }

    public void saveTask() {
        // Saves asynchronously. After 1 s the map is snapshotted, and the callback scales the
        // image to at most a quarter of the screen width, keeping its aspect ratio; for example, a
        // 1080-px screen caps it at 270 px, so 1000x600 becomes 270x162. Nothing is saved without
        // a map, without a snapshot, or if mMission is null by then. The mission is read when the
        // snapshot arrives, not when saveTask is called.
        if (mMapModel != null) {
            final MapModel.SnapshotReadyCallback callback = new MapModel.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(@Nullable Bitmap snapshot) {
                    if (snapshot != null && mMission != null) {

                        int maxWidth = getResources().getDisplayMetrics().widthPixels / 4;

                        Bitmap resizedBitmap;
                        if (snapshot.getWidth() > maxWidth) {
                            resizedBitmap = Bitmap.createScaledBitmap(snapshot,
                                    maxWidth,
                                    snapshot.getHeight() * maxWidth / snapshot.getWidth(),
                                    true);
                        } else {
                            resizedBitmap = snapshot;
                        }

                        ByteArrayOutputStream blob = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality argument of 0 does not affect the stored
                        // image.
                        resizedBitmap.compress(Bitmap.CompressFormat.PNG, 0, blob);

                        SimpleDateFormat dateFormat =
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        String date = dateFormat.format(new Date());
                        DBManager.saveMission(mMission, date, blob.toByteArray());
                    }
                }
            };

            // take the snapshot after a one-second delay
            new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    mMapModel.snapshot(callback);
                }
            }.start();
        }


    }

    public void locateRegion(boolean withAnimation) {
        // Needs both a map and a mission; otherwise it does nothing.
        if (mMapModel != null && mMission != null) {
            mMapModel.locateMyRegion(mMission.getRegion(), withAnimation);
        }
    }

    public void locateUser(boolean withAnimation) {
        if (mMapModel != null) {
            // The drone's position is preferred when it passes isLocationLegal, and that move
            // always animates. Otherwise the map tries to locate the phone. If that returns false,
            // location permission is requested, and on a grant the map is told and retries once
            // with animation.
            LatLng droneLocation = mDroneStatus.getDroneLocationCurrent();
            if (droneLocation != null && isLocationLegal(droneLocation.latitude, droneLocation.longitude)) {
                mMapModel.locate(droneLocation, MapModel.ZoomLevel.LARGE, true);
            } else if (!mMapModel.locateUser(withAnimation)) {
                Toast.makeText(this, R.string.map_alert_locating, Toast.LENGTH_SHORT).show();
                new RxPermissions(this)
                        .request(Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(@io.reactivex.annotations.NonNull Boolean granted) throws Exception {
                                if (granted) {
                                    mMapModel.onLocationPermissionGranted();
                                    mMapModel.locateUser(true);
                                }
                            }
                        });
            }
        }
    }

    public void changeAltitude(float v) {
        // Values the mission rejects, because it is locked or the value is invalid, are only
        // logged. onMissionUpdated runs in every case, even without a mission.
        if (mMission != null) {
            try {
                mMission.setAltitude(v);
            } catch (IllegalModificationException e) {
                e.printStackTrace();
            } catch (InvalidMissionPropertyException e) {
                e.printStackTrace();
            }
        }
        onMissionUpdated();
    }

    public void changePath(int id) {
        if (mMission != null) {
            // Selects the path that the seek bar, the donut highlight and the start dialog refer
            // to.
            mMission.setSelectedPathId(id);
            onMissionUpdated();
        }
    }

    @OnClick(value = {R.id.map_path_list_item1, R.id.map_path_list_item2,
            R.id.map_path_list_item3, R.id.map_path_list_item4,
            R.id.map_path_list_item5})
    public void changePath(View view) {
        try {
            // Each path button carries its number as its tag. A missing tag or a non-numeric tag
            // is logged and ignored.
            String id = view.getTag().toString();
            int i = Integer.parseInt(id);
            // button tags are 1-based; wrap them into the path index range 0..4
            i = (((i - 1) % 5) + 5) % 5;
            // For example, tag 1 gives 0 and tag 5 gives 4. Tag 0 wraps to 4, because Java's %
            // keeps the sign of -1 and the added 5 brings it back into range.
            changePath(i);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            LOGD(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @OnLongClick(value = {R.id.map_path_list_item1, R.id.map_path_list_item2,
            R.id.map_path_list_item3, R.id.map_path_list_item4,
            R.id.map_path_list_item5})
    public boolean toggleProgressBarVisibility(View view) {

        // A long press first selects that path, then shows or hides the seek bar. Returning true
        // consumes the press, so no click follows.
        changePath(view);
        if (mPathProgressBar.getVisibility() != View.VISIBLE) {
            mPathProgressBar.setVisibility(View.VISIBLE);
        } else {
            mPathProgressBar.setVisibility(View.GONE);
        }
        return true;
    }

    @OnClick(R.id.map_control_button_reset)
    public void resetRegion() {
        // Behaviour depends on the mission. With none, a new one is built at the map centre with a
        // default rectangle and the picker's altitude; its camera is the drone's, or else the
        // saved one, or else DJI_PHANTOM_3, and it takes the saved overlap, sidelap and tilt. An
        // editable mission gets a fresh region, id -1, path 0 and all percentages reset to zero. A
        // locked mission is only unlocked and keeps its region.
        if (mMapModel != null) {
            mMapModel.clearDronePath();

            GeoCoordinate2D initialPosition = mMapModel.getMapCenter();
            if (initialPosition != null) {
                RectangularRegionData data = new RectangularRegionData();
                data.reset();
                data.setPosition(initialPosition);
                if (mMission == null) {
                    try {
                        mMission = new Mission(
                                data,
                                convertPickerValueToAltitude(mAltitudePicker.getValue()));
                        PrefUtil pref = PrefUtil.getInstance(this);
                        try {
                            BuiltinCameraModel cameraModel;
                            if ((cameraModel = mDroneStatus.getCameraModel()) == null) {
                                cameraModel = pref.getCameraModel();
                            }
                            if (cameraModel == null) {
                                cameraModel = BuiltinCameraModel.DJI_PHANTOM_3;
                            }
                            mMission.setCameraModel(cameraModel);
                            mMission.setOverlap(pref.getOverlap());
                            mMission.setSidelap(pref.getSidelap());
                            mMission.setCameraTilt(pref.getCameraTilt());
                        } catch (IllegalModificationException e) {
                            e.printStackTrace();
                            Toast.makeText(MapActivity.this, "Illegal Modification",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (InvalidMissionPropertyException e) {
                        e.printStackTrace();
                        Toast.makeText(MapActivity.this, "Invalid Property", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    if (mMission.isEditingEnabled()) {
                        try {
                            mMission.setId(-1L);
                            mMission.setRegion(data);
                            mMission.setSelectedPathId(0);
                            for (int i = 0; i < mMission.getPathPercentages().size(); i++) {
                                mMission.setPathPercentageAt(i, 0.0);
                            }
                        } catch (InvalidMissionPropertyException e) {
                            Toast.makeText(MapActivity.this, "Invalid Property",
                                    Toast.LENGTH_SHORT).show();
                        } catch (IllegalModificationException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mMission.setEditingEnabled(true);
                        Toast.makeText(MapActivity.this, "Mission Unlocked", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Without a map centre, only the toast appears. The views still refresh, and the
                // camera still moves to the existing region.
                Toast.makeText(MapActivity.this, "Map not loaded", Toast.LENGTH_SHORT).show();
            }
            onMissionUpdated();
            locateRegion(true);
        }
    }

    @OnClick(R.id.drone_video_preview_show)
    public void showVideoPreviewView() {
        mDroneVideoPreviewTextureView.setVisibility(View.VISIBLE);
        mShowVideoPreviewButton.setVisibility(View.GONE);
    }

    @OnClick(R.id.drone_video_preview)
    public void onVideoPreviewViewClicked() {
        final PercentFrameLayout.LayoutParams layoutParams =
                (PercentFrameLayout.LayoutParams) mDroneVideoPreviewTextureView.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo percentInfo = layoutParams.getPercentLayoutInfo();
        float weight1 = 0.33f;
        float weight2 = 0.67f;
        // Widths within 0.1 of 0.33 or 0.67 count as the two preview sizes, which absorbs float
        // error. A width near neither value is left unchanged.
        float eps = 0.1f;

        // toggle between the normal and the enlarged preview; shrinking also hides it
        if (Math.abs(percentInfo.widthPercent - weight1) < eps) {
            percentInfo.widthPercent = weight2;
        } else if (Math.abs(percentInfo.widthPercent - weight2) < eps) {
            percentInfo.widthPercent = weight1;
            mDroneVideoPreviewTextureView.setVisibility(View.GONE);
            mShowVideoPreviewButton.setVisibility(View.VISIBLE);
        }

        // The new width lives in the view's PercentLayoutInfo, which the percent layout applies
        // when it measures; requestLayout is what triggers that measure.
        percentInfo.fillLayoutParams(new ViewGroup.LayoutParams(layoutParams.width, 0), 0, 0);
        mDroneVideoPreviewTextureView.requestLayout();
    }

    public boolean processTouchEvent(MotionEvent motionEvent) {
        // Returns true only when the touch changed the region while editing. A touch that does not
        // project onto the map is not consumed.
        if (mMapModel != null && mMission != null && mMission.isEditingEnabled()) {
            GeoCoordinate2D eventLoc = mMapModel
                    .projectScreenLocation(new Point((int) motionEvent.getX(), (int) motionEvent.getY()));
            if (eventLoc == null) {
                return false;
            }
            boolean processed;
            try {
                RegionData region = mMission.getRegion();
                if (region instanceof RectangularRegionData) {
                    // Rectangles are edited on a copy that is stored through setRegion only when
                    // the processor handled the event, so an unhandled touch leaves the mission
                    // untouched. Circles are handled in place on the mission's own region object.
                    RectangularRegionData newRegion = new RectangularRegionData((RectangularRegionData) region);
                    processed = mRectTouchProcessor.processTouchEvent(motionEvent, mMapModel, newRegion);
                    if (processed) {
                        mMission.setRegion(newRegion);
                    }
                } else if (region instanceof CircularRegionData) {
                    processed = mCircularTouchProcessor.processTouchEvent(motionEvent, mMapModel,
                            (CircularRegionData) region);
                } else {
                    processed = false;
                }

                if (!processed) {
                    return false;
                }
            } catch (InvalidMissionPropertyException e) {
                Toast.makeText(this, "Invalid Mission Property", Toast.LENGTH_SHORT).show();
                return false;
            } catch (IllegalModificationException e) {
                return false;
            }

            onMissionUpdated();
            return true;
        } else {
            return false;
        }
    }

    @OnClick(R.id.action_confirm_path)
    public void showConfirmPathDialog() {
        // A mission needs a non-empty region before it can be confirmed; otherwise only a hint
        // toast appears.
        if (mMission == null || mMission.getRegion().isNil()) {
            Toast.makeText(this, R.string.map_alert_require_set_path, Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this)
                    .setMessage(R.string.map_alert_message_confirm_task)
                    .setTitle(R.string.map_alert_title_confirm_task)
                    .setNegativeButton(R.string.map_alert_negative, null)
                    .setPositiveButton(R.string.map_alert_confirm_task_positive,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    confirmMission();
                                }
                            });
            builder.create().show();
        }
    }

    public void onMissionUpdated() {
        LOGD(TAG, "mission updated");

        // "Ready" means that a mission exists and its region is not nil. The path list, seek bar
        // and confirm button are shown only then, and visibility is changed only when it differs.
        // The seek bar is shown together with the path list but is not hidden with it.
        boolean isMissionReady = mMission != null && !mMission.getRegion().isNil();

        if (isMissionReady) {
            if (mPathList.getVisibility() != View.VISIBLE ||
                    mButtonConfirmPath.getVisibility() != View.VISIBLE) {
                mPathList.setVisibility(View.VISIBLE);
                mPathProgressBar.setVisibility(View.VISIBLE);
                mButtonConfirmPath.setVisibility(View.VISIBLE);
            }
        } else {
            if (mPathList.getVisibility() == View.VISIBLE ||
                    mButtonConfirmPath.getVisibility() == View.VISIBLE) {
                mPathList.setVisibility(View.GONE);
                mButtonConfirmPath.setVisibility(View.GONE);
            }
        }

        // Short-circuit evaluation means isEditingEnabled is called only when the mission is ready
        // and therefore non-null. Only a ready, locked mission shows the flight panel and disables
        // the picker.
        if (!isMissionReady || mMission.isEditingEnabled()) {
            mAltitudePicker.setEnabled(true);
            mMissionControlFlipper.setDisplayedChild(0);
        } else {
            mAltitudePicker.setEnabled(false);
            mMissionControlFlipper.setDisplayedChild(1);
        }

        updateMissionOnMap(mMission);
        updateRegionSizeText(mMission);
        updateMissionTimeText(mMission);
        updateProgressView(mMission);
        updatePathSelectorBackground(mMission);
    }

    public void updateMissionOnMap(@Nullable Mission mission) {
        if (mMapModel != null) {
            mMapModel.redrawMission(mission);
        }
    }

    public void updateRegionSizeText(@Nullable Mission mission) {
        // Only rectangular regions get a size text, with width and height truncated to integers.
        // For any other non-empty region type, the previous text stays.
        if (mission == null || mission.getRegion().isNil()) {
            mRegionTextView.setText(getString(R.string.map_drone_status_region_NA));
        } else {
            RegionData regionData = mission.getRegion();
            if (regionData instanceof RectangularRegionData) {
                RectangularRegionData data = (RectangularRegionData) (regionData);
                double rectWidth = data.getWidth();
                double rectHeight = data.getHeight();

                mRegionTextView.setText(getString(
                        R.string.map_drone_status_region,
                        (int) rectWidth,
                        (int) rectHeight));
            }
        }
    }

    public void updateMissionTimeText(@Nullable Mission mission) {
        if (mission == null) {
            mEstimateTimeTextView.setText(getString(R.string.map_drone_status_estimate_time_NA));
        } else {
            // The estimate is treated as seconds and split into minutes and remaining seconds. The
            // cast applies before the division, so 754.6 becomes 754, shown as 12 and 34.
            float estimatedTime = mission.estimateTime(null);
            mEstimateTimeTextView.setText(getString(
                    R.string.map_drone_status_estimate_time,
                    (int) estimatedTime / 60, (int) estimatedTime % 60));
        }
    }

    private void updateProgressView(@Nullable Mission mission) {
        if (mission != null) {
            // Percentages are stored as 0..1 and shown as 0..100, rounded by Math.rint, which
            // rounds halves to even: 0.125 gives 12 and 0.375 gives 38. The loop requires the
            // mission to hold at least five percentages.
            for (int i = 0; i < 5; i++) {
                double value = mission.getPathPercentages().get(i);
                mPathButtons.get(i).setProgress((int) Math.rint(value * 100));
            }
            int currentPathIndex = mission.getSelectedPathId();
            double currentPercentage = mission.getPathPercentages().get(currentPathIndex);
            mPathProgressBar.setProgress((int) Math.rint(currentPercentage * 100));
        }
    }

    public void updatePathSelectorBackground(@Nullable Mission mission) {
        if (mission != null) {
            int selectedPathIndex = mission.getSelectedPathId();
            List<Double> cameraBearings = mission.getCameraBearings();

            // Runs only when there are exactly five bearings. The selected path gets a white label
            // on the highlight background. The others get a transparent label and an icon: a fixed
            // one for path 0, and for the rest a rotated drawable.
            if (cameraBearings.size() == 5) {
                for (int i = 0; i < 5; ++i) {
                    DonutProgress image = mPathButtons.get(i);

                    if (i == selectedPathIndex) {
                        image.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
                        image.setBackgroundResource(R.drawable.background_path_indicator);
                    } else {
                        image.setTextColor(Color.argb(0, 0, 0, 0));

                        if (i == 0) {
                            image.setBackgroundResource(R.drawable.map_path_indicator_ortho);
                        } else {
                            double bearing = cameraBearings.get(i);
                            // mutate() gives each button its own drawable state, so setting one
                            // level does not change the others.
                            RotateDrawable rotateDrawable = (RotateDrawable) ContextCompat
                                    .getDrawable(this, R.drawable.map_path_indicator_oblique_rotate)
                                    .mutate();
                            // The level encodes the bearing as a share of 10000; for example, 90
                            // degrees gives 2500. A minimum of 1 means a zero bearing gives level
                            // 1 instead of 0.
                            rotateDrawable.setLevel(Math.max(1, (int) (10000 * bearing / 360)));
                            rotateDrawable.invalidateSelf();
                            image.setBackground(rotateDrawable);

                        }
                    }
                }
            }
        }
    }

    public boolean hasPermissions(@NonNull String[] permissions) {
        // Below API 23, permissions are granted at install time, so the method reports true.
        // Otherwise it returns false as soon as any listed permission is not granted.
        if (Build.VERSION.SDK_INT >= 23) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(this, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_DJI_ALL: {
                // The grant results are not inspected; SDK setup proceeds either way.
                onRequestDJIPermissionsResult();
                break;
            }
        }
    }

    public static float convertPickerValueToAltitude(int v) {
        // For example, 0 gives 10, 8 gives 50 and 98 gives 500.
        return v * 5 + 10;
    }

    public static int convertAltitudeToPickerValue(float altitude) {
        // This is the exact inverse only for multiples of 5 from 10. Other altitudes are
        // truncated; for example, 57.9 becomes 57 and then index 9, which is 55 m. Altitudes below
        // 10 can give negative indices, for example 5 gives -1.
        return ((int) altitude - 10) / 5;
    }

    public static boolean isLocationLegal(double latitude, double longitude) {
        // The bounds are strict, so points exactly at the poles or at ±180 fail. Points within 10
        // of (0, 0) or of (-1, -1) are also treated as having no fix.
        return latitude > -90 && latitude < 90 && longitude > -180 && longitude < 180 &&
                Distance.between(latitude, longitude, 0, 0) > 10 &&
                Distance.between(latitude, longitude, -1.0, -1.0) > 10;
    }

    /**
     * Package-visible accessors. The status object is never null; the controller stays null until
     * SDK setup creates it.
     */
    @NonNull
    DroneStatus getDroneStatus() {
        return mDroneStatus;
    }

    @Nullable
    DroneController getDroneController() {
        return mDroneController;
    }
}
