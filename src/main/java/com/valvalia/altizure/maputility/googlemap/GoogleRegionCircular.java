/*
 * Shows a circular region on a Google map as one translucent green circle with a blue outline, and
 * derives a lat/long bounding box for it. redraw converts the region centre, passing it through
 * GoogleMapModel.toGCJ02 when the calibrateGoogleMap setting is on. It creates the circle once and
 * afterwards only moves and resizes it. remove clears the circle, so getBounds returns null until
 * the next redraw.
 */
package com.valvalia.altizure.maputility.googlemap;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valvalia.altizure.maputility.GeoUtility;
import com.valvalia.altizure.setting.GeneralSetting;
import com.valvalia.maputility.coordinate.EquirectangularProjection;
import com.valvalia.maputility.coordinate.GeoCoordinate2D;
import com.valvalia.maputility.geometry.CircularRegionData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class GoogleRegionCircular extends GoogleMapModel.GoogleRegion<CircularRegionData> {
    @Nullable
    Circle mCircle;

    public GoogleRegionCircular() {
    }

    @Override
    public void redraw(@NonNull GoogleMap map, @NonNull CircularRegionData regionData) {
        super.redraw(map, regionData);

        LatLng center = GeoUtility.getLatLng(regionData.getPosition());
        // The setting is read on every redraw, so toggling it takes effect at the next update
        // without recreating the circle.
        if (GeneralSetting.getInstance().calibrateGoogleMap())
            center = GoogleMapModel.toGCJ02(center);

        if (mCircle == null) {
            CircleOptions circleOptions = new CircleOptions()
                    .center(center)
                    .radius(regionData.getRadius())
                    .visible(!regionData.isNil())
                    .fillColor(Color.argb(0x80, 0x33, 0xFF, 0x33))
                    .strokeColor(Color.argb(0x80, 0x00, 0x40, 0xFF))
                    .strokeWidth(2);
            mCircle = map.addCircle(circleOptions);
        } else {
            mCircle.setCenter(center);
            mCircle.setRadius(regionData.getRadius());
        }

        setVisible(!regionData.isNil());
    }

    @Override
    public boolean isVisible() {
        return mCircle != null && mCircle.isVisible();
    }

    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
        if (mCircle != null)
            mCircle.setVisible(b);
    }

    @Override
    public void remove() {
        super.remove();
        if (mCircle != null)
            mCircle.remove();
        mCircle = null;
    }

    @Override
    @Nullable
    public LatLngBounds getBounds() {
        // No circle exists before the first redraw or after remove, so there are no bounds to
        // report.
        if (mCircle == null)
            return null;

        // compute the bounding box from the circle's centre and radius
        LatLng centerPos = mCircle.getCenter();
        double radius = mCircle.getRadius();
        EquirectangularProjection projection = new EquirectangularProjection(centerPos.latitude, centerPos.longitude);
        // Takes the square of half-side r around the centre in the local flat projection. For
        // example, r = 100 gives offsets (-100,-100) and (100,100), which fromMap turns back into
        // the south-west and north-east corners.
        GeoCoordinate2D sw = projection.fromMap(-radius, -radius);
        GeoCoordinate2D ne = projection.fromMap(radius, radius);
        LatLng swLatLng = new LatLng(sw.getLatitude(), sw.getLongitude());
        LatLng neLatLng = new LatLng(ne.getLatitude(), ne.getLongitude());
        LatLngBounds bounds = new LatLngBounds(swLatLng, neLatLng);
        return bounds;
    }
}
