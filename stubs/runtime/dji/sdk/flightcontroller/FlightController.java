// Stand-in for the DJI SDK's FlightController: plain, lets the app run without an aircraft; not
// DJI's code. It keeps the aircraft's position, flies the route it is given (a waypoint mission
// from the mission operator, or the way home) in straight legs at the given speed, one step per
// product tick, and reports its state to the callbacks the app sets.
package dji.sdk.flightcontroller;

import android.os.SystemClock;

import dji.common.error.DJIError;
import dji.common.flightcontroller.Attitude;
import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.GoHomeAssessment;
import dji.common.flightcontroller.GoHomeExecutionState;
import dji.common.flightcontroller.LocationCoordinate3D;
import dji.common.flightcontroller.imu.IMUState;
import dji.common.flightcontroller.imu.SensorState;
import dji.common.model.LocationCoordinate2D;
import dji.common.util.CommonCallbacks;
import dji.sdk.base.BaseComponent;
import dji.sdk.base.BaseProduct;
import dji.sdk.battery.Battery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FlightController extends BaseComponent {
    private static final double METRES_PER_DEGREE = 111_320.0;
    private static final int SATELLITES_FOR_FIX = 6;
    private static final float GO_HOME_SPEED = 10f;
    private static final int GO_HOME_HEIGHT = 30;
    private static final int FLIGHT_SECONDS_PER_PERCENT = 18;

    private final Compass compass = new Compass();
    private final int satelliteCount;
    private double latitude, longitude, yaw;
    private float altitude, velocityNorth, velocityEast, velocityDown;
    private final LocationCoordinate2D home;
    private boolean motorsOn, flying, goingHome;
    private GoHomeExecutionState goHomeState = GoHomeExecutionState.NOT_EXECUTING;
    private long takeOffTime;
    private final List<RoutePoint> route = new ArrayList<>();
    private float routeSpeed;
    private RouteListener routeListener;
    private FlightControllerState.Callback stateCallback;
    private IMUState.Callback imuStateCallback;

    private final RouteListener goHome = new RouteListener() {
        @Override
        public void onProgress(int reachedTag) {
            if (reachedTag == 0) {
                goHomeState = GoHomeExecutionState.AUTO_FLY_TO_HOME_POINT;
            } else if (reachedTag == 1) {
                goHomeState = GoHomeExecutionState.GO_DOWN_TO_GROUND;
            } else if (reachedTag == 2) {
                goHomeState = GoHomeExecutionState.COMPLETED;
                goingHome = flying = motorsOn = false;
            }
        }

        @Override
        public void onRouteEnded(boolean completed) {
        }
    };

    /** Stand-in only: made by the stand-in Aircraft. The home point is where it is powered with a GPS fix. */
    public FlightController(int satelliteCount, double latitude, double longitude) {
        this.satelliteCount = satelliteCount;
        this.latitude = latitude;
        this.longitude = longitude;
        home = hasFix() ? new LocationCoordinate2D(latitude, longitude) : null;
    }

    public void setStateCallback(FlightControllerState.Callback callback) {
        stateCallback = callback;
    }

    public void setIMUStateCallback(IMUState.Callback callback) {
        imuStateCallback = callback;
    }

    public Compass getCompass() {
        return compass;
    }

    public void startGoHome(CommonCallbacks.CompletionCallback callback) {
        DJIError error = !flying || home == null ? DJIError.COMMON_EXECUTION_FAILED
                : goingHome ? DJIError.COMMAND_REPEAT : null;
        if (error == null) {
            goingHome = true;
            goHomeState = GoHomeExecutionState.GO_UP_TO_HEIGHT;
            float height = Math.max(altitude, GO_HOME_HEIGHT);
            follow(Arrays.asList(new RoutePoint(latitude, longitude, height, Float.NaN, 0),
                    new RoutePoint(home.getLatitude(), home.getLongitude(), height, Float.NaN, 1),
                    new RoutePoint(home.getLatitude(), home.getLongitude(), 0f, Float.NaN, 2)),
                    GO_HOME_SPEED, goHome);
        }
        callback.onResult(error);
    }

    /**
     * Stand-in only: take off if needed and fly through the points at speed m/s. Refused without a
     * home point or while going home. The listener hears each step; a later route or go-home ends
     * this one (onRouteEnded(false)).
     */
    public DJIError followRoute(List<RoutePoint> points, float speed, RouteListener listener) {
        if (home == null || goingHome) {
            return DJIError.COMMON_EXECUTION_FAILED;
        }
        follow(points, speed, listener);
        return null;
    }

    /** Stand-in only: hover where it is, if the listener's route is the one being flown. */
    public void stopRoute(RouteListener owner) {
        if (routeListener == owner) {
            route.clear();
            routeListener = null;
        }
    }

    private void follow(List<RoutePoint> points, float speed, RouteListener listener) {
        RouteListener previous = routeListener;
        route.clear();
        route.addAll(points);
        routeSpeed = speed;
        routeListener = listener;
        if (!flying) {
            flying = motorsOn = true;
            takeOffTime = SystemClock.uptimeMillis();
        }
        if (previous != null && previous != listener) {
            previous.onRouteEnded(false);
        }
    }

    private boolean hasFix() {
        return satelliteCount >= SATELLITES_FOR_FIX;
    }

    @Override
    protected void onTick(BaseProduct product) {
        velocityNorth = velocityEast = velocityDown = 0f;
        if (!route.isEmpty()) {
            step(BaseProduct.TICK_MS / 1000.0);
        }
        if (stateCallback != null) {
            stateCallback.onUpdate(state(product.getBattery()));
        }
        if (imuStateCallback != null) {
            imuStateCallback.onUpdate(new IMUState(flying ? SensorState.IN_MOTION : SensorState.NORMAL_BIAS, true));
        }
    }

    private void step(double seconds) {
        RoutePoint target = route.get(0);
        RouteListener listener = routeListener;
        double targetLatitude = Double.isNaN(target.latitude) ? latitude : target.latitude;
        double targetLongitude = Double.isNaN(target.longitude) ? longitude : target.longitude;
        double metresPerDegreeEast = METRES_PER_DEGREE * Math.cos(Math.toRadians(latitude));
        double north = (targetLatitude - latitude) * METRES_PER_DEGREE;
        double east = (targetLongitude - longitude) * metresPerDegreeEast;
        double up = target.altitude - altitude;
        double distance = Math.sqrt(north * north + east * east + up * up);
        if (Math.hypot(north, east) > 0.5) {
            yaw = Math.toDegrees(Math.atan2(east, north));
        }
        if (!Float.isNaN(target.heading)) {
            yaw = target.heading;
        }
        int reached = -1;
        if (distance <= routeSpeed * seconds) {
            latitude = targetLatitude;
            longitude = targetLongitude;
            altitude = target.altitude;
            route.remove(0);
            reached = target.tag;
        } else {
            double share = routeSpeed * seconds / distance;
            latitude += north * share / METRES_PER_DEGREE;
            longitude += east * share / metresPerDegreeEast;
            altitude += (float) (up * share);
            velocityNorth = (float) (north / distance * routeSpeed);
            velocityEast = (float) (east / distance * routeSpeed);
            velocityDown = (float) (-up / distance * routeSpeed);
        }
        if (route.isEmpty()) {
            routeListener = null;
        }
        listener.onProgress(reached);
        if (route.isEmpty()) {
            listener.onRouteEnded(true);
        }
    }

    private FlightControllerState state(Battery battery) {
        boolean fix = hasFix();
        LocationCoordinate3D location = new LocationCoordinate3D(
                fix ? latitude : Double.NaN, fix ? longitude : Double.NaN, altitude);
        String mode = !fix ? "ATTI" : goingHome ? "GoHome" : routeListener != null ? "Waypoint" : "P-GPS";
        int flightTime = flying ? (int) ((SystemClock.uptimeMillis() - takeOffTime) / 1000) : 0;
        return new FlightControllerState(motorsOn, flying, goingHome, goHomeState, home != null,
                home != null ? home : new LocationCoordinate2D(Double.NaN, Double.NaN), location,
                new Attitude(0, 0, yaw), velocityNorth, velocityEast, velocityDown, satelliteCount,
                flightTime, GO_HOME_HEIGHT, mode, assessment(battery));
    }

    private GoHomeAssessment assessment(Battery battery) {
        double toHome = home == null ? 0 : Math.hypot((home.getLatitude() - latitude) * METRES_PER_DEGREE,
                (home.getLongitude() - longitude) * METRES_PER_DEGREE * Math.cos(Math.toRadians(latitude)));
        int timeToLand = (int) Math.ceil(altitude / GO_HOME_SPEED);
        int timeToHome = (int) Math.ceil(toHome / GO_HOME_SPEED) + timeToLand;
        int remaining = battery == null ? 0 : battery.getChargeRemainingInPercent() * FLIGHT_SECONDS_PER_PERCENT;
        return new GoHomeAssessment(remaining, timeToHome, timeToLand,
                (int) Math.ceil(timeToHome / (double) FLIGHT_SECONDS_PER_PERCENT),
                Math.max(0, (remaining - timeToLand) * GO_HOME_SPEED / 2));
    }

    /**
     * Stand-in only: a point of a route. A NaN latitude and longitude mean straight above or below
     * where the aircraft is; a NaN heading means face the direction of travel. The tag is passed back
     * when the point is reached (-1 means none, so such a point is not reported).
     */
    public static final class RoutePoint {
        final double latitude, longitude;
        final float altitude, heading;
        final int tag;

        public RoutePoint(double latitude, double longitude, float altitude, float heading, int tag) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.heading = heading;
            this.tag = tag;
        }
    }

    /** Stand-in only: hears each step of a route. */
    public interface RouteListener {
        /** Called on each step; reachedTag is the tag of the point reached in it, or -1. */
        void onProgress(int reachedTag);

        void onRouteEnded(boolean completed);
    }
}
