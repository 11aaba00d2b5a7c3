/*
 * Draws a rectangular region on an AMap 2D map as a translucent green polygon over its four
 * vertices, with a blue circle marker at each vertex. redraw creates the polygon and markers on
 * its first call and afterwards only moves them, so the same map objects are reused across
 * updates. remove deletes them and nulls the fields, so the next redraw creates them again.
 * Visibility follows the region data's nil flag, and isVisible reports only the polygon's state.
 */
package com.valvalia.altizure.maputility.amap;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polygon;
import com.amap.api.maps2d.model.PolygonOptions;
import com.valvalia.altizure.R;
import com.valvalia.maputility.geometry.RectangularRegionData;

import java.util.ArrayList;
import java.util.List;

public class AMapRegionRect extends AMapModel.AMapRegion<RectangularRegionData> {
    /**
     * Null until the first redraw and again after remove; whether it is null decides if redraw
     * creates the polygon or updates it.
     */
    @Nullable
    Polygon mCentrePolygon;
    /**
     * Holds four markers indexed like getVertexAt, or is null before the first redraw and after
     * remove.
     */
    @Nullable
    Marker[] mCornerMarkers;            // corner points of the rect

    public AMapRegionRect() {
    }

    @Override
    public void redraw(@NonNull AMap map, @NonNull RectangularRegionData regionData) {
        super.redraw(map, regionData);

        // convert corner vertices to LatLng type
        List<LatLng> cornerList = new ArrayList<>(4);
        // The order from getVertexAt is kept, so the polygon edges and the marker indices match
        // region corners 0 to 3.
        for (int i = 0; i < 4; i++) {
            LatLng aLatLng = AMapModel.g2aLatLng(regionData.getVertexAt(i));
            cornerList.add(aLatLng);
        }

        // draw centre polygon colored area
        if (mCentrePolygon == null) {
            PolygonOptions polygonOptions = new PolygonOptions()
                    .fillColor(Color.argb(0x80, 0x33, 0xFF, 0x33))
                    .strokeColor(0x00000000)
                    .strokeWidth(4);
            polygonOptions.addAll(cornerList);
            mCentrePolygon = map.addPolygon(polygonOptions);
        } else {
            mCentrePolygon.setPoints(cornerList);
        }

        // draw corner markers
        if (mCornerMarkers == null) {
            mCornerMarkers = new Marker[4];
            for (int i = 0; i < 4; i++) {
                MarkerOptions cornerMarkerOptions = new MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .position(cornerList.get(i))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.region_vertex_circle_blue_12dp))
                        .draggable(false);
                mCornerMarkers[i] = map.addMarker(cornerMarkerOptions);
                // The rotation is the negated bearing, so the icon turns opposite to the bearing
                // value in degrees.
                mCornerMarkers[i].setRotateAngle((float) -regionData.getBearingDeg());
            }
        } else {
            for (int i = 0; i < 4; i++) {
                mCornerMarkers[i].setPosition(cornerList.get(i));
                mCornerMarkers[i].setRotateAngle((float) -regionData.getBearingDeg());
            }
        }

        // Runs after both branches, so a nil region keeps its objects on the map but hidden
        // instead of removed.
        setVisible(!regionData.isNil());
    }

    @Override
    public void setVisible(boolean visibility) {
        super.setVisible(visibility);
        if (mCentrePolygon != null)
            mCentrePolygon.setVisible(visibility);
        if (mCornerMarkers != null) {
            for (Marker cornerMarker : mCornerMarkers) {
                if (cornerMarker != null)
                    cornerMarker.setVisible(visibility);
            }
        }
    }

    @Override
    public boolean isVisible() {
        // Only the polygon is checked, since setVisible always changes the polygon and the markers
        // together.
        return mCentrePolygon != null && mCentrePolygon.isVisible();
    }

    @Override
    public void remove() {
        super.remove();
        if (mCentrePolygon != null) {
            mCentrePolygon.remove();
            mCentrePolygon = null;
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
}
