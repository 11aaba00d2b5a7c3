package com.valsalix.EvilTransform;

/**
 * A position in degrees in one of the two datums: WGS-84 (WSGPointer) or GCJ-02 (GCJPointer).
 */
public class GeoPointer {
    public double latitude;
    public double longitude;

    public GeoPointer() {
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
