/*
 * Exercises DBManager against a real SQLite file in Robolectric's app data. @Before initialises
 * FlowManager as app start would, and each test builds Missions over a reset rectangular region,
 * saves them with a date string and a thumbnail, and reads back MissionModel rows or whole
 * Missions. The tests cover re-saving, newest-first listing, loading by id, deleting along with
 * the child region row, and upgrading a file marked as schema version 1.
 */
package com.valvalia.dronecapture.library.dbflow;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.valvalia.dronecapture.library.mission.BuiltinCameraModel;
import com.valvalia.dronecapture.library.mission.Mission;
import com.valvalia.maputility.geometry.RectangularRegionData;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The mission database as the capture screen uses it, after the start-up init Initializer does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBManagerTest {
    /**
     * The database file sits under this context's database path, which the upgrade test opens
     * directly.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void init() {
        // This runs before each test, and calling init() again later acts as the next app start,
        // which opens the file anew and applies migrations.
        FlowManager.init(new FlowConfig.Builder(context.getApplicationContext()).build());
    }

    /**
     * Longitude is fixed at 8.5, so only the latitude tells missions apart. The region is reset
     * before its position is set.
     */
    private static Mission mission(double latitude) throws Exception {
        RectangularRegionData region = new RectangularRegionData();
        region.reset();
        region.setPosition(latitude, 8.5);
        return new Mission(region, 60f);
    }

    @Test
    public void saveInsertsThenUpdatesTheSameRowWithItsThumbnail() throws Exception {
        Mission mission = mission(47.3);
        // The first save inserts a row and gives the Mission a positive id.
        DBManager.saveMission(mission, "2024-05-01 10:00:00", new byte[]{1, 2, 3});
        long id = mission.getId();
        assertTrue(id > 0);

        mission.setCameraModel(BuiltinCameraModel.DJI_SPARK);
        mission.setPathPercentageAt(2, 0.5);
        // Saving the same Mission object again updates its row: afterwards there is still one row
        // with the same id, and it carries the later date and the new thumbnail.
        DBManager.saveMission(mission, "2024-05-01 10:05:00", new byte[]{4, 5});

        List<MissionModel> rows = DBManager.readAllDBFlowMissions();
        assertEquals(1, rows.size());
        assertEquals(id, rows.get(0).getId());
        assertEquals("2024-05-01 10:05:00", rows.get(0).getDate());
        assertArrayEquals(new byte[]{4, 5}, rows.get(0).getSnapshot());
        // Two saves still leave exactly one child region row.
        assertEquals(1, rows.get(0).getRectRegionMissions().size());
        Mission loaded = DBManager.loadMission(id);
        // The path percentage set at index 2 and the camera model survive the round trip.
        assertEquals(mission.getPathPercentages(), loaded.getPathPercentages());
        assertEquals(mission.getPaths(), loaded.getPaths());
        assertEquals(BuiltinCameraModel.DJI_SPARK, loaded.getCameraModel());
    }

    @Test
    public void libraryListsNewestFirstLoadsByIdAndDeletes() throws Exception {
        // The missions at latitudes 47.0 and 48.0 are saved in that order.
        Mission older = mission(47.0), newer = mission(48.0);
        DBManager.saveMission(older, "2024-05-01 09:00:00", new byte[]{1});
        DBManager.saveMission(newer, "2024-05-02 09:00:00", new byte[]{2});

        // as showMissionLibraryDialog lists them
        List<MissionModel> missions = DBManager.readAllDBFlowMissions();
        // readAllDBFlowMissions returns the older row first, so reversing the list puts the
        // 2024-05-02 mission at index 0.
        Collections.reverse(missions);
        assertEquals("2024-05-02 09:00:00", missions.get(0).getDate());
        assertEquals("2024-05-01 09:00:00", missions.get(1).getDate());

        Mission loaded = DBManager.loadMission(missions.get(0).getId());
        assertEquals(48.0, loaded.getRegion().getLatitude(), 1e-9);
        // No camera was set on this mission, so the loaded one carries DJI_PHANTOM_3.
        assertEquals(BuiltinCameraModel.DJI_PHANTOM_3, loaded.getCameraModel());

        // Deleting the MissionModel makes loadMission return null for its id. Only the other
        // mission's region row remains, so the child row goes too.
        missions.get(0).delete();
        assertNull(DBManager.loadMission(newer.getId()));
        assertEquals(1, DBManager.readAllDBFlowMissions().size());
        assertEquals(1, SQLite.select().from(RectRegionMissionModel.class).queryList().size());
    }

    @Test
    public void upgradeFromSchemaVersion1AddsAndFillsSidelapAndCamera() throws Exception {
        Mission mission = mission(47.3);
        mission.setSidelap(0.6f);
        mission.setCameraModel(BuiltinCameraModel.DJI_SPARK);
        // A null thumbnail is accepted.
        DBManager.saveMission(mission, "2019-01-01 00:00:00", null);

        // The file as version 1 left it: without the columns that migrations 2 and 4 add.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("altizure_mission.db").getPath(), null, 0);
        // The two columns are removed and the file is marked as version 1, so the reinit sees an
        // older schema.
        db.execSQL("ALTER TABLE rect_region_mission DROP COLUMN sidelap");
        db.execSQL("ALTER TABLE rect_region_mission DROP COLUMN cameraId");
        db.setVersion(1);
        db.close();

        // Reinitialising finds version 1 and runs the migrations that add the missing columns
        // back.
        init(); // the next app start
        Mission loaded = DBManager.loadMission(mission.getId());
        // The saved sidelap was 0.6 and the camera DJI_SPARK, but those columns were dropped, so
        // the migrations fill in 0.85 and "Phantom 3".
        assertEquals(0.85f, loaded.getSidelap(), 0f);
        assertEquals("Phantom 3", SQLite.select().from(RectRegionMissionModel.class).queryList().get(0).getCameraId());
        // The paths, stored in columns that were not dropped, are unchanged.
        assertEquals(mission.getPaths(), loaded.getPaths());
    }
}
