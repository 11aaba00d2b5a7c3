package com.valvalia.altizure.maputility;

import com.valvalia.maputility.coordinate.Distance;
import com.valvalia.maputility.coordinate.EquirectangularPoint;
import com.valvalia.maputility.coordinate.EquirectangularProjection;
import com.valvalia.maputility.coordinate.GeoCoordinate2D;
import com.google.android.gms.maps.model.LatLng;

/**
 * Static helpers that convert between LatLng and GeoCoordinate2D and measure in metres. A null
 * argument throws NullPointerException.
 */
public class GeoUtility {


    /**
     * Get the distance between two points in the units of meter
     */
    public static float distance(LatLng p1, LatLng p2) {

        return (float) Distance.between(p1.latitude, p1.longitude, p2.latitude, p2.longitude);
    }

    /**
     * Get the vector from p1 to p2
     *
     * @return EquiPoint represents (distX, distY) in meter unit
     */
    public static EquirectangularPoint vector(double p1Latitude, double p1Longitude,
                                              double p2Latitude, double p2Longitude) {
        // p1 is the projection origin, so the result is exact at p1 and grows less accurate the
        // farther p2 is from it.
        return (new EquirectangularProjection(p1Latitude, p1Longitude))
                .fromGeo(p2Latitude, p2Longitude);
    }

    /**
     * Get the vector from p1 to p2
     *
     * @return EquiPoint represents (distX, distY) in meter unit
     */
    public static EquirectangularPoint vector(LatLng p1, LatLng p2) {

        return vector(p1.latitude, p1.longitude, p2.latitude, p2.longitude);
    }


    public static LatLng getLatLng(GeoCoordinate2D geoCoordinate2D) {

        // LatLng clamps latitude to [-90, 90] and wraps longitude, so a longitude of 190 comes
        // back as -170.
        return new LatLng(geoCoordinate2D.getLatitude(), geoCoordinate2D.getLongitude());
    }

    public static GeoCoordinate2D getGeoCoordinate(LatLng latLng) {

        return new GeoCoordinate2D(latLng.latitude, latLng.longitude);
    }

}
