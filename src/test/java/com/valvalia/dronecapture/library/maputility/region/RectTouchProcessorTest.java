/*
 * Tests RectTouchProcessor against a MapWrapper built with java.lang.reflect.Proxy, so no map is
 * involved. The proxy projects screen pixels into geo coordinates through an equirectangular
 * projection about ORIGIN, and screen() maps coordinates back to rounded pixels. With both
 * directions fixed, a test can place the rectangle's centre at pixel (500, 500), feed raw one- or
 * two-finger events and check the moved, resized or rotated rectangle in pixels and metres.
 */
package com.valvalia.dronecapture.library.maputility.region;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.MotionEvent;
import com.valvalia.dronecapture.library.maputility.MapWrapper;
import com.valvalia.maputility.coordinate.EquirectangularPoint;
import com.valvalia.maputility.coordinate.EquirectangularProjection;
import com.valvalia.maputility.coordinate.GeoCoordinate2D;
import com.valvalia.maputility.geometry.RectangularRegionData;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Moving, resizing and rotating the survey rectangle by touch. */
@RunWith(RobolectricTestRunner.class)
public class RectTouchProcessorTest {
    // one screen pixel is one metre east (x) or south (y) of the screen origin
    private static final GeoCoordinate2D ORIGIN = new GeoCoordinate2D(47.0, 8.0);
    private final EquirectangularProjection projection = new EquirectangularProjection(ORIGIN);
    /**
     * The handler ignores which method was called and treats the first argument as the Point to
     * project. It therefore answers only calls whose first argument is a Point. The y value is
     * negated because screen y grows downward while projected y grows northward.
     */
    private final MapWrapper map = (MapWrapper) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{MapWrapper.class}, (proxy, method, args) -> {
                Point p = (Point) args[0];
                return projection.fromMap(new EquirectangularPoint(p.x, -p.y));
            });
    private final RectTouchProcessor processor = new RectTouchProcessor();
    /**
     * Each test places this rectangle, with its default size, at pixel (500, 500) before touching
     * it.
     */
    private final RectangularRegionData rect = new RectangularRegionData();

    /**
     * The inverse of the proxy's mapping, rounded to the nearest pixel so tests can compare within
     * one pixel.
     */
    private Point screen(GeoCoordinate2D g) {
        EquirectangularPoint p = projection.fromGeo(g);
        return new Point((int) Math.round(p.x), (int) Math.round(-p.y));
    }

    private boolean touch(int action, float x, float y) {
        MotionEvent ev = MotionEvent.obtain(0, 0, action, x, y, 0);
        return processor.processTouchEvent(ev, map, rect);
    }

    /**
     * A two-pointer event with pointer ids 0 and 1, built from explicit pointer properties and
     * coordinates.
     */
    private boolean touch2(int action, float x1, float y1, float x2, float y2) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x1; coords[0].y = y1; coords[1].x = x2; coords[1].y = y2;
        MotionEvent ev = MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        return processor.processTouchEvent(ev, map, rect);
    }

    /**
     * The finger lands 10 px right of the centre, inside the rectangle, and moves by (+100, -50).
     * The centre must follow by the same amount, from (500, 500) to (600, 450).
     */
    @Test
    public void dragInsideMovesTheRectangle() {
        rect.setPosition(projection.fromMap(new EquirectangularPoint(500, -500)));
        assertTrue(touch(MotionEvent.ACTION_DOWN, 510, 500));
        assertTrue(touch(MotionEvent.ACTION_MOVE, 610, 450));
        touch(MotionEvent.ACTION_UP, 610, 450);
        Point centre = screen(rect.getPosition());
        assertEquals(600, centre.x, 1);
        assertEquals(450, centre.y, 1);
        // a touch outside the rectangle leaves it to the map
        assertEquals(false, touch(MotionEvent.ACTION_DOWN, 100, 100));
    }

    /**
     * The finger lands 2 px inside the top-right corner and ends 98 px right of it and 48 px above
     * it. The expected 198 by 148 show the corner going to the finger while the opposite corner
     * stays where it was.
     */
    @Test
    public void cornerDragResizesWithinLimits() {
        rect.setPosition(projection.fromMap(new EquirectangularPoint(500, -500)));
        Point corner = screen(rect.getTopRight());
        assertTrue(touch(MotionEvent.ACTION_DOWN, corner.x - 2, corner.y + 2));
        assertTrue(touch(MotionEvent.ACTION_MOVE, corner.x + 98, corner.y - 48));
        // the corner follows the finger
        assertEquals(198, rect.getWidth(), 1);
        assertEquals(148, rect.getHeight(), 1);
        // below 20 m the rectangle keeps its last proper size
        Point bottomLeft = screen(rect.getBottomLeft());
        // This would leave the rectangle about 5 m on each side.
        touch(MotionEvent.ACTION_MOVE, bottomLeft.x + 5, bottomLeft.y - 5);
        assertTrue(rect.getWidth() >= RectangularRegionData.DEFAULT_MIN_WIDTH);
        assertTrue(rect.getHeight() >= RectangularRegionData.DEFAULT_MIN_HEIGHT);
    }

    /**
     * The fingers start 40 px apart along x. The second finger then goes to (480, 420), 80 px
     * straight up from the first. The direction turns by 90 degrees and the span doubles from 40
     * to 80, so the width should double to about 200.
     */
    @Test
    public void twoFingersRotateAndScale() {
        rect.setPosition(projection.fromMap(new EquirectangularPoint(500, -500)));
        touch(MotionEvent.ACTION_DOWN, 480, 500);
        // The pointer index is carried in the action bits, marking pointer 1 as the one going
        // down.
        assertTrue(touch2(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 480, 500, 520, 500));
        // the second finger goes round a quarter turn and twice as far
        assertTrue(touch2(MotionEvent.ACTION_MOVE, 480, 500, 480, 420));
        // The double modulo maps a negative bearing into the range 0 to 360. Taking the smaller of
        // the bearing and 360 minus it then accepts a quarter turn in either direction, such as 90
        // or 270.
        double bearing = ((rect.getBearingDeg() % 360) + 360) % 360;
        assertEquals(90, Math.min(bearing, 360 - bearing), 1);
        assertEquals(200, rect.getWidth(), 2);
    }
}
