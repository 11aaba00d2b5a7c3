/*
 * Shows a Google map inside a MapFragment and draws mission data on it: the mission region, the
 * selected path split into finished and unfinished parts, a shaded flying zone, the user's
 * fused-location fix with an accuracy circle, and the drone's marker and flown track. Coordinates
 * arrive as plain latitude/longitude. Whenever GeneralSetting.calibrateGoogleMap() is on, they
 * pass through toGCJ02 before drawing, and positions read back from the screen or camera pass
 * through toWGS84. Most drawing calls do nothing until onMapReady has stored mMap; redrawMission
 * instead parks its mission until then. A MapStatus must be given through setMapStatus before
 * location or camera callbacks arrive, since onLocationChanged, onCameraChange and locateUser use
 * it directly.
 */
package com.valvalia.altizure.maputility.googlemap;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valvalia.altizure.MapActivity;
import com.valvalia.altizure.R;
import com.valvalia.altizure.maputility.GeoUtility;
import com.valvalia.altizure.maputility.InterceptedMapLayout;
import com.valvalia.altizure.maputility.MapModel;
import com.valvalia.altizure.maputility.MapStatus;
import com.valvalia.altizure.mission.Mission;
import com.valvalia.altizure.setting.GeneralSetting;
import com.valvalia.maputility.coordinate.Distance;
import com.valvalia.maputility.coordinate.GeoCoordinate2D;
import com.valvalia.maputility.geometry.CircularRegionData;
import com.valvalia.maputility.geometry.PolygonalRegionData;
import com.valvalia.maputility.geometry.RectangularRegionData;
import com.valvalia.maputility.geometry.RegionData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.valsalix.EvilTransform.GCJPointer;
import com.valsalix.EvilTransform.WSGPointer;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own touch, map-ready, marker-click, camera-change and location listener, so
 * every map and fused-location callback lands on this one instance and works on the fields below.
 */
