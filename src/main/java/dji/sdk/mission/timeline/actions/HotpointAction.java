/*
 * Runs a hotpoint mission as one timeline action and ends it once the aircraft has circled a
 * chosen angle around the hotpoint. run finds the aircraft's flight controller, resets the per-run
 * fields, marks the action running and asks the mission operator to start, with failed starts
 * retried through the base class's retry counter. Each latitude or longitude change polls the
 * flight controller state, and each valid GPS fix adds the signed angle swept since the previous
 * fix to a running total. When that total comes within the threshold of the target, a retried stop
 * command is sent; finishRun is reached from the operator listener's finish callback, a stop
 * error, or stop().
 */
package dji.sdk.mission.timeline.actions;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dji.common.error.DJIError;
import dji.common.error.DJIMissionError;
import dji.common.error.DJISDKError;
import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.LocationCoordinate3D;
import dji.common.mission.hotpoint.HotpoinMissionEvent;
import dji.common.mission.hotpoint.HotpointMission;
import dji.common.model.LocationCoordinate2D;
import dji.common.util.CommonCallbacks;
import dji.common.util.LocationUtils;
import dji.keysdk.FlightControllerKey;
import dji.keysdk.KeyManager;
import dji.keysdk.callback.KeyListener;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.mission.MissionControl;
import dji.sdk.mission.hotpoint.HotpointMissionOperatorListener;
import dji.sdk.products.Aircraft;
import dji.sdk.sdkmanager.DJISDKManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class HotpointAction extends MissionAction{

    /**
     * Target of one full circle, used when no angle is passed to the constructor.
     */
    private static final float DEFAULT_SURROUND_ANGLE = 360 ;//surround angle for default value
    /**
     * Tolerance in degrees for the stop check, so with a 360 target a stop is requested once the
     * total's magnitude is between 340 and 380.
     */
    private static final int ANGLE_THRESHOLD = 20 ;  //the angle threshold for mission finish

    private HotpointMission hotpointMission ;
    private FlightController flightController ;
    //check the aircraft location change
    private KeyListener latitudeListener ;
    private KeyListener longitudeListener ;
    //check whether mission is started
    private AtomicBoolean isMissionStarted = new AtomicBoolean(false) ;
    //point that record the start location of the aircraft
    private double startLatitude = Double.MIN_VALUE ;
    /**
     * Double.MIN_VALUE in both fields means no valid fix has been seeded since the last reset;
     * after the first fix these hold the previous fix, not the starting one.
     */
    private double startLongitude = Double.MIN_VALUE ;
    //accumulate the total rotation angle of the aircraft
    private double totalSurroundingAngle = 0 ;
    //surround degree
    private double surroundingAngle = DEFAULT_SURROUND_ANGLE ;

    /**
     * Constructor for HotpointAction
     *
     * @param hotpointMission HotpointMission instance
     */
    public HotpointAction(HotpointMission hotpointMission) {
        this.hotpointMission = hotpointMission ;
    }

    /**
     * Constructor for HotpointAction
     *
     * @param hotpointMission HotpointMission instance
     * @param surroundingAngle angle to surround the hotpoint, in degrees
     */
    public HotpointAction(HotpointMission hotpointMission, float surroundingAngle) {
        // A negative angle is accepted, because only its magnitude is compared with the
        // accumulated total in onReceivedState.
        this.surroundingAngle = surroundingAngle ;
        this.hotpointMission = hotpointMission ;
    }

    /**
     * Calculate the signed angle between the vectors from the hotpoint to two coordinates
     *
     * @param latitude1
     * @param longitude1
     * @param latitude2
     * @param longitude2
     * @return angle in degrees
     */
    private double angleFromOneCoordinateToOther(double latitude1, double longitude1, double latitude2, double longitude2) {

        // Both positions become vectors from the hotpoint with longitude as x and latitude as y,
        // measured in plain degrees.
        LocationCoordinate2D hotpoint = hotpointMission.getHotpoint();
        double fVx = longitude1 - hotpoint.getLongitude();
        double fVy = latitude1 - hotpoint.getLatitude();

        double fSx = longitude2 - hotpoint.getLongitude();
        double fSy = latitude2 - hotpoint.getLatitude();

        // The sign of the cross product V×S picks the direction: a non-negative cross gives a
        // negative angle, a negative cross gives a positive one. For example, with hotpoint (0,0),
        // V=(1,0) and S=(0,1) the cross is 1, so the result is -90.
        double rotation = fSy * fVx - fSx * fVy >= 0?-1.0:1.0;

        double fa1 = fVx * fSx + fVy * fSy;
        double fabsa1 = Math.sqrt(fVx * fVx + fVy * fVy) * Math.sqrt(fSx * fSx + fSy * fSy);
        // The cosine is clamped to [-1, 1] so rounding cannot push acos out of its domain. acos
        // yields 0 to 180, so one step never counts more than a half turn, and two identical
        // positions give 0.
        return Math.acos(Math.max(-1.0, Math.min(1.0, fa1 / fabsa1))) * 180 / Math.PI * rotation;
    }

    /**
     * Receive the flight controller's status, used for checking the rotation angle
     *
     * @param state
     */
    private void onReceivedState(FlightControllerState state){
        // Updates that arrive before startRun or after finishRun are ignored.
        if(!isRunning())
            return;
        if(!isMissionStarted.get()){
            // Until the operator confirms a start, each location update tries the start again; the
            // canSendCommand check inside startHotpointMission keeps a single start request in
            // flight.
            startHotpointMission();
        }
        else {
            LocationCoordinate3D location = state.getAircraftLocation();
            // Invalid fixes are skipped without moving the reference, so the next valid fix is
            // measured from the last valid one.
            if(!LocationUtils.checkValidGPSCoordinate(location.getLatitude(), location.getLongitude()))
                return;
            // The first valid fix after a reset only seeds the reference and adds no angle.
            if (startLatitude ==Double.MIN_VALUE && startLongitude == Double.MIN_VALUE){
                startLatitude = location.getLatitude();
                startLongitude = location.getLongitude();
            } else {
                totalSurroundingAngle += angleFromOneCoordinateToOther(startLatitude, startLongitude, location.getLatitude(), location.getLongitude());
                // Magnitudes are compared, so either turning direction counts: with target 360 and
                // total -345, |360-345| = 15 ≤ 20, which requests the stop.
                if(Math.abs(Math.abs(surroundingAngle)- Math.abs(totalSurroundingAngle))<= ANGLE_THRESHOLD ){
                    stopHotpointMission();
                }
                // The current fix becomes the next reference, so the total is a sum of small
                // per-update angles rather than one angle from the first fix, which could never
                // exceed 180.
                startLatitude = location.getLatitude();
                startLongitude = location.getLongitude();
            }
        }
    }

    private void restoreFlagVariables() {
        // Called before each run so a repeated run starts from zero and seeds a fresh reference
        // fix.
        isMissionStarted.set(false);
        totalSurroundingAngle = 0 ;
        startLatitude = Double.MIN_VALUE ;
        startLongitude = Double.MIN_VALUE ;
    }

    private void startExecution() {
        restoreFlagVariables();
        startRun();
        startHotpointMission() ;
    }

    private void startHotpointMission() {
        // On finish, the listener detaches itself and ends this run with the reported error;
        // progress errors go to MissionControl.
        final HotpointMissionOperatorListener hotpointListener = new HotpointMissionOperatorListener() {
            @Override
            public void onExecutionUpdate(@NonNull HotpoinMissionEvent event) {
                MissionControl.getInstance().onProgressWithError(HotpointAction.this, event.getError());
            }

            @Override
            public void onExecutionStart() {

            }

            @Override
            public void onExecutionFinish(@Nullable DJIError error) {
                MissionControl.getInstance().getHotpointMissionOperator().removeListener(this);
                finishRun(error);
            }
        };
        // While another command is outstanding nothing is sent; a later location update calls this
        // again.
        if (canSendCommand.compareAndSet(true, false)) {
            MissionControl.getInstance().getHotpointMissionOperator().addListener(hotpointListener);
            MissionControl.getInstance().getHotpointMissionOperator().startMission(hotpointMission, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (null != djiError ){
                        // The listener is removed before retrying so attempts do not stack
                        // listeners. retryCommand re-opens sending and calls getCacheKeyValue,
                        // which lands back here while the mission is unstarted, until the retry
                        // limit ends the run.
                        MissionControl.getInstance().getHotpointMissionOperator().removeListener(hotpointListener);
                        retryCommand(djiError);
                    } else {
                        // From here on, location updates measure the angle instead of restarting
                        // the mission.
                        isMissionStarted.set(true);
                        canSendCommand.set(true);
                    }
                }
            });
        }
    }

    private void stopHotpointMission() {
        //stop mission
        if (canSendCommand.compareAndSet(true, false)) {
            // The callback can fire once for each attempt and once more when the retry chain
            // completes.
            retryCommandWhenError(new StopHotpointMissionCmd(), new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError != null) {
                        // finishRun acts only on its first call, so repeated error results end the
                        // run once; on success nothing here ends the run.
                        finishRun(djiError);
                    }
                    // Re-opened on every result, so while the run is still marked running a later
                    // update within the threshold can send another stop.
                    canSendCommand.set(true);
                }
            });
        }
    }

    @Override
    public DJIError checkValidity() {
        return hotpointMission.checkParameters() ;
    }

    @Override
    protected void getCacheKeyValue() {
        // flightController is assigned only in run, so updates that arrive before it are dropped.
        if(null != flightController ){
            onReceivedState(flightController.getState());
        }
    }

    public double getSurroundingAngle(){
        return surroundingAngle;
    }

    @Override
    public boolean isPausable() {
        return true;
    }


    @Override
    public synchronized void pause() {
        // Pausing is forwarded to the operator only after the start was confirmed; otherwise
        // MissionControl gets an error at once.
        if(!isRunning()){
            MissionControl.getInstance().onPauseWithError(this, DJIMissionError.NO_MISSION_RUNNING);
        } else {
            if(isMissionStarted.get()) {
                MissionControl.getInstance().getHotpointMissionOperator().pause(new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        if (null != djiError) {
                            MissionControl.getInstance().onPauseWithError(HotpointAction.this, djiError);
                        } else {
                            MissionControl.getInstance().onPause(HotpointAction.this);
                        }
                    }
                });
            } else {
                MissionControl.getInstance().onPauseWithError(this, DJIMissionError.MISSION_NOT_STARTED);
            }
        }
    }

    @Override
    public synchronized void resume() {
        // Same checks as pause, in the same order.
        if(!isRunning()){
            MissionControl.getInstance().onResumeWithError(this, DJIMissionError.NO_MISSION_RUNNING);
        } else {
            if(isMissionStarted.get()) {
                MissionControl.getInstance().getHotpointMissionOperator().resume(new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        if (null != djiError) {
                            MissionControl.getInstance().onResumeWithError(HotpointAction.this, djiError);
                        } else {
                            MissionControl.getInstance().onResume(HotpointAction.this);
                        }
                    }
                });
            } else {
                MissionControl.getInstance().onResumeWithError(this, DJIMissionError.MISSION_NOT_STARTED);
            }
        }
    }

    @Override
    public void run() {
        Object product = DJISDKManager.getInstance().getProduct();
        // Any product that is not an Aircraft, null included, leaves flightController null and
        // reports DEVICE_NOT_FOUND.
        flightController = product instanceof Aircraft ? ((Aircraft)product).getFlightController() : null;

        if (null != flightController){
            startExecution();
        } else {
            MissionControl.getInstance().onStartWithError(this, DJISDKError.DEVICE_NOT_FOUND);
        }
    }

    public void setSurroundingAngle(double surroundingAngle){
        this.surroundingAngle = surroundingAngle;
    }

    @Override
    protected void startListen() {
        // A change in either coordinate triggers a full state poll, so one move may be handled
        // twice; when the position is unchanged, the repeat adds 0.
        latitudeListener = new KeyListener() {
            @Override
            public void onValueChange(@Nullable Object o, @Nullable Object o1) {
                getCacheKeyValue();
            }
        };
        longitudeListener = new KeyListener() {
            @Override
            public void onValueChange(@Nullable Object o, @Nullable Object o1) {
                getCacheKeyValue();
            }
        };
        KeyManager.getInstance().addListener(FlightControllerKey.create("AircraftLocationLatitude"), latitudeListener);
        KeyManager.getInstance().addListener(FlightControllerKey.create("AircraftLocationLongitude"), longitudeListener);
    }

    @Override
    public synchronized void stop() {
        // Before the start is confirmed, stop just ends the run. After it, the run ends with a
        // null error even when the operator's stop fails, and that failure is reported to
        // MissionControl separately.
        if (isRunning()) {
            if(isMissionStarted.get()) {
                MissionControl.getInstance().getHotpointMissionOperator().stop(new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        if (null != djiError) {
                            MissionControl.getInstance().onStopWithError(HotpointAction.this, djiError);

                        }
                        finishRun(null);
                    }
                });
            } else {
                finishRun(null);
            }
        }

    }

    @Override
    protected void stopListen() {
        // Both listeners are created together in startListen, so checking one covers both.
        if(null != latitudeListener){
            KeyManager.getInstance().removeListener(latitudeListener);
            KeyManager.getInstance().removeListener(longitudeListener);
        }
    }

    /**
     * Wraps the operator's stop so retryCommandWhenError can repeat it; a new instance is made for
     * each stop request, so each request starts with a retry count of zero.
     */
    class StopHotpointMissionCmd extends BaseRetryCommand{
        @Override
        public void onExecute(final CommonCallbacks.CompletionCallback callback) {
            MissionControl.getInstance().getHotpointMissionOperator().stop(new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (null != callback) {
                        callback.onResult(djiError);
                    }
                }
            });
        }
    }
}
