/*
 * Provides an abstract map screen where the user draws a rectangular survey region, picks an
 * altitude and one of five paths, then locks, saves and flies the mission through a
 * DroneController supplied by a subclass. A self-rescheduling runnable polls the controller and
 * posts a status refresh to the UI thread. Once the drone is connected, the same runnable appends
 * a CSV flight log. Drone events arrive as messages on mDroneCallbackHandler and drive dialogs,
 * saves and next-path prompts. Edits from map touches, the altitude picker, the seek bar and the
 * settings dialogs all change the shared mMission and then call onMissionUpdated, which rebuilds
 * button visibility, map overlays and status texts from it. The map is either a GoogleMapsWrapper
 * or an AMapWrapper fragment, chosen from preferences and swappable at runtime.
 */
package com.valvalia.dronecapture.library;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.RotateDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.percentlayout.widget.PercentLayoutHelper;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.valvalia.dronecapture.library.dbflow.DBManager;
import com.valvalia.dronecapture.library.dbflow.MissionModel;
import com.valvalia.dronecapture.library.dji.DJIAccountDialogFragment;
import com.valvalia.dronecapture.library.dji.DJIDroneStatus;
import com.valvalia.dronecapture.library.drone.DroneController;
import com.valvalia.dronecapture.library.drone.DroneModel;
import com.valvalia.dronecapture.library.drone.DroneStatus;
import com.valvalia.dronecapture.library.drone.SafetyCheckController;
import com.valvalia.dronecapture.library.maputility.MapStatus;
import com.valvalia.dronecapture.library.maputility.MapWrapper;
import com.valvalia.dronecapture.library.maputility.amap.AMapWrapper;
import com.valvalia.dronecapture.library.maputility.googlemap.GoogleMapsWrapper;
import com.valvalia.dronecapture.library.maputility.region.RectTouchProcessor;
import com.valvalia.dronecapture.library.mission.BuiltinCameraModel;
import com.valvalia.dronecapture.library.mission.IllegalModificationException;
import com.valvalia.dronecapture.library.mission.InvalidMissionPropertyException;
import com.valvalia.dronecapture.library.mission.Mission;
import com.valvalia.dronecapture.library.setting.GeneralSetting;
import com.valvalia.dronecapture.library.ui.mapsettings.MapSettingsDialogFragment;
import com.valvalia.dronecapture.library.ui.missions.SettingsDialogFragment;
import com.valvalia.dronecapture.library.ui.preflight.FlightPreparationDialogFragment;
import com.valvalia.dronecapture.library.util.EventCode;
import com.valvalia.dronecapture.library.util.PrefUtil;
import com.valvalia.dronecapture.library.util.io.FileWriterUtil;
import com.valvalia.dronecapture.library.util.log.LogUtil;
import com.valvalia.maputility.coordinate.Distance;
import com.valvalia.maputility.coordinate.GeoCoordinate2D;
import com.valvalia.maputility.geometry.RectangularRegionData;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply setupDroneControllerIfNeeded, which runs last in onCreate, and
 * activateNewUsbAccessory, which runs when a start is confirmed without a controller. They are
 * expected to assign mDroneController; every drone action in this class checks it for null first.
 */
@SuppressWarnings("ForLoopReplaceableByForEach")
public abstract class MapActivity extends AppCompatActivity {

