/*
 * Shows a mission on an AMap 2D map fragment and implements the app's MapModel on top of it:
 * camera moves, user location, the drone marker and trail, the mission region, the planned path
 * and the flying-zone polygon. Coordinates arrive as the app's LatLng or GeoCoordinate2D and pass
 * through g2aLatLng before reaching the map; camera targets and location fixes come back through
 * a2gLatLng or a2g before being stored in MapStatus or returned. onCreateView obtains the AMap,
 * registers this class for camera, marker, click and location-source events, and replays any
 * mission that redrawMission received before the map existed. The MapStatus set by setMapStatus is
 * shared state: camera changes and location fixes write into it, and onCreateView reads it to
 * restore the camera.
 */
package com.valvalia.altizure.maputility.amap;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapFragment;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.Polygon;
import com.amap.api.maps2d.model.PolygonOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.valvalia.altizure.MapActivity;
import com.valvalia.altizure.R;
import com.valvalia.altizure.maputility.GeoUtility;
import com.valvalia.altizure.maputility.InterceptedMapLayout;
import com.valvalia.altizure.maputility.MapModel;
import com.valvalia.altizure.maputility.MapStatus;
import com.valvalia.altizure.mission.Mission;
import com.valvalia.maputility.coordinate.Distance;
import com.valvalia.maputility.coordinate.GeoCoordinate2D;
import com.valvalia.maputility.geometry.RectangularRegionData;
import com.valvalia.maputility.geometry.RegionData;
import com.google.android.gms.maps.model.LatLng;
import com.valsalix.EvilTransform.GCJPointer;
import com.valsalix.EvilTransform.WSGPointer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AMapModel extends MapFragment implements MapModel, View.OnTouchListener, AMap.OnCameraChangeListener,
        LocationSource, AMap.OnMarkerClickListener, AMap.OnMapClickListener {

    private static final String TAG = AMapModel.class.getName();
    /**
     * Translates the abstract ZoomLevel into AMap zoom values (SMALL 2, MEDIUM 14, LARGE 17); the
     * map is read-only so every lookup in this class gets a value for all three levels.
     */
    private static final Map<ZoomLevel, Float> sZoomLevelConverter;

    static {
        EnumMap<ZoomLevel, Float> zoomLevelConverter = new EnumMap<>(ZoomLevel.class);
        zoomLevelConverter.put(ZoomLevel.SMALL, 2f);
        zoomLevelConverter.put(ZoomLevel.MEDIUM, 14f);
        zoomLevelConverter.put(ZoomLevel.LARGE, 17f);
        sZoomLevelConverter = Collections.unmodifiableMap(zoomLevelConverter);
    }

    /**
     * The view built by MapFragment itself, kept so getView can return it instead of the
     * touch-intercepting wrapper.
     */
    private View mOriginalView;
    /**
     * Null until onCreateView gets a map; every drawing and camera method checks it and does
     * nothing, or returns false or null, while it is null.
     */
    @Nullable
    private AMap mMap;
    @Nullable
    private AMapRegion mRegion;
    @Nullable
    private Polygon mFlyingZonePolygon;
    @Nullable
    private Polyline mPathFinishedPolyline;
    @Nullable
    private Polyline mPathUnfinishedPolyline;
    @Nullable
    private Marker mPathStartMarker;
    @Nullable
    private Marker mPathEndMarker;
    @Nullable
    private Marker mDroneMarker;
    /**
     * Must be set through setMapStatus before the map reports camera changes or location fixes,
     * because onCameraChange and the location listener write into it without a null check.
     */
    private MapStatus mMapStatus;
    /**
     * Holds a mission passed to redrawMission while there was no map, so onCreateView can draw it
     * once the map exists.
     */
    @Nullable
    private Mission mMissionToDrawWhenMapReady;

    private LocationManagerProxy mAMapLocationManager;
    private LocationSource.OnLocationChangedListener mLocChangeListener;
    /**
     * Only the AMapLocation callback of this listener is used; the platform Location callbacks are
     * left empty.
     */
    private AMapLocationListener mAMapLocationListener;
    @Nullable
    private AMapLocation mMyLocation = null;

    @NonNull
    private LinkedList<Polyline> mDronePathPolyline = new LinkedList<>();
    @Nullable
    private LatLng mPreviousDroneLocation;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The fragment's view is wrapped in InterceptedMapLayout so touches reach onTouch before
        // the map sees them.
        mOriginalView = super.onCreateView(layoutInflater, viewGroup, bundle);
        InterceptedMapLayout mTouchView = new InterceptedMapLayout(getActivity());
        mTouchView.addView(mOriginalView);
        mTouchView.setInterceptTouchListener(this);
        // getMap can return null here, in which case no listener is registered and missions are
        // only buffered.
        mMap = getMap();
        if (mMap != null) {
            initMapUi(mMap);
            mMap.setLocationSource(this);
            mMap.setOnCameraChangeListener(this);
            mMap.setMyLocationEnabled(true);
            mMap.setOnMarkerClickListener(this);
            mMap.setOnMapClickListener(this);
            // Restores the previous camera by converting the app coordinates saved in MapStatus
            // back into map coordinates.
            if (mMapStatus != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(g2aLatLng(mMapStatus.getMapTargetLat(), mMapStatus.getMapTargetLong()), mMapStatus.getMapCameraZoom()));
            }
            // Replays the buffered mission; clearing it afterwards stops it being drawn again on a
            // later onCreateView.
            redrawMission(mMissionToDrawWhenMapReady);
            mMissionToDrawWhenMapReady = null;
        }
        return mTouchView;
    }

    private void initMapUi(@NonNull AMap map) {
        // The map type is set by its raw constant; getMapType reports the resulting type through
        // the AMap constants.
        map.setMapType(2);
        map.setTrafficEnabled(false);

        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setScaleControlsEnabled(true);

        // Replaces the default my-location dot with the app's own icon.
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location));
        map.setMyLocationStyle(myLocationStyle);
    }

    /**
     * Removes the region when the mission is null; otherwise reuses the existing AMapRegionRect or
     * replaces any other region object, then redraws it. Only RectangularRegionData is supported
     * and any other region type throws a RuntimeException.
     */
    public void drawRegion(@Nullable Mission mission) {
        if (mMap != null) {
            if (mission == null) {
                if (mRegion != null) {
                    mRegion.remove();
                    mRegion = null;
                }
            } else {
                RegionData regionData = mission.getRegion();
                if (regionData instanceof RectangularRegionData) {
                    if (!(mRegion instanceof AMapRegionRect)) {
                        if (mRegion != null) {
                            mRegion.remove();
                        }
                        mRegion = new AMapRegionRect();
                    }
                    ((AMapRegionRect) mRegion).redraw(mMap, (RectangularRegionData) regionData);
                    // Only makes the region's own shapes visible; the centre marker stays hidden
                    // until onCameraChange sees a zoom below MEDIUM.
                    mRegion.setVisible(true);
                } else {
                    throw new RuntimeException("Unknown Type of Region");
                }

            }

        }

    }

    @Nullable
    @Override
    public View getView() {
        // Returns the inner map view rather than the wrapper returned from onCreateView.
        return mOriginalView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops location updates whenever the fragment pauses; the map calls activate again when
        // it needs fixes.
        deactivate();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Consumes the touch only when the map exists and the hosting MapActivity's
        // processTouchEvent returns true; otherwise the event passes through to the map.
        return mMap != null && getActivity() instanceof MapActivity
                && ((MapActivity)getActivity()).processTouchEvent(motionEvent);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // The camera target is in map coordinates, so it is converted back before being stored for
        // the next onCreateView.
        LatLng gMapTarget = a2gLatLng(cameraPosition.target);
        mMapStatus.setMapTargetLat(gMapTarget.latitude);
        mMapStatus.setMapTargetLong(gMapTarget.longitude);
        mMapStatus.setMapCameraZoom(cameraPosition.zoom);

        if (mRegion != null) {
            // Lets the region decide whether its centre marker should show at the new zoom.
            mRegion.onCameraChange(cameraPosition);
        }
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Do nothing
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only clicks on the region's centre marker are handled; returning false for any other
        // marker leaves AMap's default behaviour in place.
        if (mMap != null && mRegion != null && mRegion.getRegionMarker() != null
                && marker.getId().equals(mRegion.getRegionMarker().getId())) {
            // The marker position is already in map coordinates, so it is used without g2aLatLng.
            com.amap.api.maps2d.model.LatLng markerPos = marker.getPosition();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new com.amap.api.maps2d.model.LatLng(
                    markerPos.latitude, markerPos.longitude),
                    sZoomLevelConverter.get(ZoomLevel.LARGE));
            mMap.animateCamera(cameraUpdate);
            // Returning true tells AMap the click was consumed.
            return true;
        }

        return false;
    }

    @Override
    public void onMapClick(com.amap.api.maps2d.model.LatLng latLng) {
    }

    public void setMapStatus(MapStatus mapStatus) {
        mMapStatus = mapStatus;
    }

    /**
     * activate the mapView's location.
     *
     * @see 'LocationSource'
     * @param onLocationChangedListener the listener
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        // The listener is replaced on every call, but the location manager is created only when
        // none exists, so repeated activate calls do not start a second request.
        mLocChangeListener = onLocationChangedListener;
        if( mAMapLocationManager == null ){
            mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());
            mAMapLocationListener = new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    // Only fixes with error code 0 are accepted; MapStatus gets the converted app
                    // coordinates, while mMyLocation and the map listener get the raw AMap fix.
                    if (mLocChangeListener != null && aMapLocation != null && aMapLocation.getAMapException().getErrorCode() == 0) {
                        LatLng gLatLng = a2gLatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                        mMapStatus.setMyLatitude(gLatLng.latitude);
                        mMapStatus.setMyLongitude(gLatLng.longitude);
                        mMyLocation = aMapLocation;
                        mLocChangeListener.onLocationChanged(aMapLocation);
                    }
                }

                @Override
                public void onLocationChanged(Location location) {

                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {

                }

                @Override
                public void onProviderEnabled(String s) {

                }

                @Override
                public void onProviderDisabled(String s) {

                }
            };
            // Starts periodic location updates delivered to the listener above; they continue
            // until deactivate removes them.
            mAMapLocationManager.requestLocationData(
                    "lbs", 5000, 10, mAMapLocationListener);
        }
    }

    @Override
    public void deactivate() {
        // Clearing the listener first makes any callback still in flight a no-op.
        mLocChangeListener = null;
        if( mAMapLocationManager != null ) {
            mAMapLocationManager.removeUpdates(mAMapLocationListener);
            // The manager is destroyed and dropped so the next activate builds a fresh one.
            mAMapLocationManager.destroy();
        }
        mAMapLocationManager = null;
    }

    @Override
    public boolean locate(@NonNull LatLng location, boolean withAnimation) {
        if (mMap == null) {
            return false;
        }

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(g2aLatLng(location));
        if (withAnimation) {
            // Animated moves take 1000 ms and pass no completion callback.
            mMap.animateCamera(cameraUpdate, 1000, null);
        } else {
            mMap.moveCamera(cameraUpdate);
        }
        return true;
    }

    @Override
    public boolean locate(@NonNull LatLng location, @NonNull ZoomLevel zoom, boolean withAnimation) {
        if (mMap == null) {
            return false;
        }

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(g2aLatLng(location), sZoomLevelConverter.get(zoom));
        if (withAnimation) {
            mMap.animateCamera(cameraUpdate, 1000, null);
        } else {
            mMap.moveCamera(cameraUpdate);
        }
        return true;
    }

    @Override
    public void locateMyRegion(@Nullable RegionData regionData, boolean withAnimation) {
        // A nil or missing region leaves the camera untouched.
        if (mMap == null || regionData == null || regionData.isNil()) {
            return;
        }

        // Centres on the region position at the LARGE zoom of 17.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(g2aLatLng(regionData.getPosition()),
                sZoomLevelConverter.get(ZoomLevel.LARGE));
        if (withAnimation) {
            mMap.animateCamera(cameraUpdate, 1000, null);
        } else {
            mMap.moveCamera(cameraUpdate);
        }
    }

    @Override
    public boolean locateUser(boolean withAnimation) {
        // Returns false until a good fix has arrived, so callers can fall back to another target.
        if (mMyLocation == null || mMap == null) {
            return false;
        }
        // mMyLocation already holds map coordinates, so no g2aLatLng conversion is applied here.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                new com.amap.api.maps2d.model.LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude()),
                sZoomLevelConverter.get(ZoomLevel.LARGE));
        if (withAnimation) {
            mMap.animateCamera(cameraUpdate, 1000, null);
        } else {
            mMap.moveCamera(cameraUpdate);
        }
        return true;
    }

    @Override
    public void onLocationPermissionGranted() {
        if (mMap != null) {
            // Either coarse or fine permission is enough to enable the my-location layer.
            int permissionAccessCoarseLocation = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
            int permissionAccessFineLocation = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionAccessCoarseLocation == PackageManager.PERMISSION_GRANTED ||
                    permissionAccessFineLocation == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
                // The built-in location button stays hidden, as set in initMapUi.
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
            }
        }
    }

    /**
     * Always clears the previous path first, then draws the selected path as two polylines: the
     * finished part in translucent white and the unfinished part in solid white. The start and end
     * arrows are reused between calls and are only shown when the unfinished part has at least two
     * points.
     */
    public void drawPath(@Nullable Mission mission) {
        if (mMap != null) {
            hidePath();
            if (mission != null) {
                int pathId = mission.getSelectedPathId();
                List<LatLng> finishedPath =  mission.getFinishedPath(pathId);
                List<LatLng> unFinishedPath =  mission.getUnfinishedPath(pathId);

                PolylineOptions polylineFinishedOptions = new PolylineOptions();
                polylineFinishedOptions.color(Color.argb(100, 255, 255, 255));
                polylineFinishedOptions.width(5);
                for (LatLng pos : finishedPath) {
                    polylineFinishedOptions.add(g2aLatLng(pos));
                }
                mPathFinishedPolyline = mMap.addPolyline(polylineFinishedOptions);
                PolylineOptions polylineUnfinishedOptions = new PolylineOptions();
                polylineUnfinishedOptions.color(Color.WHITE);
                polylineUnfinishedOptions.width(5);
                for (LatLng pos : unFinishedPath) {
                    polylineUnfinishedOptions.add(g2aLatLng(pos));
                }
                mPathUnfinishedPolyline = mMap.addPolyline(polylineUnfinishedOptions);

                // With fewer than two points there is no direction, so the arrows stay hidden from
                // hidePath.
                if (unFinishedPath.size() >= 2) {
                    LatLng startPos = unFinishedPath.get(0);
                    LatLng startPosNext = unFinishedPath.get(1);
                    LatLng endPos = unFinishedPath.get(unFinishedPath.size() - 1);
                    LatLng endPosPrev = unFinishedPath.get(unFinishedPath.size() - 2);
                    // Angle in Degree
                    double rotatingStart = -GeoUtility.vector(startPos, startPosNext).angleDeg();
                    double rotatingEnd = -GeoUtility.vector(endPosPrev, endPos).angleDeg();

                    if (mPathStartMarker == null) {
                        MarkerOptions startMarkerOptions = new MarkerOptions()
                                .position(g2aLatLng(startPos))
                                .anchor(0.0f, 0.48f)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_arrow_white_24dp));
                        mPathStartMarker = mMap.addMarker(startMarkerOptions);
                    } else {
                        mPathStartMarker.setPosition(g2aLatLng(startPos));
                        mPathStartMarker.setVisible(true);
                    }
                    mPathStartMarker.setRotateAngle((float) -rotatingStart);

                    if (mPathEndMarker == null) {
                        MarkerOptions endMarkerOptions = new MarkerOptions()
                                .position(g2aLatLng(endPos))
                                .anchor(0.9f, 0.52f)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_arrow_white_24dp));
                        mPathEndMarker = mMap.addMarker(endMarkerOptions);
                    } else {
                        mPathEndMarker.setPosition(g2aLatLng(endPos));
                        mPathEndMarker.setVisible(true);
                    }
                    mPathEndMarker.setRotateAngle((float) -rotatingEnd);
                }
            }
        }
    }

    /**
     * Replaces the grey flying-zone polygon with one built from the first two points of paths 1 to
     * 4, i.e. eight vertices. The mission must have at least five paths and each of those must
     * have at least two points, or get throws.
     */
    public synchronized void drawFlyingZoneBoundary(@Nullable Mission mission) {
        if (mMap != null) {
            if (mFlyingZonePolygon != null) {
                mFlyingZonePolygon.remove();
                mFlyingZonePolygon = null;
            }
            if (mission != null) {
                List<com.amap.api.maps2d.model.LatLng> flyingZoneVertices = new ArrayList<>(8);
                List<Double> angles = new ArrayList<>(8);
                GeoCoordinate2D center = mission.getRegion().getPosition();

                List<LatLng> vertices = new ArrayList<>(12);
                List<List<LatLng>> paths = mission.getPaths();
                // Index 0 is skipped; only paths 1 to 4 contribute vertices.
                for (int i = 1; i < 5; ++i) {
                    List<LatLng> path = paths.get(i);
                    vertices.add(path.get(0));
                    vertices.add(path.get(1));
                }

                // Sort the vertices by descending angle around the region center
                for (LatLng v : vertices) {
                    // Insertion sort on the angle around the region centre, largest first, so the
                    // polygon edges do not cross. Example: angles 1.0, 2.0 and -0.5 arrive in that
                    // order; 2.0 is inserted at 0 and -0.5 at the end, giving 2.0, 1.0, -0.5.
                    double angle = Math.atan2(v.latitude - center.getLatitude(), v.longitude - center.getLongitude());
                    int pos = 0;
                    while (pos < angles.size() && angle < angles.get(pos)) {
                        ++pos;
                    }
                    // Vertices and angles are inserted at the same index so the two lists stay
                    // aligned.
                    flyingZoneVertices.add(pos, g2aLatLng(v));
                    angles.add(pos, angle);
                }

                PolygonOptions options = new PolygonOptions()
                        .addAll(flyingZoneVertices)
                        .fillColor(Color.argb(128, 192, 192, 192))
                        .strokeColor(Color.TRANSPARENT)
                        .strokeWidth(0);
                mFlyingZonePolygon = mMap.addPolygon(options);
            }
        }
    }

    @Override
    public void redrawMission(@Nullable Mission mission) {
        // Buffers the mission for onCreateView; the draw calls below return without effect while
        // the map is null.
        if (mMap == null) {
            mMissionToDrawWhenMapReady = mission;
        }
        drawRegion(mission);
        drawPath(mission);
        drawFlyingZoneBoundary(mission);
    }

    /**
     * Polylines are removed and recreated on each drawPath, whereas the arrow markers are only
     * hidden so drawPath can reuse them.
     */
    public void hidePath() {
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
        // Ignores positions within 10 (0.01*1000) of (0,0) by Distance.between, so an unset
        // location does not place the drone marker.
        if (mMap != null && Distance.between(latitude, longitude, 0d, 0d) > 0.01*1000) {
            if (mDroneMarker != null) {
                mDroneMarker.setPosition(g2aLatLng(latitude, longitude));
            } else {
                // The drone marker is created on the first valid position and only moved
                // afterwards.
                mDroneMarker = mMap.addMarker(new MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .position(g2aLatLng(latitude, longitude))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drone_navigation)));
            }
            // Rotation is negated before being applied to the marker.
            mDroneMarker.setRotateAngle(-rotation);
        }
    }

    /**
     * Get the map's type
     *
     * @return the map's type
     */
    @Override
    public MapType getMapType() {
        if (mMap == null) {
            return MapType.OTHER;
        }
        switch (mMap.getMapType()) {
            // HYBRID and AMap's satellite type map onto each other here and in setMapType.
            case AMap.MAP_TYPE_SATELLITE:
                return MapType.HYBRID;
            case AMap.MAP_TYPE_NORMAL:
                return MapType.NORMAL;
            default:
                return MapType.OTHER;
        }
    }

    /**
     * Set the type of map to display
     *
     * @param mapType one of the map type
     */
    @Override
    public void setMapType(MapType mapType) {
        if (mMap != null) {
            switch (mapType) {
                case NORMAL:
                    mMap.setMapType(AMap.MAP_TYPE_NORMAL);
                    break;
                case HYBRID:
                    mMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                    break;
                // OTHER leaves the current map type unchanged.
                case OTHER:
                    break;
            }
        }
    }

    @Override
    public synchronized void drawDronePath(LatLng current) {
        if (mMap == null || current == null) {
            return;
        }

        // Points within 1 of (0,0) or of (-1,-1) by Distance.between are treated as missing data
        // and dropped.
        if (Distance.between(current.latitude, current.longitude, 0, 0) < 1) {
            return;
        }

        if (Distance.between(current.latitude, current.longitude, -1, -1) < 1){
            return;
        }
        if (mPreviousDroneLocation != null) {
            if (GeoUtility.distance(mPreviousDroneLocation, current) > 1.0f) {
                Polyline line = mMap.addPolyline(new PolylineOptions().
                        add(g2aLatLng(mPreviousDroneLocation), g2aLatLng(current)).width(5)
                        .zIndex(999f).color(Color.BLUE));
                mDronePathPolyline.add(line);
                mPreviousDroneLocation = current;
            }
        } else {
            // The first valid point only sets the anchor; nothing is drawn until a second point
            // arrives.
            mPreviousDroneLocation = current;
        }
    }

    @Override
    public void drawDronePath(List<LatLng> path) {
        if (mMap == null || path.isEmpty()) {
            return;
        }

        // Resetting the anchor makes the first valid point of this list always kept; afterwards
        // the anchor is the last kept point, so later single-point calls continue from the end of
        // this trail.
        mPreviousDroneLocation = null;

        LinkedList<com.amap.api.maps2d.model.LatLng> filtered = new LinkedList<>();

        for (LatLng current : path) {

            if (current == null) {
                continue;
            }

            if (Distance.between(current.latitude, current.longitude, 0, 0) <= 1) {
                continue;
            }

            if (Distance.between(current.latitude, current.longitude, -1, -1) <= 1){
                continue;
            }

            if (mPreviousDroneLocation != null) {
                if (GeoUtility.distance(mPreviousDroneLocation, current) > 3.0f) {
                    filtered.addLast(g2aLatLng(current));
                    mPreviousDroneLocation = current;
                }
            } else {
                filtered.addLast(g2aLatLng(current));
                mPreviousDroneLocation = current;
            }
        }

        // A polyline is added even when every point was filtered out, leaving an empty line in
        // mDronePathPolyline.
        Polyline line = mMap.addPolyline(new PolylineOptions()
                .addAll(filtered).width(5)
                .zIndex(999f).color(Color.BLUE));
        mDronePathPolyline.add(line);
    }

    @Override
    public void clearDronePath() {
        if (mMap != null) {
            for (Polyline polyline : mDronePathPolyline) {
                polyline.remove();
            }
        }
        // The list is cleared even without a map, so stale polylines are never kept.
        mDronePathPolyline.clear();
    }

    @Override
    public void snapshot(final SnapshotReadyCallback callback) {
        if (mMap != null) {
            mMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
                @Override
                public void onMapScreenShot(Bitmap bitmap) {
                    callback.onSnapshotReady(bitmap);
                }
            });
        } else {
            callback.onSnapshotReady(null);
        }
    }

    @Nullable
    @Override
    public GeoCoordinate2D projectScreenLocation(Point point) {
        // Screen pixel to map coordinate through the map projection, then back to app coordinates;
        // null without a map.
        return mMap == null ? null : a2g(mMap.getProjection().fromScreenLocation(point));
    }

    @Nullable
    @Override
    public GeoCoordinate2D getMapCenter() {
        // Current camera target converted back to app coordinates; null without a map.
        return mMap == null ? null : a2g(mMap.getCameraPosition().target);
    }

    /**
     * Converts an app coordinate into the map's coordinate system through WSGPointer.toGCJPointer;
     * all g2aLatLng overloads end here.
     */
    static com.amap.api.maps2d.model.LatLng g2aLatLng(double latitude, double longitude) {
        GCJPointer gcjPointer = new WSGPointer(latitude, longitude).toGCJPointer();
        return new com.amap.api.maps2d.model.LatLng(gcjPointer.getLatitude(), gcjPointer.getLongitude());
    }

    static com.amap.api.maps2d.model.LatLng g2aLatLng(LatLng gLatLng) {
        return g2aLatLng(gLatLng.latitude, gLatLng.longitude);
    }

    static com.amap.api.maps2d.model.LatLng g2aLatLng(GeoCoordinate2D coordinate) {
        return g2aLatLng(coordinate.getLatitude(), coordinate.getLongitude());
    }

    /**
     * Inverse of g2aLatLng through GCJPointer.toWSGPointer, returning the app's LatLng type.
     */
    static LatLng a2gLatLng(double latitude, double longitude) {
        WSGPointer wsgPointer = new GCJPointer(latitude, longitude).toWSGPointer();
        return new LatLng(wsgPointer.getLatitude(), wsgPointer.getLongitude());
    }

    static LatLng a2gLatLng(com.amap.api.maps2d.model.LatLng aLatLng) {
        return a2gLatLng(aLatLng.latitude, aLatLng.longitude);
    }

    /**
     * Same conversion as a2gLatLng but returns a GeoCoordinate2D.
     */
    static GeoCoordinate2D a2g(double latitude, double longitude) {
        WSGPointer wsgPointer = new GCJPointer(latitude, longitude).toWSGPointer();
        return new GeoCoordinate2D(wsgPointer.getLatitude(), wsgPointer.getLongitude());
    }

    static GeoCoordinate2D a2g(com.amap.api.maps2d.model.LatLng aLatLng) {
        return a2g(aLatLng.latitude, aLatLng.longitude);
    }

    /**
     * Base for a region drawn on the map; it owns a centre marker that is created hidden and shown
     * only when the subclass reports the region visible and the camera is zoomed out below MEDIUM
     * (14). Subclasses draw the region shapes and supply isVisible.
     */
    abstract static class AMapRegion<T extends RegionData> {
        @Nullable
        private Marker mRegionMarker;

        void onCameraChange(CameraPosition cameraPosition) {
            if (mRegionMarker != null) {
                // Example: at zoom 12 with a visible region the marker shows; at zoom 15 it hides
                // and the region shapes are drawn instead.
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

        void redraw(@NonNull AMap map, @NonNull T regionData) {
            // The marker is created once, hidden, and later only moved, so repeated redraws do not
            // stack markers.
            if (mRegionMarker == null) {
                MarkerOptions regionMarkerOptions = new MarkerOptions()
                        .position(g2aLatLng(regionData.getPosition()))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place_cyan_400_48dp))
                        .visible(false);
                mRegionMarker = map.addMarker(regionMarkerOptions);
            } else {
                mRegionMarker.setPosition(g2aLatLng(regionData.getPosition()));
            }
        }
        void setVisible(boolean visible) {
            // Only hiding is acted on; showing is left to onCameraChange so the zoom rule still
            // applies.
            if (!visible && mRegionMarker != null) {
                mRegionMarker.setVisible(false);
            }
        }
        /**
         * Removes the marker from the map and drops it, so a later redraw creates a new one.
         */
        public void remove() {
            if (mRegionMarker != null) {
                mRegionMarker.remove();
                mRegionMarker = null;
            }
        }

        abstract boolean isVisible();
    }
}
