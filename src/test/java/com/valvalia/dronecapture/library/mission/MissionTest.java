/*
 * Checks the planning rules of Mission on rectangles that differ only in size, with each test
 * building fresh missions from the region helper. It covers how many zig-zag paths are planned and
 * how they grow with region size or altitude. It also covers how the time estimate shrinks as path
 * progress is recorded, which inputs are refused, and which setters throw once editing is locked.
 * Finally, it checks that a finished-waypoint count survives both the copy constructor and the
 * full constructor that takes stored fractions.
 */
package com.valvalia.dronecapture.library.mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.valvalia.maputility.geometry.RectangularRegionData;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of a survey mission over a rectangle. */
@RunWith(RobolectricTestRunner.class)
public class MissionTest {
    /**
     * Every region sits at the same position, so any difference between two missions comes from
     * width, height or altitude alone.
     */
    private static RectangularRegionData region(double width, double height) {
        RectangularRegionData region = new RectangularRegionData();
        region.setPosition(47.0, 8.0);
        region.setDimensions(width, height);
        return region;
    }

    @Test
    public void fiveZigZagPathsCoverTheRectangle() throws Exception {
        // A 100 by 100 region at altitude 50 plans exactly five paths; later tests index path 4 on
        // the strength of this.
        Mission mission = new Mission(region(100, 100), 50);
        assertEquals(5, mission.getPaths().size());
        for (List<LatLng> path : mission.getPaths()) {
            // passes come in pairs: one line end to the other, then a side step
            assertTrue(path.size() >= 4 && path.size() % 2 == 0);
        }
        // the first path is flown straight down, the others with the camera tilt offset
        assertEquals(50.0, mission.getAltitudeList().get(0), 1e-9);
        // The first waypoint of path 0 must lie inside the region, so the survey starts within the
        // rectangle it covers.
        List<LatLng> first = mission.getPaths().get(0);
        assertTrue(mission.getRegion().contains(new com.valvalia.maputility.coordinate.GeoCoordinate2D(
                first.get(0).latitude, first.get(0).longitude)));

        // a larger region gives more passes; a higher altitude gives wider steps, so fewer
        int small = first.size();
        // Both missions use altitude 50, so only the fourfold side length makes path 0 longer.
        assertTrue(new Mission(region(400, 400), 50).getPaths().get(0).size() > small);
        assertTrue(new Mission(region(100, 100), 120).getStepWidth() > mission.getStepWidth());
    }

    @Test
    public void regionSizeAndTimeEstimate() throws Exception {
        Mission mission = new Mission(region(200, 100), 50);
        assertEquals(200, mission.getRegion().getWidth(), 1e-6);
        assertEquals(100, mission.getRegion().getHeight(), 1e-6);
        // A null argument is accepted, and an untouched mission gives its full estimate.
        float full = mission.estimateTime(null);
        assertTrue(full > 43);
        // a finished half leaves less to fly
        mission.setPathPercentageAt(0, 0.5);
        assertTrue(mission.estimateTime(null) < full);
        // With path 0 done, the estimate drops to exactly zero although four other paths remain,
        // so for this mission the estimate follows path 0 alone.
        mission.setPathPercentageAt(0, 1.0);
        assertEquals(0f, mission.estimateTime(null), 0f);
    }

    @Test
    public void altitudeAndLockRules() throws Exception {
        // An altitude of 5 is refused, and so is a region whose position and dimensions were never
        // set.
        assertThrows(InvalidMissionPropertyException.class, () -> new Mission(region(100, 100), 5));
        assertThrows(InvalidMissionPropertyException.class, () -> new Mission(new RectangularRegionData(), 50));
        Mission mission = new Mission(region(100, 100), 50);
        // Index 4 is the last of the five paths, so the new altitude reaches the oblique paths as
        // well as the first.
        mission.setAltitude(80);
        assertEquals(80.0, mission.getAltitudeList().get(4), 1e-9);
        // Once editing is off, both the altitude setter and the region setter throw instead of
        // replanning.
        mission.setEditingEnabled(false);
        assertThrows(IllegalModificationException.class, () -> mission.setAltitude(60));
        assertThrows(IllegalModificationException.class, () -> mission.setRegion(region(50, 50)));
    }

    @Test
    public void finishedWaypointCountsSurviveACopyAndAReload() throws Exception {
        // A long, low mission gives paths with many waypoints, so many even counts are tried.
        Mission mission = new Mission(region(2000, 600), 20);
        for (int i = 0; i < mission.getPaths().size(); i++) {
            // Counts step by two because waypoints come in pairs, and the loop includes the full
            // path length.
            for (int n = 0; n <= mission.getPaths().get(i).size(); n += 2) {
                mission.setNumOfFinishedWayPointsAt(i, n);
                assertEquals(n, (int) new Mission(mission).getNumOfFinishedWayPoints().get(i));
                // as DBManager.loadMission rebuilds it from the stored fractions
                Mission loaded = new Mission(mission.getId(), mission.getCameraModel(), mission.getCameraModel().getCameraParam(),
                        mission.getOverlap(), mission.getSidelap(), mission.getCameraTilt(), mission.getAltitude(),
                        mission.getRegion(), mission.getPaths(), mission.getCameraBearings(),
                        mission.getAltitudeList(), mission.getPathPercentages());
                // Each even count n is stored as the fraction n/size and must come back as exactly
                // n. A product such as 5.999… rounded down to an even number would give 4 for n =
                // 6, and this check fails on that.
                assertEquals(n, (int) loaded.getNumOfFinishedWayPoints().get(i));
            }
        }
    }
}