public class GoogleMapModel extends MapFragment
        implements MapModel, View.OnTouchListener, OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraChangeListener,
        LocationListener {
    private static final String TAG = GoogleMapModel.class.getName();

    /**
     * Maps the abstract ZoomLevel values to Google Maps zoom numbers: SMALL 2, MEDIUM 14, LARGE
     * 17. MEDIUM is also the threshold in GoogleRegion.onCameraChange, so changing it moves both
     * the marker-click zoom and the zoom at which the region marker hides.
     */
    private static final Map<ZoomLevel, Float> sZoomLevelConverter;

    static {
        Map<ZoomLevel, Float> zoomLevelConverter = new EnumMap<ZoomLevel, Float>(ZoomLevel.class);
        zoomLevelConverter.put(ZoomLevel.SMALL, 2.0f);
        zoomLevelConverter.put(ZoomLevel.MEDIUM, 14.0f);
        zoomLevelConverter.put(ZoomLevel.LARGE, 17.0f);
        sZoomLevelConverter = Collections.unmodifiableMap(zoomLevelConverter);
    }

    /**
     * Shared camera and user-location state. The user's position is stored uncalibrated, while the
     * camera target is stored exactly as the map reports it.
     */
    private MapStatus mMapStatus;
    /**
     * The map view built by MapFragment, kept so getView can return it rather than the
     * touch-intercepting wrapper.
     */
    private View mOriginalView;

    @NonNull
    private LocationRequest mLocationRequest = new LocationRequest();
    @Nullable
    private GoogleApiClient mGoogleApiClient;
    @Nullable
    GoogleMap mMap;

    /**
     * Current region drawing. Its concrete class follows the RegionData type of the last mission
     * given to drawRegion and is replaced when that type changes.
     */
    @Nullable
    private GoogleRegion mRegion;
    @Nullable
    private Polygon mFlyingZonePolygon;
    /**
     * Mission handed to redrawMission before the map existed; onMapReady draws it and then clears
     * this field.
     */
    @Nullable
    private Mission mMissionToDrawWhenMapReady;

    /**
     * Overlays of the selected path. The two polylines are removed and rebuilt on each drawPath,
     * while the two arrow markers are kept and only hidden, moved or shown again.
     */
    @Nullable
    private Polyline mPathFinishedPolyline;
    @Nullable
    private Polyline mPathUnfinishedPolyline;
    @Nullable
    private Marker mPathStartMarker;
    @Nullable
    private Marker mPathEndMarker;

    /**
     * Created lazily on the first non-null fix once the map exists, then only moved and resized.
     */
    @Nullable
    private Circle mUserAccuracyCircle;
    @Nullable
    private Marker mUserMarker;

    @Nullable
    private Marker mDroneMarker;
    /**
     * Every drone-track polyline drawn so far, kept so clearDronePath can remove them all.
     */
    @NonNull
    private LinkedList<Polyline> mDronePathPolyline = new LinkedList<>();

    /**
     * Last drone point accepted into the track, in uncalibrated coordinates. It only advances when
     * a segment is drawn, so small moves add up until one passes the distance threshold.
     */
    @Nullable
    private LatLng mPreviousDroneLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // store the original view
        mOriginalView = super.onCreateView(inflater, container, savedInstanceState);

        // create the touch interceptor view and set map as the original view
        InterceptedMapLayout mTouchView = new InterceptedMapLayout(this.getActivity());
        // The map view goes inside an InterceptedMapLayout that reports touches to onTouch. The
        // wrapper is what the fragment actually returns.
        mTouchView.addView(mOriginalView);

        mTouchView.setInterceptTouchListener(this);
        // The map is requested asynchronously, so mMap stays null at least until onMapReady runs,
        // even though the view already exists.
        getMapAsync(this);

        return mTouchView;
    }

    @Override
    public View getView() {
        // Returns the inner map view rather than the InterceptedMapLayout wrapper that
        // onCreateView returned.
        return mOriginalView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The client is built only once, even if the fragment attaches again. Its callbacks start
        // location updates on connect and reconnect on suspension. A failed connection is only
        // logged, so no updates start in that case.
        if (null == mGoogleApiClient) {
            mGoogleApiClient = new GoogleApiClient
                    .Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(@Nullable Bundle bundle) {
                            startLocationUpdates();
                        }

                        @Override
                        public void onConnectionSuspended(int cause) {
                            mGoogleApiClient.connect();
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            Log.d(TAG, "GoogleApiClient connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
                        }
                    })
                    .build();
        }
        // Create the LocationRequest object
        mLocationRequest.setInterval(10 * 1000)              // 10 seconds, in milliseconds
                .setFastestInterval(5 * 1000)     // 5 second, in milliseconds
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onStart() {
        if (null != mGoogleApiClient) {
            // connect() returns before the connection exists, so the startLocationUpdates call
            // just below usually finds the client unconnected and does nothing; updates then begin
            // from onConnected. The call still takes effect when the client is already connected.
            mGoogleApiClient.connect();
        }

        startLocationUpdates();
        super.onStart();
    }

    @Override
    public void onStop() {
        // Updates are removed first, because stopLocationUpdates only acts while the client is
        // still connected.
        stopLocationUpdates();
        if (null != mGoogleApiClient) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (mMap != null) {
            initMapUi(mMap);

            mMap.setOnCameraChangeListener(this);
            mMap.setOnMarkerClickListener(this);



            // Restores the last camera seen by onCameraChange, so a recreated map reopens where it
            // was. No conversion is needed because that target was stored in map coordinates.
            if (mMapStatus != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(mMapStatus.getMapTargetLat(), mMapStatus.getMapTargetLong()),
                        mMapStatus.getMapCameraZoom()));
            }

            // Draws any mission parked by redrawMission. If none was parked, this passes null,
            // which finds nothing to remove on a fresh map.
            redrawMission(mMissionToDrawWhenMapReady);
            mMissionToDrawWhenMapReady = null;
        }
    }

    private void initMapUi(@NonNull GoogleMap map) {
        // Starts on hybrid imagery. The built-in toolbar, location button, compass, zoom buttons
        // and indoor picker are hidden, while scroll, zoom, rotate and tilt gestures stay on.
        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        map.setIndoorEnabled(false);

        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setRotateGesturesEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setTiltGesturesEnabled(true);
        uiSettings.setIndoorLevelPickerEnabled(false);
    }

    //region Location
    private void startLocationUpdates () {
        final int permCoarseLocation = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
        final int permFineLocation = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);

        // Requires coarse or fine permission plus a connected client; otherwise it returns
        // silently. It is called again from onConnected, onStart and onLocationPermissionGranted.
        if (((permCoarseLocation == PackageManager.PERMISSION_GRANTED)
            || (permFineLocation == PackageManager.PERMISSION_GRANTED))
                && (null != mGoogleApiClient)
                && mGoogleApiClient.isConnected()) {

            // The last known fix is sent through onLocationChanged right away, so the user marker
            // appears before the first periodic update. A null fix is ignored there.
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            onLocationChanged(lastLocation);

            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        }
    }

    private void stopLocationUpdates () {
        // Updates can only be removed through a connected client; when it is not connected nothing
        // is removed.
        if ((null != mGoogleApiClient) && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public synchronized void onLocationChanged(@Nullable Location location) {
        if (null != location) {
            Log.d(TAG, "Location Changed at: " + DateFormat.getTimeInstance().format(new Date()));
            // Raw coordinates go into mMapStatus so locateUser can convert them later; only the
            // drawn position is calibrated.
            mMapStatus.setMyLatitude(location.getLatitude());
            mMapStatus.setMyLongitude(location.getLongitude());
            LatLng userLatLng;

            if (GeneralSetting.getInstance().calibrateGoogleMap()) {
                userLatLng = GoogleMapModel.toGCJ02(location.getLatitude(), location.getLongitude());
            } else {
                userLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            }

            // The marker is created once, centred on its icon and flat so it turns with the map.
            // While mMap is null, creation is skipped and retried on a later fix.
            if (null == mUserMarker) {
                if (null != mMap) {
                    MarkerOptions options = new MarkerOptions()
                            .position(userLatLng)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location))
                            .anchor(0.5f, 0.5f)
                            .flat(true)
                            .draggable(false);
                    mUserMarker = mMap.addMarker(options);
                }
            } else {
                mUserMarker.setPosition(userLatLng);
            }

            if (null == mUserAccuracyCircle) {
                if (null != mMap) {
                    // The radius is the fix's accuracy in metres as reported by Location, so a fix
                    // with accuracy 25 draws a 25 m circle. Later fixes move and resize the same
                    // circle.
                    CircleOptions options = new CircleOptions()
                            .center(userLatLng)
                            .radius(location.getAccuracy())
                            .fillColor(Color.argb(40, 0, 149, 203))
                            .strokeColor(Color.argb(128, 0, 128, 255))
                            .strokeWidth(1.0f);
                    mUserAccuracyCircle = mMap.addCircle(options);
                }
            } else {
                mUserAccuracyCircle.setCenter(userLatLng);
                mUserAccuracyCircle.setRadius(location.getAccuracy());
            }
        }
    }
    //endregion

    //region Draw Mission

    public void drawRegion(@Nullable Mission mission) {
        // Does nothing without a map. A null mission removes the region drawing. Otherwise mRegion
        // is reused while the region type stays the same and swapped for a fresh instance when it
        // changes.
        if(null != mMap) {
            if (mission == null) {
                if (mRegion != null) {
                    mRegion.remove();
                    mRegion = null;
                }
            } else {
                RegionData regionData = mission.getRegion();

                // Only rectangular and circular region data are drawn. Any other type, or a null
                // region, reaches the RuntimeException below.
                if (regionData instanceof RectangularRegionData) {
                    if (!(mRegion instanceof GoogleRegionRect)) {
                        if (mRegion != null) {
                            mRegion.remove();
                        }
                        mRegion = new GoogleRegionRect();
                    }
                    ((GoogleRegionRect) mRegion).redraw(mMap, ((RectangularRegionData) regionData));
                } else if (regionData instanceof CircularRegionData) {
                    if (!(mRegion instanceof GoogleRegionCircular)) {
                        if (mRegion != null) {
                            mRegion.remove();
                        }
                        mRegion = new GoogleRegionCircular();
                    }
                    ((GoogleRegionCircular) mRegion).redraw(mMap, ((CircularRegionData) regionData));
                } else {
                    throw new RuntimeException("Unknown Type of Region");
                }
                // A nil region hides the marker. A non-nil one leaves showing to onCameraChange,
                // because GoogleRegion.setVisible(true) never shows the marker itself.
                mRegion.setVisible(!regionData.isNil());
            }
        }
    }

    public void setMapStatus(MapStatus mapStatus) {
        mMapStatus = mapStatus;
    }

    @Override
    public void snapshot(final SnapshotReadyCallback callback) {
        // Without a map the callback still fires, with a null bitmap, so callers are not left
        // waiting.
        if (null != mMap) {
            mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    callback.onSnapshotReady(bitmap);
                }
            });
        } else {
            callback.onSnapshotReady(null);
        }
    }

    @Override
    public synchronized void drawDronePath(LatLng current) {
        if (null != mMap) {
            if (null != current) {
                // The check runs on the uncalibrated point, before any conversion.
                if (Distance.between(current.latitude, current.longitude, 0, 0) < 1.0
                        || Distance.between(current.latitude, current.longitude, -1, -1) < 1.0) {
                    // near null island, abandon
                } else {
                    // The first valid point only seeds mPreviousDroneLocation. Each later point
                    // draws one blue segment from it once GeoUtility.distance exceeds 1.0. For
                    // example, if point B is 0.6 from the start A, it is ignored; if point C is
                    // 1.4 from A, segment A–C is drawn and C becomes the new start.
                    if (null != mPreviousDroneLocation) {
                        if (GeoUtility.distance(mPreviousDroneLocation, current) > 1.0f) {
                            PolylineOptions option = new PolylineOptions()
                                    .width(5)
                                    .zIndex(999)
                                    .color(Color.BLUE);

                            // mPreviousDroneLocation stays uncalibrated and both ends are
                            // converted only when the segment is built, so distances are always
                            // measured on raw coordinates.
                            if (GeneralSetting.getInstance().calibrateGoogleMap()) {
                                option = option.add(GoogleMapModel.toGCJ02(mPreviousDroneLocation),
                                        GoogleMapModel.toGCJ02(current));
                            } else {
                                option = option.add(mPreviousDroneLocation, current);
                            }

                            Polyline line = mMap.addPolyline(option);
                            mDronePathPolyline.add(line);
                            mPreviousDroneLocation = current;
                        }
                    } else {
                        mPreviousDroneLocation = current;
                    }
                }
            }
        }
    }

    @Override
    public void drawDronePath(List<LatLng> path) {
        if (null != mMap) {
            if (!path.isEmpty()) {
                // Draws a whole track as one polyline. The previous point is reset so the list
                // starts fresh, and each point is kept only if it lies more than 3.0 from the last
                // kept point. After the loop, mPreviousDroneLocation holds the last kept raw
                // point, so later single-point calls continue from there.
                mPreviousDroneLocation = null;
                LinkedList<LatLng> filtered = new LinkedList<>();
                for (LatLng current : path) {
                    if (null != current) {
                        // skip points near null island
                        if (Distance.between(current.latitude, current.longitude, 0, 0) > 1.0
                                && Distance.between(current.latitude, current.longitude, -1, -1) > 1.0) {
                            if (null != mPreviousDroneLocation) {
                                if (GeoUtility.distance(mPreviousDroneLocation, current) > 3.0f) {
                                    if (GeneralSetting.getInstance().calibrateGoogleMap()) {
                                        filtered.add(GoogleMapModel.toGCJ02(current));
                                    } else {
                                        filtered.addLast(current);
                                    }
                                    mPreviousDroneLocation = current;
                                }
                            } else {
                                // The first valid point is always kept, converted when calibration
                                // is on.
                                filtered.add(GeneralSetting.getInstance().calibrateGoogleMap()
                                        ? GoogleMapModel.toGCJ02(current) : current);
                                mPreviousDroneLocation = current;
                            }
                        }
                    }
                }
                Polyline line = mMap.addPolyline(new PolylineOptions()
                        .addAll(filtered)
                        .width(5)
                        .zIndex(999)
                        .color(Color.BLUE));
                mDronePathPolyline.add(line);
            }
        }
    }

    @Override
    public void clearDronePath() {
        if (null != mMap) {
            // Removes each drawn track polyline from the map, which needs a map to exist.
            for (Polyline polyline : mDronePathPolyline) {
                polyline.remove();
            }
        }
        // The list is emptied even without a map. mPreviousDroneLocation is not reset, so the next
        // single-point call draws from the last recorded point.
        mDronePathPolyline.clear();
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Stores the camera exactly as the map reports it, calibrated when calibration is on,
        // which is the form onMapReady restores.
        mMapStatus.setMapTargetLat(cameraPosition.target.latitude);
        mMapStatus.setMapTargetLong(cameraPosition.target.longitude);
        mMapStatus.setMapCameraZoom(cameraPosition.zoom);
        // Lets the region marker show or hide as the zoom crosses MEDIUM.
        if (null != mRegion) {
            mRegion.onCameraChange(cameraPosition);
        }
    }

    @Override
    public void locateMyRegion(@Nullable RegionData regionData, boolean withAnimation) {
        if (null != mMap) {
            // regionData is read only for the null and nil checks. The framing uses mRegion's
            // current bounds, so drawRegion must already have drawn the same mission.
            if (null != regionData && !regionData.isNil()) {
                if (null != mRegion) {
                    LatLngBounds regionBounds = mRegion.getBounds();
                    if (null != regionBounds) {
                        // The bounds' half-extents around their centre are scaled by 3.5. For
                        // example, with centre (22.00, 114.00) and northeast corner (22.01,
                        // 114.02), halfLat is 0.01 and halfLong is 0.02. That gives a new
                        // northeast of (22.035, 114.07) and a southwest of (21.965, 113.93).
                        double halfLat = regionBounds.northeast.latitude
                                - regionBounds.getCenter().latitude;
                        double halfLong = regionBounds.northeast.longitude
                                - regionBounds.getCenter().longitude;

                        double ratio = 3.5;
                        LatLng newNorthEast =
                                new LatLng(regionBounds.getCenter().latitude + ratio * halfLat,
                                        regionBounds.getCenter().longitude + ratio * halfLong);
                        LatLng newSouthWest =
                                new LatLng(regionBounds.getCenter().latitude - ratio * halfLat,
                                        regionBounds.getCenter().longitude - ratio * halfLong);
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                                new LatLngBounds(newSouthWest, newNorthEast), 0);
                        if (withAnimation) {
                            mMap.animateCamera(cameraUpdate);
                        } else {
                            mMap.moveCamera(cameraUpdate);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean locate(@NonNull LatLng location, boolean withAnimation) {
        if (null == mMap) {
            return false;
        }
        // Returns false without moving when the map is not ready. The target is calibrated when
        // needed, and the current zoom is kept.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(
                GeneralSetting.getInstance().calibrateGoogleMap()
                        ? GoogleMapModel.toGCJ02(location)
                        : location);
        if (withAnimation) {
            mMap.animateCamera(cameraUpdate);
        } else {
            mMap.moveCamera(cameraUpdate);
        }
        return true;
    }

    @Override
    public boolean locate(@NonNull LatLng location, @NonNull ZoomLevel zoomLevel, boolean withAnimation) {
        if (null == mMap) {
            return false;
        }
        // The zoom comes from sZoomLevelConverter; for example, MEDIUM gives 14.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                GeneralSetting.getInstance().calibrateGoogleMap()
                        ? GoogleMapModel.toGCJ02(location)
                        : location,
                sZoomLevelConverter.get(zoomLevel));
        if (withAnimation) {
            mMap.animateCamera(cameraUpdate);
        } else {
            mMap.moveCamera(cameraUpdate);
        }
        return true;

    }

    @Override
    public boolean locateUser(boolean withAnimation) {
        // Returns false when there is no map or no stored fix. The stored raw position is
        // converted here and framed at LARGE zoom (17).
        if (null == mMap || mMapStatus.isMyLocationNull()) {
            return false;
        } else {
            LatLng userLocation = new LatLng(mMapStatus.getMyLatitude(),
                    mMapStatus.getMyLongitude());

            if (GeneralSetting.getInstance().calibrateGoogleMap()) {
                userLocation = GoogleMapModel.toGCJ02(userLocation);
            }

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                    userLocation,
                    sZoomLevelConverter.get(ZoomLevel.LARGE));
            if (withAnimation) {
                mMap.animateCamera(cameraUpdate);
            } else {
                mMap.moveCamera(cameraUpdate);
            }
            return true;
        }
    }

    @Override
    public void onLocationPermissionGranted() {
        // Retries starting updates after the permission is granted; it still does nothing until
        // the client is connected.
        startLocationUpdates();
    }

    public void drawPath(@Nullable Mission mission) {
        if (mMap == null) {
            return;
        }
        // Clearing first means a null mission, or one with fewer than two unfinished points,
        // leaves no stale path on the map.
        hidePath();
        // draw the new path or nothing
        if (mission == null) {
            return;
        }
        //-------------------------------------------------------------
        int pathId = mission.getSelectedPathId();
        // Both halves come from the mission's selected path id. When calibrating, they are
        // converted point by point into new lists rather than changed in place.
        List<LatLng> finishedPath = mission.getFinishedPath(pathId);
        List<LatLng> unfinishedPath = mission.getUnfinishedPath(pathId);

        //-------------------------------------------------------------

        if (GeneralSetting.getInstance().calibrateGoogleMap()) {
            List<LatLng> gcjFinishedPath = new ArrayList<>(finishedPath.size());
            for (LatLng latlng : finishedPath) {
                gcjFinishedPath.add(GoogleMapModel.toGCJ02(latlng));
            }
            finishedPath = gcjFinishedPath;

            List<LatLng> gcjUnfinishedPath = new ArrayList<>(unfinishedPath.size());
            for (LatLng latlng : unfinishedPath) {
                gcjUnfinishedPath.add(GoogleMapModel.toGCJ02(latlng));
            }
            unfinishedPath = gcjUnfinishedPath;
        }

        PolylineOptions polylineFinishedOptions = new PolylineOptions();
        // The finished part is drawn translucent white (alpha 100) and the unfinished part opaque
        // white, both 5 pixels wide.
        polylineFinishedOptions.color(Color.argb(100, 255, 255, 255));
        polylineFinishedOptions.width(5);
        polylineFinishedOptions.addAll(finishedPath);
        mPathFinishedPolyline = mMap.addPolyline(polylineFinishedOptions);

        PolylineOptions polylineUnfinishedOptions = new PolylineOptions();
        polylineUnfinishedOptions.color(Color.WHITE);
        polylineUnfinishedOptions.width(5);
        polylineUnfinishedOptions.addAll(unfinishedPath);
        mPathUnfinishedPolyline = mMap.addPolyline(polylineUnfinishedOptions);

        // draw markers
        if (unfinishedPath.size() < 2) {
            return;
        }
        // Execution only reaches here with two or more unfinished points, which the arrows need to
        // take their direction.
        LatLng startPos = unfinishedPath.get(0);
        LatLng startPosNext = unfinishedPath.get(1);
        LatLng endPos = unfinishedPath.get(unfinishedPath.size() - 1);
        LatLng endPosPrev = unfinishedPath.get(unfinishedPath.size() - 2);

        // Each arrow is rotated by the negated GeoUtility angle of its segment: the start arrow by
        // the first segment and the end arrow by the last. Anchor x 0 puts the start icon's left
        // edge on the first point, and x 0.9 puts a point near the end icon's right edge on the
        // last point.
        double rotatingStart = -GeoUtility.vector(startPos, startPosNext).angleDeg();
        double rotatingEnd = -GeoUtility.vector(endPosPrev, endPos).angleDeg();
        MarkerOptions startMarkerOptions;
        MarkerOptions endMarkerOptions;
        if (mPathStartMarker == null) {
            startMarkerOptions = new MarkerOptions()
                    .position(startPos)
                    .flat(true)
                    .anchor(0, 0.48f)
                    .rotation((float) rotatingStart)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_arrow_white_24dp));
            mPathStartMarker = mMap.addMarker(startMarkerOptions);
        } else {
            mPathStartMarker.setPosition(startPos);
            mPathStartMarker.setRotation((float) rotatingStart);
            mPathStartMarker.setVisible(true);
        }
        if (mPathEndMarker == null) {
            endMarkerOptions = new MarkerOptions()
                    .position(endPos)
                    .flat(true)
                    .anchor(0.9f, 0.52f)
                    .rotation((float) rotatingEnd)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_arrow_white_24dp));
            mPathEndMarker = mMap.addMarker(endMarkerOptions);
        } else {
            mPathEndMarker.setPosition(endPos);
            mPathEndMarker.setRotation((float) rotatingEnd);
            mPathEndMarker.setVisible(true);
        }
        //-------------------------------------------------------------
    }

    /**
     * draw the flying zone of the given mission
     *
     * @param mission the mission to be drawn
     */
    public synchronized void drawFlyingZoneBoundary(@Nullable Mission mission) {
        if (null != mMap) {
            if (mFlyingZonePolygon != null) {
                mFlyingZonePolygon.remove();
                mFlyingZonePolygon = null;
            }
            if (mission != null) {
                // Builds an eight-vertex shaded polygon from the first two points of paths 1 to 4.
                // getPaths must therefore hold at least five paths, each with two or more points;
                // otherwise get throws.
                List<LatLng> flyingZoneVertices = new ArrayList<>(8);
                List<Double> angles = new ArrayList<>(8);
                GeoCoordinate2D center = mission.getRegion().getPosition();

                List<LatLng> vertices = new ArrayList<>(12);
                List<List<LatLng>> paths = mission.getPaths();
                for (int i = 1; i < 5; i++) {
                    List<LatLng> path = paths.get(i);
                    vertices.add(path.get(0));
                    vertices.add(path.get(1));
                }

                // insert vertices ordered by descending angle around the center
                for (LatLng v : vertices) {
                    // Insertion by descending atan2 angle around the region centre, with latitude
                    // offset as y and longitude offset as x. For example, inserting angles 0.5,
                    // 2.0 and 1.0 in turn gives [2.0, 1.0, 0.5]. An equal angle goes before the
                    // existing one. Angles are taken from raw coordinates; only the stored vertex
                    // is converted.
                    double angle = Math.atan2(v.latitude - center.getLatitude(), v.longitude - center.getLongitude());
                    int pos = 0;
                    while (pos < angles.size()) {
                        if (!(angle < angles.get(pos))) {
                            break;
                        }
                        pos++;
                    }
                    if (GeneralSetting.getInstance().calibrateGoogleMap()) {
                        flyingZoneVertices.add(pos, GoogleMapModel.toGCJ02(v));
                    } else {
                        flyingZoneVertices.add(pos, v);
                    }
                    angles.add(pos, angle);
                }

                final PolygonOptions options = new PolygonOptions()
                        .addAll(flyingZoneVertices)
                        .fillColor(Color.argb(128, 192, 192, 192))
                        .strokeColor(Color.TRANSPARENT)
                        .strokeWidth(0);

                // For a polygonal region, its outline is cut out as a hole, so only the area
                // between the zone and the region is shaded.
                final RegionData region = mission.getRegion();
                if (region instanceof PolygonalRegionData) {
                    final List<GeoCoordinate2D> vertexPositions = ((PolygonalRegionData) region).getUnmodifiableVertices();
                    final List<LatLng> hole = new ArrayList<>(vertexPositions.size());
                    for (GeoCoordinate2D coordinate : vertexPositions) {
                        if (GeneralSetting.getInstance().calibrateGoogleMap()) {
                            hole.add(GoogleMapModel.toGCJ02(GeoUtility.getLatLng(coordinate)));
                        } else {
                            hole.add(GeoUtility.getLatLng(coordinate));
                        }
                    }
                    options.addHole(hole);
                }
                mFlyingZonePolygon = mMap.addPolygon(options);
            }
        }
    }

    @Override
    public void redrawMission(@Nullable Mission mission) {
        // Parks the mission when there is no map. The three draw calls below still run but return
        // early, and onMapReady replays the parked mission.
        if (null == mMap) {
            mMissionToDrawWhenMapReady = mission;
        }
        drawRegion(mission);
        drawPath(mission);
        drawFlyingZoneBoundary(mission);
    }

    public void hidePath() {
        // Polylines are removed and nulled, but the markers are only hidden so drawPath can move
        // and show them again.
        if (mPathFinishedPolyline != null) {
            mPathFinishedPolyline.remove();
            mPathFinishedPolyline = null;
        }
        if (mPathUnfinishedPolyline != null) {
            mPathUnfinishedPolyline.remove();
            mPathUnfinishedPolyline = null;
        }
        if (mPathStartMarker != null) {
            mPathStartMarker.setVisible(false);
        }
        if (mPathEndMarker != null) {
            mPathEndMarker.setVisible(false);
        }
    }

    @Override
    public void setDroneLocation(double latitude, double longitude, float rotation) {
        if (null != mMap) {
            // Positions within 10.0 of (0, 0), by Distance.between, are ignored and the marker
            // keeps its last position. This margin is wider than the track filters use.
            if (Distance.between(latitude, longitude, 0, 0) > 10.0) {
                LatLng position = new LatLng(latitude, longitude);
                if (GeneralSetting.getInstance().calibrateGoogleMap()) {
                    position = GoogleMapModel.toGCJ02(position);
                }
                // The marker is created once, flat and centred, then only moved and turned.
                // Rotation is in degrees, as Marker expects.
                if (null != mDroneMarker) {
                    mDroneMarker.setPosition(position);
                    mDroneMarker.setRotation(rotation);
                } else {
                    mDroneMarker = mMap.addMarker(new MarkerOptions()
                            .anchor(0.5f, 0.5f)
                            .position(position)
                            .flat(true)
                            .rotation(rotation)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drone_navigation)));
                }
            }
        }
    }

    @Override
    public MapType getMapType() {
        // Only normal and hybrid maps are told apart; any other type, or no map, reports OTHER.
        if (mMap == null) {
            return MapType.OTHER;
        }
        switch (mMap.getMapType()) {
            case GoogleMap.MAP_TYPE_NORMAL:
                return MapType.NORMAL;
            case GoogleMap.MAP_TYPE_HYBRID:
                return MapType.HYBRID;
            default:
                return MapType.OTHER;
        }
    }

    @Override
    public void setMapType(MapType mapType) {
        if (mMap != null) {
            // OTHER, or any other value, leaves the current map type unchanged.
            switch (mapType) {
                case NORMAL:
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
                case HYBRID:
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
                default:
                //do nothing
            }
        }
    }

    //endregion

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Touches reported by InterceptedMapLayout go to MapActivity.processTouchEvent only when
        // the map is ready and hosted by a MapActivity. Its result is returned to the layout;
        // otherwise this returns false.
        if (null != mMap && getActivity() instanceof MapActivity) {
            return ((MapActivity) getActivity()).processTouchEvent(motionEvent);
        }
        return false;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only the region marker is handled; returning false for any other marker lets the map
        // apply its default behaviour. Animating to MEDIUM (14) also hides that marker, since
        // onCameraChange shows it only below 14.
        if (mMap == null || mRegion == null || mRegion.getRegionMarker() == null || !marker.getId().equals(mRegion.getRegionMarker().getId())) {
            return false;
        }

        LatLng position = marker.getPosition();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, sZoomLevelConverter.get(ZoomLevel.MEDIUM));
        mMap.animateCamera(cameraUpdate);
        return true;
    }

    @Override
    @Nullable
    public GeoCoordinate2D projectScreenLocation(Point point) {
        if (null == mMap) {
            return null;
        }
        // The screen point is projected into map coordinates, then converted back to WGS84 when
        // calibrating, so callers get the same uncalibrated frame they pass in.
        LatLng location = mMap.getProjection().fromScreenLocation(point);
        if (GeneralSetting.getInstance().calibrateGoogleMap()) {
            location = GoogleMapModel.toWGS84(location);
        }
        return GeoUtility.getGeoCoordinate(location);
    }

    @Override
    @Nullable
    public GeoCoordinate2D getMapCenter() {
        if (null == mMap) {
            return null;
        }
        // The camera target is in map coordinates, so it is converted back the same way as
        // projectScreenLocation.
        LatLng center = mMap.getCameraPosition().target;
        if (GeneralSetting.getInstance().calibrateGoogleMap()) {
            center = GoogleMapModel.toWGS84(center);
        }
        return GeoUtility.getGeoCoordinate(center);
    }

    static LatLng toGCJ02(double latitude, double longitude) {
        // Converts through WSGPointer.toGCJPointer. It is used on every coordinate sent to the map
        // while calibration is on.
        GCJPointer gcj = new WSGPointer(latitude, longitude).toGCJPointer();
        return new LatLng(gcj.getLatitude(), gcj.getLongitude());
    }

    static LatLng toGCJ02(LatLng wgs84) {
        return GoogleMapModel.toGCJ02(wgs84.latitude, wgs84.longitude);
    }

    static LatLng toWGS84(double latitude, double longitude) {
        // The opposite direction, through GCJPointer.toWSGPointer, used on coordinates read back
        // from the map.
        WSGPointer wsg = new GCJPointer(latitude, longitude).toWSGPointer();
        return new LatLng(wsg.getLatitude(), wsg.getLongitude());
    }

    static LatLng toWGS84(LatLng gcj02) {
        return GoogleMapModel.toWGS84(gcj02.latitude, gcj02.longitude);
    }

    /**
     * Base class for region drawings. It owns the region's position marker, which is created
     * hidden and shown only while the region is visible and the zoom is below MEDIUM (14).
     * Subclasses supply visibility and bounds.
     */
    abstract static class GoogleRegion<T extends RegionData> {
        @Nullable
        private Marker mRegionMarker;

        void onCameraChange(CameraPosition cameraPosition) {
            if (null != mRegionMarker) {
                // For example, at zoom 12 a visible region shows its marker; at 14 or more, or
                // when the region is hidden, the marker is hidden.
                if (isVisible() && cameraPosition.zoom < sZoomLevelConverter.get(ZoomLevel.MEDIUM)) {
                    mRegionMarker.setVisible(true);
                } else {
                    mRegionMarker.setVisible(false);
                }
            }
        }

        @Nullable
        Marker getRegionMarker() {
            return mRegionMarker;
        }

        abstract boolean isVisible();

        @Nullable
        abstract LatLngBounds getBounds();

        void redraw(@NonNull GoogleMap map, @NonNull T regionData) {

            // The marker sits at the region's position, converted when calibrating. It is created
            // invisible, so onCameraChange decides when it appears.
            LatLng position = GeoUtility.getLatLng(regionData.getPosition());

            if (GeneralSetting.getInstance().calibrateGoogleMap()) {
                position = GoogleMapModel.toGCJ02(position);
            }

            if (mRegionMarker == null) {
                final MarkerOptions regionMarkerOption = new MarkerOptions()
                        .position(position)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place_cyan_400_48dp))
                        .visible(false);
                mRegionMarker = map.addMarker(regionMarkerOption);
            } else {
                mRegionMarker.setPosition(position);
            }
        }

        /**
         * Only hides the marker; showing is left to onCameraChange.
         */
        void setVisible(boolean visible) {
            if (!visible) {
                if (mRegionMarker != null) {
                    mRegionMarker.setVisible(false);
                }
            }
        }

        public void remove() {
            // Removing and nulling the marker means a later redraw creates a new one.
            if (null != mRegionMarker) {
                mRegionMarker.remove();
                mRegionMarker = null;
            }
        }
    }
}
