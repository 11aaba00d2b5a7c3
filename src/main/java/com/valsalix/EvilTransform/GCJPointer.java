/*
 * Represents a GCJ-02 coordinate and converts it to WGS-84 in one of two ways: a single correction
 * step, or a bisection search that repeats the forward conversion until it lands back on this
 * point.
 */
package com.valsalix.EvilTransform;

public class GCJPointer extends GeoPointer {
    public GCJPointer() {
        super();
    }

    public GCJPointer(double latitude, double longitude) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * 将GCJ02坐标转为WGS84坐标
     *
     * @return
     */
    public WSGPointer toWSGPointer() {
        // Outside the area TransformUtil treats as China no offset is applied, so the same
        // coordinates come back.
        if (TransformUtil.outOfChina(latitude, longitude)) {
            return new WSGPointer(latitude, longitude);
        }
        // The offset is computed at the GCJ point rather than at the unknown WGS point, so the
        // result is an approximation.
        double[] deltas = TransformUtil.delta(latitude, longitude);

        return new WSGPointer(latitude - deltas[0], longitude - deltas[1]);
    }

    public WSGPointer toExactWSGPointer() {
        // The search box reaches 0.01 degrees each way, so only answers inside it can be found.
        double minLatitude = latitude - 0.01;
        double minLongitude = longitude - 0.01;
        double maxLatitude = latitude + 0.01;
        double maxLongitude = longitude + 0.01;
        WSGPointer now = null;

        // Each axis is halved independently. After 30 halvings the 0.02-degree width shrinks to
        // about 1.9e-11 degrees. If the 0.000001 tolerance is never met, the last midpoint is
        // returned.
        for (int i = 0; i < 30; i++) {
            double midLatitude = (minLatitude + maxLatitude) / 2;
            double midLongitude = (minLongitude + maxLongitude) / 2;
            now = new WSGPointer(midLatitude, midLongitude);

            GCJPointer convertBack = now.toGCJPointer();
            double latDiff = convertBack.getLatitude() - getLatitude();
            double lonDiff = convertBack.getLongitude() - getLongitude();

            if (Math.abs(latDiff) < 0.000001 && Math.abs(lonDiff) < 0.000001) {
                break;
            }
            System.out.println(latDiff + ":" + lonDiff);
            // A forward result above the target means the midpoint is too high, so the upper bound
            // moves down. This relies on the forward conversion rising with each input.
            if (latDiff > 0) {
                maxLatitude = midLatitude;
            } else {
                minLatitude = midLatitude;
            }
            if (lonDiff > 0) {
                maxLongitude = midLongitude;
            } else {
                minLongitude = midLongitude;
            }

        }
        return now;
    }
}