    private static final String TAG = MapActivity.class.getCanonicalName();

    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.map_altitude_picker) NumberPicker mAltitudePicker;
    /**
     * Shown only while the mission has a non-nil region; onMissionUpdated toggles it together with
     * mPathList.
     */
    @BindView(R.id.map_btn_confirm_path) ImageButton mButtonConfirmPath;
    /**
     * Image level 1 means capture is running and 0 means stopped; the UI refresh runnable sets it
     * on every poll tick.
     */
    @BindView(R.id.map_capture_state) ImageButton mCaptureStateImageButton;
    @BindView(R.id.map_connect_state) ImageButton mConnectStateImageButton;
    /**
     * Progress runs 0 to 100 and maps to the selected path's percentage as 0.0 to 1.0; only user
     * drags write back to the mission.
     */
    @BindView(R.id.map_progress_bar_plan_path) SeekBar mPathProgressBar;
    @BindView(R.id.map_path_list) LinearLayout mPathList;
    /**
     * The list order matters: index i is path id i, and updateProgressView and
     * updatePathSelectorBackground index it directly by path id, so exactly five entries are
     * expected.
     */
    @BindViews({R.id.map_path_planned_1, R.id.map_path_planned_2, R.id.map_path_planned_3, R.id.map_path_planned_4, R.id.map_path_planned_5})
    List<DonutProgress> mPathButtons;
    @BindView(R.id.map_start) ImageButton mButtonStart;
    @BindView(R.id.map_stop) ImageButton mButtonStop;
    /**
     * Child 0 holds the editing controls and child 1 the locked/flight controls; onMissionUpdated
     * and loadMissionIfExist pick between them.
     */
    @BindView(R.id.map_mission_control_flipper) ViewFlipper mMissionControlFlipper;
    @BindView(R.id.map_altitude) TextView mAltitudeTextView;
    @BindView(R.id.map_battery) TextView mBatteryTextView;
    @BindView(R.id.map_estimate_time) TextView mEstimateTimeTextView;
    @BindView(R.id.map_satellite_count) TextView mSatelliteCountTextView;
    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.map_region) TextView mRegionTextView;
    @BindView(R.id.map_speed) TextView mSpeedTextView;
    /**
     * Its width toggles between about 33% and 67% of the parent on each tap; see
     * onVideoPreviewViewClicked.
     */
    @BindView(R.id.preview_media_stream) TextureView mDroneVideoPreviewTextureView;
    @BindView(R.id.map_show_preview) ImageButton mShowVideoPreviewButton;
    @BindView(R.id.toolbar) Toolbar mToolbar;
    @SuppressWarnings("FieldCanBeLocal")
    @BindView(R.id.map_instruction) TextView mToolbarInstructions;
    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.map_instruction_container) LinearLayout mInstructionContainer;

    /**
     * Null until setupMapIfNeeded runs, and replaced whenever the provider is switched, so callers
     * re-read the field instead of caching it.
     */
    @Nullable
    private MapWrapper mMapWrapper;
    @NonNull
    private MapStatus mMapStatus = new MapStatus();
    @Nullable
    Mission mMission;
    @NonNull
    private RectTouchProcessor mRectTouchProcessor = new RectTouchProcessor();

    /**
     * Battery percentage recorded right after a mission is handed to the controller. TASK_FINISHED
     * subtracts the current reading to report power used: for example 100 at start and 62 now
     * gives 38. It defaults to 100 before any start.
     */
    private int mPowerBeforeStart = 100;

    // 在指定 Path 完成后，提示使用其他 Path 拍此未拍到的照片（实现多电池连续拍摄）
    private AlertDialog mPromptNextFlightDialog = null;

    /**
     * True between onStart and onStop. The polling runnable keeps rescheduling itself while
     * disconnected only when this is true.
     */
    private boolean mActivityStarted = false;

    /**
     * Toggled from the menu. When false, new drone positions are not added to the drawn route.
     */
    private boolean mShowFlightRoute = true;
    /**
     * Cleared for good when the log file cannot be opened, so later ticks never retry.
     */
    private boolean mDroneStatusLoggingEnabled = true;
    /**
     * Set on the first poll that finds the drone connected while logging is enabled. Rows are
     * written from the tick after that.
     */
    private boolean mDroneStatusLoggingStarted = false;

    /**
     * Created under the app's external files directory on the first logging tick.
     */
    private static final String DIR_FLIGHT_RECORD = "/flight_record";

    @NonNull
    DroneStatus mDroneStatus = new DJIDroneStatus();

    @Nullable
    DroneController mDroneController = null;

    @Nullable
    private FileWriterUtil mFileWriter = null;

    /**
     * Runs on the main looper and is cleared in onStop. It only carries the delayed preference
     * write from the map provider switch.
     */
    Handler mDelayHandler = new Handler(Looper.getMainLooper());
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity. The
     * polling runnable runs there.
     */
    Handler mDroneStatusUpdateHandler =  new Handler();

    /**
     * Each tick inspects the controller, posts a UI refresh, writes a log row if logging has
     * started, then schedules the next tick. Ticks come every second while disconnected, and only
     * while the activity is started. They come every 200 ms once connected.
     */
    private Runnable mDroneStatusUpdateRunnable = new Runnable() {

        // Starts at 1 s and switches to 200 ms on the first connected tick. It is never set back,
        // so after a disconnect the disconnected branch also reposts every 200 ms.
        private long mRefreshInterval = 1000L;

        @Override
        public void run() {

            if (mDroneController != null) {
                // Called on every tick whether or not the drone is connected.
                mDroneController.inspect();
            }

            // runOnUiThread runs the refresh at once if this tick is already on the UI thread,
            // otherwise it queues the refresh there.
            runOnUiThread(mUIUpdateRunnable);

            if (mDroneStatusLoggingStarted) {
                if (mFileWriter == null) {
                    try {
                        Date currentDate = new Date();
                        // A timestamp to the second gives each log its own file, for example
                        // flight_record_v01_<yyyyMMddHHmmss>.csv.
                        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(currentDate);
                        int version = 1;
                        File externalRoot = getExternalFilesDir(null);
                        File recordDir = new File(externalRoot, DIR_FLIGHT_RECORD);
                        // mkdir returns false when the directory already exists, so isDirectory
                        // accepts that case. The code throws only when the path is neither created
                        // nor a directory.
                        if (!recordDir.mkdir() && !recordDir.isDirectory()) {
                            throw new IOException(recordDir.getAbsolutePath());
                        }
                        // Locale.US keeps the %02d digits ASCII; version 1 formats as v01.
                        File recordFile = new File(recordDir, String.format(Locale.US, "flight_record_v%02d_%s.csv", version, timestamp));
                        mFileWriter = new FileWriterUtil(recordFile);
                        // The header row is written and flushed once, right after the file is
                        // opened and before any status rows.
                        mFileWriter.write(mDroneStatus.getStatusLogHeader()).flush();
                    } catch (IOException | NullPointerException | IllegalArgumentException e) {
                        mFileWriter = null;
                        mDroneStatusLoggingEnabled = false;
                        mDroneStatusLoggingStarted = false;
                        e.printStackTrace();
                    }
                }

                if (mFileWriter != null) {
                    // One status row per tick, flushed at once so rows already written are on disk
                    // if the process dies.
                    mFileWriter.write(mDroneStatus.getStatusLog()).flush();
                }
            }

            // Disconnected or no controller: reschedule only while started. Otherwise, clearing
            // all pending posts on this handler ends polling until the next onStart.
            if (mDroneController == null || !mDroneController.isConnected()) {
                if (mActivityStarted) {
                    mDroneStatusUpdateHandler.postDelayed(this, mRefreshInterval);
                } else {
                    mDroneStatusUpdateHandler.removeCallbacksAndMessages(null);
                }
                return;
            }

            // The connected interval; the next postDelayed uses it.
            mRefreshInterval = 200L;

            if (mDroneStatusLoggingEnabled) {
                // Logging starts here, so the first row is written on the following tick.
                mDroneStatusLoggingStarted = true;
            }

            mDroneStatusUpdateHandler.postDelayed(this, mRefreshInterval);
        }
    };

    /**
     * Pushes the current status values into the toolbar indicators, the map marker and the route.
     * It also advances the started path's finished-waypoint count.
     */
    private Runnable mUIUpdateRunnable = new Runnable() {
        @Override
        public void run() {

            // Level 1 means connected and 0 means disconnected or no controller.
            mConnectStateImageButton.setImageLevel(mDroneController != null && mDroneController.isConnected() ? 1 : 0);
            mCaptureStateImageButton.setImageLevel(mDroneStatus.getIsCaptureStarted() ? 1 : 0);
            mSatelliteCountTextView.setText(Integer.toString(mDroneStatus.getSatelliteCount()));
            mAltitudeTextView.setText(getString(R.string.map_drone_status_altitude, mDroneStatus.getDroneAltitude()));
            mSpeedTextView.setText(getString(R.string.map_drone_status_speed, mDroneStatus.getDroneSpeed()));

            // Battery text changes only for a positive power reading, so a zero reading leaves the
            // previous text on screen. Voltage is appended only when it is positive too.
            if (mDroneStatus.getPowerRemaining() > 0) {
                String batteryText = getString(R.string.map_drone_status_power, mDroneStatus.getPowerRemaining());
                if (mDroneStatus.getBatteryVoltage() > 0) {
                    batteryText += " ";
                    batteryText += getString(R.string.map_drone_status_voltage, mDroneStatus.getBatteryVoltage());
                }
                mBatteryTextView.setText(batteryText);
            }

            LatLng currentLocation = mDroneStatus.getDroneLocationCurrent();
            // Positions within 10 of latitude/longitude 0,0 (as Distance.between measures) are
            // skipped, so a zero fix never moves the marker or extends the route.
            if (currentLocation != null && Distance.between(currentLocation.latitude, currentLocation.longitude, 0, 0) > 10
                    && mMapWrapper != null) {
                float droneHeading = (float) mDroneStatus.getDroneYaw();
                // Yaw at or below zero is shifted by 360, so -90 becomes 270 and exactly 0 becomes
                // 360. Positive values pass through unchanged.
                if (droneHeading <= 0.0f) {
                    droneHeading += 360.0f;
                }
                mMapWrapper.setDroneLocation(currentLocation.latitude, currentLocation.longitude, droneHeading);
                if (mShowFlightRoute) {
                    mMapWrapper.drawDronePath(currentLocation);
                }
            }

            // The start button is reset to level 0 on every tick.
            mButtonStart.setImageLevel(0);

            if (mMission != null) {
                int selectedPathId = mMission.getStartedPathId();
                // Only path ids 0 to 4 index the five-entry progress lists; any other started id,
                // such as -1, skips tracking.
                if (selectedPathId >= 0 && selectedPathId < 5) {
                    int originalWayPoint = mMission.getNumOfFinishedWayPoints().get(selectedPathId);
                    // The finished count is the path's first waypoint id plus the current index
                    // plus one. For example, first 12 and current 2 gives 15.
                    int currentWayPoint = mDroneStatus.getFirstWpId() + mDroneStatus.getCurrentWpId() + 1;
                    // Only forward steps of 1 to 4 are accepted. With 14 stored, readings 15 to 18
                    // are taken, while 14 or less and 19 or more are ignored, so stale or jumping
                    // readings neither rewind nor skip progress.
                    if (currentWayPoint > originalWayPoint && currentWayPoint < originalWayPoint + 5) {
                        mMission.setNumOfFinishedWayPointsAt(selectedPathId, currentWayPoint);
                        // The value is read back after the set, and onMissionUpdated runs only if
                        // the mission actually stored something different.
                        if (mMission.getNumOfFinishedWayPoints().get(selectedPathId) != originalWayPoint) {
                            onMissionUpdated();
                        }
                    }
                }

            }

        }
    };

    /**
     * Maps msg.what to an EventCode. Codes that do not map return false so the message counts as
     * unhandled. This handler also binds to the constructing thread's looper.
     */
    Handler mDroneCallbackHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            EventCode code = EventCode.getEventCode(msg.what);

            if (code == null) {
                return false;
            }

            switch (code) {
                case SHOW_MESSAGE:
                    // SHOW_MESSAGE and SHOW_ERROR senders must put a String in msg.obj, because it
                    // is cast directly.
                    String infoText = (String) msg.obj;
                    showMessageToUser(infoText);
                    break;
                case SHOW_ERROR:
                    String errorText = (String) msg.obj;
                    showErrorToUser(errorText);
                    break;
                case TASK_FINISHED:
                    showMessageToUser(getString(R.string.task_finished));
                    if (mPromptNextFlightDialog != null && mPromptNextFlightDialog.isShowing()) {
                        // 得等它自行消失
                        break;
                    }

                    // The base dialog offers a neutral dismiss and a negative go-home action under
                    // the return-home title. The positive button and the next-path title are added
                    // only when the next-path checks below pass.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                    builder.setNeutralButton(R.string.map_alert_neutral_prompt_next_path, null);
                    builder.setTitle(R.string.map_alert_title_prompt_return_home);
                    builder.setNegativeButton(R.string.map_alert_negative_prompt_next_path, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mDroneController != null) {
                                mDroneController.stopAndGoHome();
                            }
                        }
                    });

                    // next path auto flight
                    try {
                        if (mMission == null) {
                            throw new RuntimeException("TASK_FINISHED: current mission is null");
                        }
                        // Path ids outside 0 to 4 throw. The catch turns that into a toast, and
                        // finally still shows the base dialog.
                        int selectedPath = mMission.getStartedPathId();
                        if (selectedPath < 0 || selectedPath > 4) {
                            throw new RuntimeException();
                        }

                        // When two or fewer unfinished waypoints remain, the path counts as
                        // complete and its percentage is forced to 1.0 before the save below.
                        if (mMission.getUnfinishedPath(selectedPath).size() <= 2) {
                            mMission.setPathPercentageAt(selectedPath, 1.0);
                        }

                        // Saving after the percentage fix makes the stored record include it.
                        saveTask();

                        // A next path is offered only when the last path (4) was not the one
                        // flown, battery is above 30, and the flown path is more than 90% done.
                        // For example, path 1 at 95% with 45% power offers path 2, labelled 3 to
                        // the user.
                        if (selectedPath != 4 && mDroneStatus.getPowerRemaining() > 30 &&
                                mMission.getPathPercentages().get(selectedPath) > 0.9) {
                            // Because path 4 is excluded above, this is simply the next id; the
                            // modulo never wraps here.
                            int nextSelectedPath = (selectedPath + 1) % 5;
                            // The next path is selected before the dialog shows. The positive
                            // button's startMission then starts it through the signal-lost,
                            // caution and confirm dialogs.
                            changePath(nextSelectedPath);

                            int powerUsed = mPowerBeforeStart - mDroneStatus.getPowerRemaining();

                            builder.setMessage(getString(R.string.map_alert_message_prompt_next_path, powerUsed));
                            builder.setTitle(R.string.map_alert_title_prompt_next_path);
                            builder.setPositiveButton(getString(R.string.map_alert_positive_prompt_next_path, nextSelectedPath + 1), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startMission();
                                }
                            });
                        }
                    } catch (Exception | Error e) {
                        Toast.makeText(MapActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        // Kept in the field so the next TASK_FINISHED can see whether it is still
                        // on screen.
                        mPromptNextFlightDialog = builder.create();
                        mPromptNextFlightDialog.show();
                    }

                    break;
                case CAPTURE_STARTED:
                    showMessageToUser("Capture Started");
                    break;
                case CAPTURE_STOPPED:
                    showMessageToUser("Capture Stopped");
                    break;
                case GO_HOME_STARTED:
                    // The mission is saved first. If capture is still running, the user is then
                    // asked whether to stop it.
                    saveTask();
                    if (mDroneStatus.getIsCaptureStarted() && mDroneController != null) {
                        new AlertDialog.Builder(MapActivity.this)
                                .setMessage(R.string.map_alert_message_go_home_started)
                                .setTitle(R.string.map_alert_title_go_home_started)
                                .setPositiveButton(R.string.map_alert_positive_go_home_started, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mDroneController.stopCapture();
                                    }
                                })
                                .setNegativeButton(R.string.map_alert_negative_go_home_started, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create().show();
                    }
                    break;
                case BATTERY_LOW:
                    // Asks before acting. Confirming stops capture, sends the drone home and saves
                    // the mission, while the negative button does nothing.
                    new AlertDialog.Builder(MapActivity.this)
                            .setMessage(getString(R.string.map_alert_message_battery_low, mDroneStatus.getPowerRemaining()))
                            .setTitle(R.string.map_alert_title_battery_low)
                            .setPositiveButton(R.string.map_alert_positive_battery_low, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mDroneController != null) {
                                        mDroneController.stopCapture();
                                        mDroneController.stopAndGoHome();
                                    }
                                    saveTask();
                                }
                            })
                            .setNegativeButton(R.string.map_alert_negative_battery_low, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create().show();
                    break;
                case BATTERY_VERY_LOW:
                    // Unlike BATTERY_LOW, this acts at once with no dialog.
                    if (mDroneController != null) {
                        mDroneController.stopCapture();
                        mDroneController.stopAndGoHome();
                    }
                    saveTask();
                    break;
                case NO_GO_HOME_POINT:
                    Toast.makeText(MapActivity.this, R.string.no_home_point, Toast.LENGTH_LONG).show();
                    break;
                case CAMERA_UPDATED:

                    // The reported camera model is persisted to preferences even when there is no
                    // mission, so resetRegion can use it for the next new mission.
                    BuiltinCameraModel newCameraModel = mDroneStatus.getCameraModel();

                    if (newCameraModel == null) {
                        break;
                    }

                    PrefUtil prefUtil = PrefUtil.getInstance(MapActivity.this);
                    prefUtil.saveCameraModel(newCameraModel);

                    // Reference comparison: the mission is touched only when the model differs
                    // from its current one.
                    if (mMission == null || newCameraModel == mMission.getCameraModel()) {
                        break;
                    }

                    // Editing is forced on so the camera change is accepted even for a locked
                    // mission, then the previous lock state is restored.
                    boolean editingEnabled = mMission.isEditingEnabled();
                    mMission.setEditingEnabled(true);
                    try {
                        mMission.setCameraModel(newCameraModel);
                    } catch (IllegalModificationException e) {
                        e.printStackTrace();
                    }
                    mMission.setEditingEnabled(editingEnabled);

                    onMissionUpdated();

                    break;
                case DEBUG_ERROR_MESSAGE:
                    Toast.makeText(MapActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }

            // Every recognised code reports the message as handled, including codes with no
            // matching case.
            return true;
        }
    });

    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// initialization ///////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    abstract void setupDroneControllerIfNeeded();
    /**
     * Called by startMissionConfirmed when no controller exists.
     */
    abstract void activateNewUsbAccessory();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.LOGD(TAG, "onCreate()");
        setContentView(R.layout.activity_map);

        ButterKnife.bind(this);
        setupToolbar();
        setupAltitudePicker();
        // Kept disabled here; onStart's onMissionUpdated enables it while there is no region or
        // the mission is editable.
        mAltitudePicker.setEnabled(false);
        setupProgressBar();

        // Both stay hidden until a mission with a non-nil region exists.
        mPathList.setVisibility(View.GONE);
        mButtonConfirmPath.setVisibility(View.GONE);

        // Must come before setupMapIfNeeded, which passes mMapStatus to the wrapper.
        mMapStatus.loadStates(this);
        setupMapIfNeeded();
        setupDroneControllerIfNeeded();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_common, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.LOGD(TAG, "onStart()");

        mActivityStarted = true;

        mDroneStatusUpdateHandler.removeCallbacksAndMessages(null);
        mDroneStatusUpdateHandler.postDelayed(mDroneStatusUpdateRunnable, 3000L);

        // Brings the controls in line with mMission on every return to the foreground.
        onMissionUpdated();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Polling is not cancelled here. It ends on the next tick that finds the drone
        // disconnected, or at onDestroy.
        mActivityStarted = false;

        // Besides saving map state, this drops the delayed Google preference write, so a switch to
        // Google less than 10 s before stopping is not persisted.
        mMapStatus.saveStates(this);
        mDelayHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        // Removed before super so no poll tick runs after destruction.
        mDroneStatusUpdateHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    ////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// data interface ////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    public void loadMissionIfExist(long missionId) {
        // If loading throws, mMission keeps its previous value and a toast is shown.
        try {
            mMission = DBManager.loadMission(missionId);
        } catch (InvalidMissionPropertyException e) {
            e.printStackTrace();
            Toast.makeText(MapActivity.this, "Data Corrupted", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mMission != null) {
            LogUtil.LOGD(TAG, "Mission loaded");
            // A loaded mission is locked, its old flight trace is cleared, the picker shows its
            // altitude, and the flight controls are displayed.
            mMission.setEditingEnabled(false);
            if (mMapWrapper != null) {
                mMapWrapper.clearDronePath();
            }
            // NumberPicker.setValue does not fire the value-change listener, so this sync triggers
            // neither changeAltitude nor the 120 m warning.
            int pickerValue = convertAltitudeToPickerValue(mMission.getAltitude());
            mAltitudePicker.setValue(pickerValue);
            mAltitudePicker.setEnabled(false);
            mMissionControlFlipper.setDisplayedChild(1);
            onMissionUpdated();
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// setup interfaces /////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    private void setupToolbar() {
        // The title is hidden, and the navigation icon behaves like the back button.
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // simulate back button press
                MapActivity.this.onBackPressed();
            }
        });
    }

    private void setupAltitudePicker() {
        // 99 entries, indices 0 to 98, labelled 10m up to 500m; index 2 reads "20m".
        final String[] numbers = new String[99];
        for (int i = 0; i <= 98; i++) {
            int altitude = (int) (convertPickerValueToAltitude(i));
            numbers[i] = String.valueOf(altitude).concat("m");
        }
        mAltitudePicker.setDisplayedValues(numbers);
        mAltitudePicker.setMinValue(0);
        mAltitudePicker.setMaxValue(98);
        // The saved default altitude is converted to an index; for example 100 m becomes index 18.
        mAltitudePicker.setValue(convertAltitudeToPickerValue(PrefUtil.DEFAULT_ALTITUDE));
        // Wrapping is off so scrolling past 500 m does not jump back to 10 m.
        mAltitudePicker.setWrapSelectorWheel(false);
        mAltitudePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {

                // Only a move from 120 m or less to above 120 m asks for confirmation, for example
                // index 22 (120 m) to 23 (125 m). Moves that stay above 120 m apply at once.
                final float oldMissionAltitude = convertPickerValueToAltitude(oldVal);
                final float newMissionAltitude = convertPickerValueToAltitude(newVal);

                // warn when the altitude crosses 120 m
                if (oldMissionAltitude <= 120.0f && newMissionAltitude > 120.0f) {
                    new AlertDialog.Builder(MapActivity.this)
                            .setTitle(R.string.map_alert_title_altitude_exceed_limit)
                            .setMessage(R.string.map_alert_message_altitude_exceed_limit)
                            .setPositiveButton(R.string.map_alert_positive_altitude_exceed_limit, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    changeAltitude(newMissionAltitude);
                                }
                            })
                            .setNegativeButton(R.string.map_alert_negative_altitude_exceed_limit, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling restores the old index. setValue does not notify
                                    // the listener, so this neither re-prompts nor changes the
                                    // mission.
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
        mPathProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write back. The programmatic setProgress in updateProgressView
                // reports fromUser false, so it cannot loop. For example, progress 75 stores 0.75.
                if (fromUser && mMission != null) {
                    int selectedPathId = mMission.getSelectedPathId();
                    // The selected path's button is updated immediately, before onMissionUpdated
                    // redraws all five buttons.
                    mPathButtons.get(selectedPathId).setProgress(progress);
                    mMission.setPathPercentageAt(selectedPathId, progress / 100.0);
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

    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// setup map interfaces /////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    public void setupMapIfNeeded() {
        // Creates a map only when none exists; the preference decides AMap versus Google.
        if (mMapWrapper == null) {
            if (PrefUtil.getInstance(MapActivity.this).getIsUsingAMap()) {
                setupAMap();
            } else {
                setupGoogleMapsWithChecking();
            }
        }
    }

    public void setupGoogleMapsWithChecking() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // When Play services are not ready, the platform's resolution dialog is shown with request
        // code -1. If the user cancels it, the Google map is set up anyway.
        int state = apiAvailability.isGooglePlayServicesAvailable(this);
        if (state == ConnectionResult.SUCCESS) {
            setupGoogleMap();
        } else {
            apiAvailability.showErrorDialogFragment(this, state, -1, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // 目前选择忽略错误
                    setupGoogleMap();
                }
            });
        }
    }

    public void setupGoogleMap() {

        // The new wrapper shares mMapStatus and replaces whatever fragment sits in the container.
        // The current mission, possibly null, is drawn right away.
        GoogleMapsWrapper newMapWrapper = new GoogleMapsWrapper();
        newMapWrapper.setMapStatus(mMapStatus);
        this.getFragmentManager().beginTransaction()
                .replace(R.id.map_fragment_container, newMapWrapper)
                .commit();
        mMapWrapper = newMapWrapper;
        mMapWrapper.redrawMission(mMission);
    }

    public void setupAMap() {

        // The current map status is written out before the switch.
        mMapStatus.saveStates(this);

        AMapWrapper newMapWrapper = new AMapWrapper();
        newMapWrapper.setMapStatus(mMapStatus);
        this.getFragmentManager().beginTransaction()
                .replace(R.id.map_fragment_container, newMapWrapper)
                .commit();
        mMapWrapper = newMapWrapper;
        mMapWrapper.redrawMission(mMission);
    }

    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// action bar menu functions ////////////////////
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; anything else falls through to the superclass.
        int id = item.getItemId();
        if (id == R.id.action_map_locate_me) {
            locateUser(true);
            return true;
        }
        if (id == R.id.action_map_locate_region) {
            locateRegion(true);
            return true;
        }

        if (id == R.id.action_map_mission_setting) {
            showSettingsDialog();
            return true;
        }

        if (id == R.id.action_map_map_settings) {
            showMapSettingsDialog();
            return true;
        }

        if (id == R.id.action_dji_account) {
            showDJIAccountDialog();
            return true;
        }

        if (id == R.id.action_map_history) {
            showMissionLibraryDialog();
            return true;
        }

        if (id == R.id.action_map_maptype) {
            if (mMapWrapper == null) {
                return true;
            }
            // Toggles only between NORMAL and HYBRID. Hybrid uses gradient toolbar backgrounds,
            // and the item then offers "normal"; any other map type leaves everything unchanged.
            if (mMapWrapper.getMapType() == MapWrapper.MapType.NORMAL) {
                mMapWrapper.setMapType(MapWrapper.MapType.HYBRID);
                mToolbar.setBackgroundResource(R.drawable.background_toolbar_gradient);
                mInstructionContainer.setBackgroundResource(R.drawable.background_toolbar_instruction_gradient);
                item.setIcon(R.drawable.ic_map_type_hybrid);
                item.setTitle(R.string.map_action_type_normal);
            } else if (mMapWrapper.getMapType() == MapWrapper.MapType.HYBRID) {
                mMapWrapper.setMapType(MapWrapper.MapType.NORMAL);
                mToolbar.setBackgroundResource(R.drawable.background_toolbar_solid);
                mInstructionContainer.setBackgroundResource(R.drawable.background_toolbar_instruction_solid);
                item.setIcon(R.drawable.ic_globe_white);
                item.setTitle(R.string.map_action_type_hybrid);
            }
            return true;
        }

        if (id == R.id.action_map_show_route) {
            // The flag and checkmark flip even without a map. Turning the route back on draws the
            // whole recorded route from the status object, not just the newest point.
            mShowFlightRoute = !mShowFlightRoute;
            item.setChecked(mShowFlightRoute);
            if (mMapWrapper == null) {
                return true;
            }
            if (mShowFlightRoute) {
                mMapWrapper.drawDronePath(mDroneStatus.getDroneFlightRoute());
            } else {
                mMapWrapper.clearDronePath();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// functions called by drone ////////////////////
    ////////////////////////////////////////////////////////////////////////////

    @UiThread
    private void showMessageToUser(String message) {

        // change text
        mToolbarInstructions.setText(message);

        // animate it
        Animation animation = new AlphaAnimation(0.1f, 1.0f);
        animation.setDuration(500);

        mToolbarInstructions.startAnimation(animation);

    }

    @UiThread
    private void showErrorToUser(String message) {

        // Has only a dismiss button, which closes the dialog.
        new AlertDialog.Builder(MapActivity.this)
                .setTitle(R.string.error_dialog_title)
                .setMessage(message)
                .setNegativeButton(R.string.error_dialog_dismiss, null)
                .create().show();
    }

    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// UI related functions /////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("unused")
    @OnClick(R.id.map_altitude_help)
    @UiThread
    public void showAltitudeHelp() {
        new AlertDialog.Builder(MapActivity.this)
                .setMessage(R.string.map_alert_message_pick_altitude)
                .setTitle(R.string.map_alert_title_pick_altitude)
                .setPositiveButton(R.string.map_alert_positive_pick_altitude, null)
                .create().show();
    }

    @UiThread
    public void showSettingsDialog() {
        // Create an instance of the dialog fragment and show it
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment existFragment = getFragmentManager().findFragmentByTag("settings_dialog");
        if (existFragment != null) {
            if (existFragment.isVisible()) {
                return;
            } else {
                transaction.remove(existFragment);
            }
        }
        transaction.addToBackStack(null);
        DialogFragment dialog = SettingsDialogFragment.newInstance(new SettingsDialogFragment.OnSettingsChangedListener() {

            // Unlocks a locked mission when a setting is changed.
            void onSettingsChanged() {
                if (mMission != null && !mMission.isEditingEnabled()) {
                    Toast.makeText(MapActivity.this, "Mission Unlocked", Toast.LENGTH_SHORT).show();
                    mMission.setEditingEnabled(true);
                }
            }

            @Override
            public float getOverlap() {
                // Without a mission the dialog shows the saved preference values, the same ones
                // resetRegion applies to a new mission.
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
                // Each change unlocks a locked mission, applies the value and refreshes. The value
                // is always saved to preferences, so later new missions inherit it.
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
                // Same flow as overlap: unlock, apply, refresh, then persist.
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
            public void onCameraTiltChange(float degrees) {
                // Same flow for camera tilt.
                if (mMission != null) {
                    if (!mMission.isEditingEnabled()) {
                        Toast.makeText(MapActivity.this, "Mission Unlocked", Toast.LENGTH_SHORT).show();
                        mMission.setEditingEnabled(true);
                    }
                    try {
                        mMission.setCameraTilt(degrees);
                    } catch (IllegalModificationException e) {
                        e.printStackTrace();
                    }
                    onMissionUpdated();
                }
                PrefUtil.getInstance(MapActivity.this).saveCameraTilt(degrees);
            }

        });
        // show commits the transaction built above under the tag that the visibility check looks
        // up.
        dialog.show(transaction, "settings_dialog");
    }

    @UiThread
    public void showMapSettingsDialog() {
        // Create an instance of the dialog fragment and show it
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment existFragment = getFragmentManager().findFragmentByTag("map_setting_dialog");
        if (existFragment != null) {
            if (existFragment.isVisible()) {
                return;
            } else {
                transaction.remove(existFragment);
            }
        }
        transaction.addToBackStack(null);
        DialogFragment dialog = MapSettingsDialogFragment.newInstance(new MapSettingsDialogFragment.OnSettingsChangedListener() {
            @Override
            public MapSettingsDialogFragment.MapProvider getMapProvider() {
                // The provider is derived from the wrapper's runtime class; no map yields NONE.
                if (mMapWrapper instanceof GoogleMapsWrapper) {
                    return MapSettingsDialogFragment.MapProvider.GOOGLE;
                } else if (mMapWrapper instanceof AMapWrapper) {
                    return MapSettingsDialogFragment.MapProvider.AUTONAVI;
                } else {
                    return MapSettingsDialogFragment.MapProvider.NONE;
                }
            }

            @Override
            public void onMapProviderChanged(MapSettingsDialogFragment.MapProvider provider) {
                switch (provider) {
                    case GOOGLE:
                        setupGoogleMapsWithChecking();
                        // The Google choice is persisted only after 10 s. Choosing AutoNavi
                        // cancels that pending write and persists at once, and onStop also cancels
                        // it.
                        mDelayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PrefUtil.getInstance(MapActivity.this).saveIsUsingAMap(false);
                            }
                        }, 10000);

                        break;
                    case AUTONAVI:
                        mDelayHandler.removeCallbacksAndMessages(null);
                        setupAMap();
                        PrefUtil.getInstance(MapActivity.this).saveIsUsingAMap(true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public boolean isCoordinateCalibrationEditable() {
                // Calibration can be toggled only while Google is the provider. With AutoNavi it
                // always reports as enabled.
                return getMapProvider() == MapSettingsDialogFragment.MapProvider.GOOGLE;
            }

            @Override
            public boolean isCoordinateCalibrationEnabled() {
                return getMapProvider() == MapSettingsDialogFragment.MapProvider.AUTONAVI
                        || GeneralSetting.INSTANCE.isCoordinateCalibrationEnabled();
            }

            @Override
            public void onCoordinateCalibrationChanged(boolean enabled) {
                // Updates the global setting and the preference. The toast tells the user a
                // restart is needed for it to apply.
                GeneralSetting.INSTANCE.setCoordinateCalibrationEnabled(enabled);
                PrefUtil.getInstance(MapActivity.this).saveCoordinateCalibrationEnabled(enabled);
                Toast.makeText(MapActivity.this, R.string.map_settings_need_restart, Toast.LENGTH_SHORT).show();
            }

        });
        dialog.show(transaction, "map_setting_dialog");
    }

    @UiThread
    public void showDJIAccountDialog() {
        // Create an instance of the dialog fragment and show it
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Same show-once pattern as the other dialog fragments.
        Fragment existFragment = getFragmentManager().findFragmentByTag("dji_user_account_dialog");
        if (existFragment != null) {
            if (existFragment.isVisible()) {
                return;
            } else {
                transaction.remove(existFragment);
            }
        }
        transaction.addToBackStack(null);
        DJIAccountDialogFragment dialog = DJIAccountDialogFragment.newInstance();
        dialog.show(transaction, "dji_user_account_dialog");
    }

    @UiThread
    public void showMissionLibraryDialog() {
        // The database order is reversed for display, and each row is labelled with the mission's
        // saved date string.
        final List<MissionModel> missions = DBManager.readAllDBFlowMissions();
        Collections.reverse(missions);
        CharSequence items[] = new CharSequence[missions.size()];
        for (int i = 0; i < missions.size(); i++) {
            items[i] = missions.get(i).getDate();
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.mission_library)
                .setSingleChoiceItems(items, -1, null)
                .setPositiveButton(R.string.mission_library_load, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The checked row indexes into the same reversed list, so position maps
                        // straight to the mission shown.
                        int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        if (position >= 0 && position < missions.size()) {
                            MapActivity.this.loadMissionIfExist(missions.get(position).getId());
                        }
                    }
                })
                .setNeutralButton(R.string.mission_library_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        // A position of -1 means nothing was checked.
                        if (position >= missions.size() || position == -1) {
                            return;
                        }
                        LogUtil.LOGD(TAG, missions.get(position).getDate());
                        // Removes the selected record from storage; the list shown in this dialog
                        // is not rebuilt.
                        missions.get(position).delete();
                    }
                })
                .setNegativeButton(R.string.mission_library_cancel, null)
                .show();
    }

    @OnClick(R.id.map_capture_state)
    @UiThread
    public void showCaptureStatusDialog() {
        // Lets the user start capture (positive) or stop capture (negative). With no controller,
        // both buttons do nothing.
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
                })
                .show();
    }

    @UiThread
    public void showFlightPreparationDialog() {
        // Same show-once pattern; the delegate returns the controller's safety-check controller,
        // or null when there is no controller.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment existFragment = getFragmentManager().findFragmentByTag("flight_preparation_dialog");
        if (existFragment != null) {
            if (existFragment.isVisible()) {
                return;
            } else {
                transaction.remove(existFragment);
            }
        }
        transaction.addToBackStack(null);
        FlightPreparationDialogFragment fragment = new FlightPreparationDialogFragment();
        fragment.setDelegate(new FlightPreparationDialogFragment.FlightPreparationDelegate() {
            @Override
            public SafetyCheckController getSafetyCheckController() {
                return mDroneController != null ? mDroneController.getSafetyCheckController() : null;
            }
        });
        fragment.show(transaction, "flight_preparation_dialog");
    }

    @OnClick(R.id.map_stop)
    @UiThread
    public void stopMission() {
        // Item 0 resets the region and item 1 stops the running mission.
        AlertDialog.Builder dialog = new AlertDialog.Builder(MapActivity.this);
        dialog.setItems(new CharSequence[]{
                getString(R.string.map_alert_item_stop_reset_region),
                getString(R.string.map_alert_item_stop_stop_mission)
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                resetRegion();
                                break;
                            case 1:
                                if (mDroneController != null) {
                                    mDroneController.stopMission();
                                }
                                break;
                            default:break;
                        }
                    }
                });
        dialog.show();
    }

    @OnClick(R.id.map_start)
    public void startMission() {
        if (mMission == null) {
            if (GeneralSetting.INSTANCE.isDebugMode()) {
                Toast.makeText(this, "mission == null in startMission", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        startMissionSignalLostSettings(mMission);
    }

    @UiThread
    public void startMissionSignalLostSettings(@NonNull final Mission mission) {
        // The false default matches preselected item 0, and picking item 1 sets continue. The flag
        // is written as soon as the choice changes, even if the dialog is later cancelled.
        mission.setContinueOnSignalLost(false);
        new AlertDialog.Builder(MapActivity.this)
                .setTitle(R.string.map_alert_title_signal_lost_behavior)
                .setSingleChoiceItems(R.array.map_alert_choice_signal_lost_behavior, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mission.setContinueOnSignalLost(which == 1);
                    }
                })
                .setPositiveButton(R.string.map_alert_positive_signal_lost_behavior, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startMissionCaution(mission);
                    }
                })
                .setNegativeButton(R.string.map_alert_negative_signal_lost_behavior, null)
                .show();
    }

    @UiThread
    public void startMissionCaution(@NonNull final Mission mission) {

        DroneController controller = mDroneController;

        // Falls back to DroneModel.UNKNOWN so the message can be built without a controller.
        DroneModel model = controller != null ? controller.getDroneType() : DroneModel.UNKNOWN;

        // The message shows the model name and the selected path's altitude, truncated to whole
        // metres.
        String message = getString(R.string.map_alert_message_start,
                model.getModelName(),
                mMission.getAltitudeList().get(mMission.getSelectedPathId()).intValue()
        );

        AlertDialog.Builder dialog = new AlertDialog.Builder(MapActivity.this);
        dialog.setMessage(message);
        dialog.setTitle(R.string.map_alert_title_start);
        dialog.setNegativeButton(R.string.map_alert_negative, null);
        dialog.setPositiveButton(R.string.map_alert_start_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startMissionConfirmed(mission);
            }
        });

        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    private void startMissionConfirmed(@NonNull Mission mission) {

        DroneController controller = mDroneController;

        // Without a controller, the user is told the drone is disconnected and the subclass is
        // asked to activate the accessory. No mission starts.
        if (controller == null) {
            showMessageToUser(getString(R.string.drone_disconnected));
            activateNewUsbAccessory();
            return;
        }

        controller.startMission(mission);
        // Recorded after the hand-off; TASK_FINISHED uses it to compute power used.
        mPowerBeforeStart = mDroneStatus.getPowerRemaining();
    }

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// methods ////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    /**
     *  locks the current mission for flight and saves it
     */
    public void confirmMission() {

        // In debug mode a missing mission throws; otherwise the call is ignored.
        if (mMission == null) {
            if (GeneralSetting.INSTANCE.isDebugMode()) {
                throw new RuntimeException("confirmMission: Mission == null");
            }
            return;
        }

        // Order matters: path 0 is selected, the mission is locked, the UI switches to the flight
        // controls, the region is framed without animation, and finally the mission is saved with
        // a map snapshot.
        changePath(0);
        mMission.setEditingEnabled(false);
        onMissionUpdated();
        locateRegion(false);
        saveTask();
    }

    public void saveTask() {

        // Nothing is saved without a map, because every save includes a snapshot thumbnail.
        if (mMapWrapper == null) {
            return;
        }

        MapWrapper.SnapshotReadyCallback callback = new MapWrapper.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(@Nullable Bitmap snapshot) {
                if (snapshot == null) {
                    if (GeneralSetting.INSTANCE.isDebugMode()) {
                        Toast.makeText(MapActivity.this, "save task: snapshot is null", Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                if (mMission == null) {
                    if (GeneralSetting.INSTANCE.isDebugMode()) {
                        Toast.makeText(MapActivity.this, "save task: mission is null", Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                // Thumbnails are at most a quarter of the screen width, with the aspect kept in
                // integer math. For example, a 1080 px screen gives 270, and a 1600x900 snapshot
                // becomes 270x151.
                int scaledWidth = screenWidth / 4;

                if (snapshot.getWidth() > scaledWidth) {
                    int scaledHeight = snapshot.getHeight() * scaledWidth / snapshot.getWidth();
                    snapshot = Bitmap.createScaledBitmap(snapshot, scaledWidth, scaledHeight, true);
                }

                final ByteArrayOutputStream thumbnail = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 0 has no effect on the image.
                snapshot.compress(Bitmap.CompressFormat.PNG, 0, thumbnail);

                Date now = new Date();
                // This date string is what the mission library dialog later lists.
                String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(now);

                DBManager.saveMission(mMission, date, thumbnail.toByteArray());
            }
        };

        // The snapshot is taken about one second later, in onFinish. mMission is read at that
        // moment, so edits made during that second are what gets saved.
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }
            @Override
            public void onFinish() {
                // mMapWrapper is read when the timer fires, so a provider switch in between
                // snapshots the new map.
                mMapWrapper.snapshot(callback);
            }
        }.start();
    }

    public void locateRegion(boolean animate) {
        if (mMapWrapper != null && mMission != null) {
            // Does nothing unless both a map and a mission exist.
            mMapWrapper.locateMyRegion(mMission.getRegion(), animate);
        }
    }

    /**
     *  This function first checks the drone's location
     *  If drone has no GPS signal, it will center on user location
     *
     *  @param animate whether the camera movement is animated or not
     */
    public void locateUser(boolean animate) {
        if (mMapWrapper == null) {
            return;
        }

        // A valid drone position wins and is shown at the large zoom level, always animated
        // whatever the argument says. Otherwise the map's own user location is tried.
        LatLng droneLocation = mDroneStatus.getDroneLocationCurrent();
        if (droneLocation != null && isLocationLegal(droneLocation.latitude, droneLocation.longitude)) {
            mMapWrapper.locate(droneLocation, MapWrapper.ZoomLevel.LARGE, true);
        } else if(!mMapWrapper.locateUser(animate)) {
            // If the map cannot locate the user, location permissions are requested. On grant the
            // map is told and locates again with animation.
            Toast.makeText(this, R.string.map_alert_locating, Toast.LENGTH_SHORT).show();
            // location related functions will be resumed after permission granted
            new RxPermissions(this)
                    .request(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    )
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(@io.reactivex.annotations.NonNull Boolean granted) throws Exception {
                            if (granted) {
                                mMapWrapper.onLocationPermissionGranted();
                                mMapWrapper.locateUser(true);
                            }
                        }
                    });
        }
    }

    public void changeAltitude(float altitude) {

        // Errors are reported only in debug mode. onMissionUpdated runs even with no mission, so
        // the UI still refreshes.
        if (mMission != null) {
            try {
                mMission.setAltitude(altitude);
            } catch (IllegalModificationException e) {
                e.printStackTrace();
                if (GeneralSetting.INSTANCE.isDebugMode()) {
                    Toast.makeText(MapActivity.this, "Illegal Modification", Toast.LENGTH_SHORT).show();
                }
            } catch (InvalidMissionPropertyException e) {
                e.printStackTrace();
                if (GeneralSetting.INSTANCE.isDebugMode()) {
                    Toast.makeText(MapActivity.this, "Invalid Mission Property", Toast.LENGTH_SHORT).show();
                }
            }
        }

        onMissionUpdated();
    }

    public void changePath(int pathId) {
        // No range check here; callers pass ids 0 to 4, which the five-entry path lists require.
        if (mMission == null) {
            return;
        }
        mMission.setSelectedPathId(pathId);
        onMissionUpdated();
    }

    @OnClick({R.id.map_path_planned_1, R.id.map_path_planned_2, R.id.map_path_planned_3, R.id.map_path_planned_4, R.id.map_path_planned_5})
    public void changePath(View view) {
        try {
            // Button tags are read as 1-based numbers. ((id-1)%5+5)%5 maps 1 to 0 and 5 to 4, and
            // wraps the rest: 0 gives 4, 6 gives 0, -1 gives 3.
            int pathId = Integer.parseInt(view.getTag().toString());
            changePath(((pathId - 1) % 5 + 5) % 5);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            LogUtil.LOGD(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @OnLongClick({R.id.map_path_planned_1, R.id.map_path_planned_2, R.id.map_path_planned_3, R.id.map_path_planned_4, R.id.map_path_planned_5})
    public boolean toggleProgressBarVisibility(View view) {
        // A long press first selects the path, then shows or hides the seek bar. Returning true
        // consumes the press so no click fires as well.
        changePath(view);
        if (mPathProgressBar.getVisibility() != View.VISIBLE) {
            mPathProgressBar.setVisibility(View.VISIBLE);
        } else {
            mPathProgressBar.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     *  force resetting original region
     */
    @OnClick(R.id.map_clear_region)
    public void resetRegion() {

        // Three outcomes when the map has a center: no mission creates one, an editable mission
        // gets a fresh region, and a locked mission is only unlocked.
        if (mMapWrapper == null) {
            return;
        }

        mMapWrapper.clearDronePath();

        GeoCoordinate2D center = mMapWrapper.getMapCenter();
        if (center == null) {
            Toast.makeText(this, "Map not loaded", Toast.LENGTH_SHORT).show();
        } else {
            // The region is reset to its default shape, then centred on the current map center.
            RectangularRegionData region = new RectangularRegionData();
            region.reset();
            region.setPosition(center);

            if (mMission == null) {
                try {
                    // A new mission takes the picker's altitude. The camera model comes from the
                    // drone status, then preferences, then DJI_PHANTOM_3. Overlap, sidelap and
                    // tilt come from preferences.
                    mMission = new Mission(region, convertPickerValueToAltitude(mAltitudePicker.getValue()));
                    PrefUtil prefUtil = PrefUtil.getInstance(this);
                    try {
                        BuiltinCameraModel cameraModel = mDroneStatus.getCameraModel();
                        if (cameraModel == null) {
                            cameraModel = prefUtil.getCameraModel();
                        }
                        if (cameraModel == null) {
                            cameraModel = BuiltinCameraModel.DJI_PHANTOM_3;
                        }
                        mMission.setCameraModel(cameraModel);
                        mMission.setOverlap(prefUtil.getOverlap());
                        mMission.setSidelap(prefUtil.getSidelap());
                        mMission.setCameraTilt(prefUtil.getCameraTilt());
                    } catch (IllegalModificationException e) {
                        e.printStackTrace();
                        Toast.makeText(MapActivity.this, "Illegal Modification", Toast.LENGTH_SHORT).show();
                    }
                } catch (InvalidMissionPropertyException e) {
                    e.printStackTrace();
                    Toast.makeText(MapActivity.this, "Invalid Property", Toast.LENGTH_SHORT).show();
                }
            } else if (mMission.isEditingEnabled()) {
                try {
                    // The id is cleared to -1, the region is replaced, path 0 is selected and
                    // every path percentage is set to zero.
                    mMission.setId(-1L);
                    mMission.setRegion(region);
                    mMission.setSelectedPathId(0);
                    for (int i = 0; i < mMission.getPathPercentages().size(); i++) {
                        mMission.setPathPercentageAt(i, 0.0);
                    }
                } catch (InvalidMissionPropertyException e) {
                    Toast.makeText(MapActivity.this, "Invalid Property", Toast.LENGTH_SHORT).show();
                } catch (IllegalModificationException e) {
                    e.printStackTrace();
                }
            } else {
                // A locked mission keeps its region; pressing reset again is needed to replace it.
                mMission.setEditingEnabled(true);
                Toast.makeText(MapActivity.this, "Mission Unlocked", Toast.LENGTH_SHORT).show();
            }
        }
        // Runs even when the map had no center, then animates to the mission region if there is
        // one.
        onMissionUpdated();
        locateRegion(true);
    }

    @OnClick(R.id.map_show_preview)
    public void showVideoPreviewView() {
        // Shows the video preview at its current width and hides the button that opened it.
        mDroneVideoPreviewTextureView.setVisibility(View.VISIBLE);
        mShowVideoPreviewButton.setVisibility(View.GONE);
    }

    @OnClick(R.id.preview_media_stream)
    public void onVideoPreviewViewClicked() {
        final PercentFrameLayout.LayoutParams params = (PercentFrameLayout.LayoutParams) this.mDroneVideoPreviewTextureView.getLayoutParams();
        final PercentLayoutHelper.PercentLayoutInfo info = params.getPercentLayoutInfo();

        // Widths within 0.1 of 33% grow to 67%. Widths near 67% shrink back to 33% and hide the
        // preview behind the show button. Other widths stay as they are.
        if (Math.abs(info.widthPercent - 0.33f) < 0.1f) {
            info.widthPercent = 0.67f;
        } else if (Math.abs(info.widthPercent - 0.67f) < 0.1f) {
            info.widthPercent = 0.33f;
            this.mDroneVideoPreviewTextureView.setVisibility(View.GONE);
            this.mShowVideoPreviewButton.setVisibility(View.VISIBLE);
        }

        info.fillLayoutParams(new ViewGroup.LayoutParams(params.width, 0), 0, 0);
        // requestLayout makes the percent layout measure again using the changed widthPercent.
        this.mDroneVideoPreviewTextureView.requestLayout();
    }

    public boolean processTouchEvent(MotionEvent motionEvent) {
        // Returns false, leaving the touch unconsumed, when there is no map or mission or the
        // mission is locked.
        if (mMapWrapper == null || mMission == null || !mMission.isEditingEnabled()) {
            return false;
        }

        // Off-map points that cannot be projected return false.
        GeoCoordinate2D position = mMapWrapper.projectScreenLocation(new Point((int) motionEvent.getX(), (int) motionEvent.getY()));

        if (position == null) {
            return false;
        }

        RectangularRegionData newRegion;
        try {
            RectangularRegionData originalRegion = mMission.getRegion();
            // The processor edits a copy, so the mission's region changes only when the processor
            // reports a change.
            newRegion = new RectangularRegionData(originalRegion);
            boolean regionChanged = mRectTouchProcessor.processTouchEvent(
                    motionEvent,
                    mMapWrapper,
                    newRegion
            );

            if (regionChanged) {
                mMission.setRegion(newRegion);
            } else {
                return false;
            }
        } catch (InvalidMissionPropertyException e) {
            Toast.makeText(MapActivity.this, "Invalid Mission Property", Toast.LENGTH_SHORT).show();
            return false;
        } catch (IllegalModificationException e) {
            if (GeneralSetting.INSTANCE.isDebugMode()) {
                // In debug mode a rejected edit crashes; otherwise the touch is simply not
                // consumed.
                throw new RuntimeException("process touch event: " + e.getMessage());
            } else {
                return false;
            }
        }

        onMissionUpdated();
        return true;
    }

    @OnClick(R.id.map_btn_confirm_path)
    public void showConfirmPathDialog() {
        // Confirming needs a mission with a non-nil region. In debug mode a missing one throws;
        // otherwise the user gets a toast.
        if (mMission == null || mMission.getRegion().isNil()) {
            if (GeneralSetting.INSTANCE.isDebugMode()) {
                throw new RuntimeException("showConfirmPathDialog: mission == null");
            } else {
                Toast.makeText(MapActivity.this, R.string.map_alert_require_set_path, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        new AlertDialog.Builder(MapActivity.this)
                .setMessage(R.string.map_alert_message_confirm_task)
                .setTitle(R.string.map_alert_title_confirm_task)
                .setNegativeButton(R.string.map_alert_negative, null)
                .setPositiveButton(R.string.map_alert_confirm_task_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmMission();
                    }
                })
                .create().show();
    }

    /**
     * Central refresh after any mission change: visibility, lock-dependent controls, map overlay,
     * region size, time estimate, progress and path icons, all read from mMission.
     */
    public void onMissionUpdated() {
        LogUtil.LOGD(TAG, "mission updated");

        boolean hasRegion = mMission != null && !mMission.getRegion().isNil();

        if (hasRegion) {
            // Views are toggled only when they are out of step. Showing also shows the seek bar,
            // while hiding leaves the seek bar as it is.
            if (mPathList.getVisibility() != View.VISIBLE || mButtonConfirmPath.getVisibility() != View.VISIBLE) {
                mPathList.setVisibility(View.VISIBLE);
                mPathProgressBar.setVisibility(View.VISIBLE);
                mButtonConfirmPath.setVisibility(View.VISIBLE);
            }
        } else {
            if (mPathList.getVisibility() == View.VISIBLE || mButtonConfirmPath.getVisibility() == View.VISIBLE) {
                mPathList.setVisibility(View.GONE);
                mButtonConfirmPath.setVisibility(View.GONE);
            }
        }

        // correctly update differnt buttons according to mission state
        if (!hasRegion || mMission.isEditingEnabled()) {
            mAltitudePicker.setEnabled(true);
            mMissionControlFlipper.setDisplayedChild(0);
        } else {
            mAltitudePicker.setEnabled(false);
            mMissionControlFlipper.setDisplayedChild(1);
        }

        // Each helper tolerates a null mission.
        updateMissionOnMap(mMission);
        updateRegionSizeText(mMission);
        updateMissionTimeText(mMission);
        updateProgressView(mMission);
        updatePathSelectorBackground(mMission);
    }

    public void updateMissionOnMap(@Nullable Mission mission) {
        if (mMapWrapper != null) {
            mMapWrapper.redrawMission(mission);
        }
    }

    public void updateRegionSizeText(@Nullable Mission mission) {
        if (mission == null || mission.getRegion().isNil()) {
            mRegionTextView.setText(getString(R.string.map_drone_status_region_NA));
        } else {
            RectangularRegionData region = mission.getRegion();
            double width = region.getWidth();
            double height = region.getHeight();
            // Width and height are truncated to whole units for display.
            mRegionTextView.setText(getString(R.string.map_drone_status_region, (int) width, (int) height));
        }
    }

    public void updateMissionTimeText(@Nullable Mission mission) {

        if (mission == null) {
            mEstimateTimeTextView.setText(getString(R.string.map_drone_status_estimate_time_NA));
        } else {
            // (int) binds before the division, so 754.9 becomes 754 and shows as 12 and 34 (754/60
            // and 754%60).
            float time = mission.estimateTime(null);
            mEstimateTimeTextView.setText(getString(R.string.map_drone_status_estimate_time, (int) time/60, (int) time%60));
        }
    }

    private void updateProgressView(@Nullable Mission mission) {
        if (mission == null) {
            return;
        }

        // progress buttons
        for (int i = 0; i < 5; i++) {
            double progressPercent = mission.getPathPercentages().get(i);
            // Math.rint rounds halves to even, so 0.125 shows 12 and 0.135 shows 14.
            mPathButtons.get(i).setProgress((int) Math.rint(progressPercent * 100));
        }

        // progress bar
        int selectedPathId = mission.getSelectedPathId();
        // The seek bar always reflects the selected path only.
        double progressPercent = mission.getPathPercentages().get(selectedPathId);
        mPathProgressBar.setProgress((int) Math.rint(progressPercent * 100));
    }

    /**
     * @param mission current mission
     */
    public void updatePathSelectorBackground(@Nullable Mission mission) {

        if (mission == null) {
            return;
        }

        int selectedPath = mission.getSelectedPathId();
        List<Double> cameraBearings = mission.getCameraBearings();

        // Exactly five bearings are required. The selected path gets white text on the indicator
        // background. Path 0 gets the orthographic icon, and the others an oblique icon rotated by
        // their bearing.
        if (cameraBearings.size() == 5) {
            for (int i = 0; i < 5; i++) {
                DonutProgress progressTextView = mPathButtons.get(i);
                if (i == selectedPath) {
                    progressTextView.setTextColor(Color.rgb(255, 255, 255));
                    progressTextView.setBackgroundResource(R.drawable.background_path_indicator);
                } else {
                    progressTextView.setTextColor(Color.argb(0, 0, 0, 0));
                    if (i == 0) {
                        progressTextView.setBackgroundResource(R.drawable.map_path_indicator_ortho);
                    } else {
                        double angle = cameraBearings.get(i);
                        // mutate gives each button its own drawable state, so setting one level
                        // does not rotate the others.
                        RotateDrawable rotateDrawable = (RotateDrawable) ((ContextCompat.getDrawable(this, R.drawable.map_path_indicator_oblique_rotate)).mutate());
                        // The bearing in degrees is scaled to a drawable level out of 10000, so 90
                        // degrees becomes 2500. Results of 1 or less are clamped to 1.
                        int level = (int) (angle * 10000 / 360);
                        rotateDrawable.setLevel(level > 1 ? level : 1);
                        rotateDrawable.invalidateSelf();
                        progressTextView.setBackground(rotateDrawable);
                    }
                }
            }
        } else {
            // With the wrong number of bearings, debug mode crashes and release mode leaves the
            // icons unchanged.
            if (GeneralSetting.INSTANCE.isDebugMode()) {
                throw new RuntimeException("invalid cameraBearings");
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// static utility functions /////////////////////
    ////////////////////////////////////////////////////////////////////////////

    // picker values map to altitudes from 10 m in 5 m steps
    public static int convertAltitudeToPickerValue(float altitude) {
        // Truncating integer division: 120 gives 22, and 117 gives 21 (115 m). Values from 6 to 14
        // give 0, and lower ones go negative.
        return ((int) altitude - 10) / 5;
    }

    public static boolean isLocationLegal(double latitude, double longitude) {
        // Rejects the poles and the antimeridian by strict bounds, and any point within 10 of 0,0
        // or of -1,-1 as Distance.between measures.
        return (latitude > -90 && latitude < 90 &&
                longitude > -180 && longitude < 180 &&
                Distance.between(latitude, longitude, 0, 0) > 10 &&
                Distance.between(latitude, longitude, -1, -1) > 10
        );
    }

    public static float convertPickerValueToAltitude(int pickerValue) {
        // Index 0 is 10 m, 22 is 120 m and 98 is 500 m.
        return pickerValue * 5 + 10;
    }
}
