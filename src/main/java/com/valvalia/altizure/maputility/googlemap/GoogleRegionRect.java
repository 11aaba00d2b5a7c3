/*
 * Shows a rectangular region on a Google map as a rotated ground overlay filled from a 64 by 64
 * translucent green bitmap, with a flat blue circle marker at each of its four vertices. redraw
 * places the overlay by centre, width, height and bearing, and places the markers at the vertices.
 * Each point goes through GoogleMapModel.toGCJ02 when the calibrateGoogleMap setting is on. Map
 * objects are created on the first redraw and then moved in place. remove deletes them and resets
 * the fields to null, so the next redraw recreates them; bounds and visibility are read from the
 * overlay.
 */
package com.valvalia.altizure.maputility.googlemap;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valvalia.altizure.R;
import com.valvalia.altizure.maputility.GeoUtility;
import com.valvalia.altizure.setting.GeneralSetting;
import com.valvalia.maputility.geometry.RectangularRegionData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleRegionRect extends GoogleMapModel.GoogleRegion<RectangularRegionData> {
    /**
     * Null before the first redraw and after remove; whether it is null decides between creating
     * and updating in redraw.
     */
    @Nullable
    GroundOverlay mCentreOverlay;
    /**
     * Four markers indexed like getVertexAt, or null.
     */
    @Nullable
    Marker[] mCornerMarkers;            // corner points of the rect
    /**
     * One bitmap per instance, filled once in the constructor and reused as the overlay image; its
     * single colour lets the overlay stretch to any width and height.
     */
    private final Bitmap mCentreBitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);

    GoogleRegionRect() {
        // Every pixel gets the same half-transparent green (alpha 0x80), the same fill the circle
        // and the AMap polygon use.
        for (int i = 0; i < 64; i++)
            for (int j = 0; j < 64; j++)
                mCentreBitmap.setPixel(i, j, Color.argb(0x80, 0x33, 0xFF, 0x33));
    }

    @Override
    public void redraw(@NonNull GoogleMap map, @NonNull RectangularRegionData regionData) {
        super.redraw(map, regionData);

        LatLng position = GeoUtility.getLatLng(regionData.getPosition());
        if (GeneralSetting.getInstance().calibrateGoogleMap())
            position = GoogleMapModel.toGCJ02(position);

        // draw center overlay colored area
        if (mCentreOverlay == null) {
            GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions();
            // A ground overlay is anchored at its centre by default, so the region's centre
            // position is passed together with its width and height in metres.
            groundOverlayOptions.position(position, (float) regionData.getWidth(), (float) regionData.getHeight());
            // Ground overlay bearing is in degrees clockwise from north, so the region bearing is
            // passed unchanged.
            groundOverlayOptions.bearing((float) regionData.getBearingDeg());
            groundOverlayOptions.image(BitmapDescriptorFactory.fromBitmap(mCentreBitmap));
            mCentreOverlay = map.addGroundOverlay(groundOverlayOptions);
        } else {
            mCentreOverlay.setPosition(position);
            mCentreOverlay.setBearing((float)regionData.getBearingDeg());
            mCentreOverlay.setDimensions((float)regionData.getWidth(), (float)regionData.getHeight());
        }

        // draw corner markers
        if (mCornerMarkers == null) {
            mCornerMarkers = new Marker[4];
            for (int i = 0; i < 4; i++) {
                // Vertices go through the same optional conversion as the centre, so the markers
                // stay on the overlay's corners.
                LatLng vertex = GeoUtility.getLatLng(regionData.getVertexAt(i));
                if (GeneralSetting.getInstance().calibrateGoogleMap())
                    vertex = GoogleMapModel.toGCJ02(vertex);

                MarkerOptions cornerMarkerOptions = new MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .position(vertex)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.region_vertex_circle_blue_12dp))
                        .flat(true)
                        .draggable(false);
                mCornerMarkers[i] = map.addMarker(cornerMarkerOptions);
            }
        } else {
            for (int i = 0; i < 4; i++) {
                LatLng vertex = GeoUtility.getLatLng(regionData.getVertexAt(i));
                if (GeneralSetting.getInstance().calibrateGoogleMap())
                    vertex = GoogleMapModel.toGCJ02(vertex);

                mCornerMarkers[i].setPosition(vertex);
                mCornerMarkers[i].setRotation((float) regionData.getBearingDeg());
            }
        }

        // A nil region keeps its overlay and markers but hides them.
        setVisible(!regionData.isNil());
    }

    @Override
    public void setVisible(boolean visibility) {
        super.setVisible(visibility);
        if (mCentreOverlay != null)
            mCentreOverlay.setVisible(visibility);
        if (mCornerMarkers != null) {
            for (Marker cornerMarker : mCornerMarkers) {
                if (cornerMarker != null)
                    cornerMarker.setVisible(visibility);
            }
        }
    }

    @Override
    public boolean isVisible() {
        // Only the overlay is checked, since setVisible changes the overlay and the markers
        // together.
        return mCentreOverlay != null && mCentreOverlay.isVisible();
    }

    @Override
    public void remove() {
        super.remove();
        if (mCentreOverlay != null) {
            mCentreOverlay.remove();
            mCentreOverlay = null;
        }
        if (mCornerMarkers != null) {
            // Elements are removed without null checks, which relies on redraw having filled all
            // four slots.
            for (int i = 0; i < mCornerMarkers.length; i++) {
                mCornerMarkers[i].remove();
                mCornerMarkers[i] = null;
            }
            mCornerMarkers = null;
        }
    }

    @Override
    @Nullable
    public LatLngBounds getBounds() {
        // Returns the bounds the overlay itself reports, or null when nothing has been drawn.
        return mCentreOverlay == null ? null : mCentreOverlay.getBounds();
    }
}
