package com.valsalix.EvilTransform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** WGS-84 to GCJ-02 for drawing on a Chinese map. */
public class TransformTest {
    @Test
    public void offsetsInsideChinaOnly() {
        GCJPointer beijing = new WSGPointer(39.9, 116.4).toGCJPointer();
        // a few hundred metres north-east of the WGS-84 point
        assertTrue(beijing.getLatitude() - 39.9 > 0.0005 && beijing.getLatitude() - 39.9 < 0.005);
        assertTrue(beijing.getLongitude() - 116.4 > 0.004 && beijing.getLongitude() - 116.4 < 0.01);
        // back again: the bisection finds the WGS-84 point
        WSGPointer back = beijing.toExactWSGPointer();
        assertEquals(39.9, back.getLatitude(), 1e-5);
        assertEquals(116.4, back.getLongitude(), 1e-5);

        GCJPointer zurich = new WSGPointer(47.37, 8.54).toGCJPointer();
        assertEquals(47.37, zurich.getLatitude(), 0);
        assertEquals(8.54, zurich.getLongitude(), 0);
    }
}
