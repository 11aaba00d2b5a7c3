/*
 * Holds a WGS-84 position and converts it to GCJ-02, either unchanged or shifted by
 * TransformUtil.delta.
 */
package com.valsalix.EvilTransform;

public class WSGPointer extends GeoPointer {
    public WSGPointer(double latitude, double longitude) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * 将WGS84坐标转为GCJ02坐标
     * Outside China no offset is applied.
     */
    public GCJPointer toGCJPointer() {
        if (TransformUtil.outOfChina(latitude, longitude)) {
            return new GCJPointer(latitude, longitude);
        }
        double[] deltas = TransformUtil.delta(latitude, longitude);
        // delta returns {dLat, dLng}, so element 0 shifts latitude and element 1 shifts longitude.
        return new GCJPointer(latitude + deltas[0], longitude + deltas[1]);
    }
}
