/*
 * Checks, under Robolectric, that PrefUtil brings preferences saved by an older app version up to
 * date, that a fresh China-edition install uses AMap, and that MapStatus keeps its map target,
 * zoom and own location through saveStates and loadStates. Each test clears PrefUtil's static
 * sInstance before and after it runs and sets GeneralSetting's version code to 20, so each
 * getInstance call builds a new object on that test's own preferences.
 */
package com.valvalia.dronecapture.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;
import com.valvalia.dronecapture.library.maputility.MapStatus;
import com.valvalia.dronecapture.library.setting.GeneralSetting;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Preferences migration by version; map state saved and restored. */
@RunWith(RobolectricTestRunner.class)
public class PrefUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() throws Exception {
        forgetInstance();
        // 20 is the version that migratesStoresOfOlderVersions expects PrefUtil to have stored
        // once it has migrated.
        GeneralSetting.INSTANCE.setVersionCode(20);
    }

    /** The next test's application starts as a new process would. */
    @After
    public void forgetInstance() throws Exception {
        // The singleton is cleared by reflection; without this, getInstance in a later test would
        // hand back the object built on an earlier test's preferences.
        Field instance = PrefUtil.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void migratesStoresOfOlderVersions() {
        // Stores from version 9 with an overlap, a tilt and the calibration flag set; the asserts
        // below expect the overlap and tilt to come back as the defaults, and commit writes
        // synchronously so getInstance reads them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("KEY_APP_VERSION", 9).putFloat("KEY_CAMERA_OVERLAP", 0.6f)
                .putFloat("KEY_CAMERA_TILT", 55f).putBoolean("KEY_COORDINATE_CALIBRATION", true).commit();
        // An empty Missions.db, which the migration is expected to delete.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("Missions.db"), null).close();

        PrefUtil prefs = PrefUtil.getInstance(context);
        assertEquals(PrefUtil.DEFAULT_OVERLAP, prefs.getOverlap(), 0);
        assertEquals(PrefUtil.DEFAULT_CAMERA_TILT, prefs.getCameraTilt(), 0);
        assertFalse(context.getDatabasePath("Missions.db").exists());
        assertEquals(20, prefs.getVersionCode());
        // The old calibration value is not lost: it is carried over into GeneralSetting.
        assertTrue(GeneralSetting.INSTANCE.isCoordinateCalibrationEnabled());
    }

    @Test
    public void freshInstallOfChinaEditionUsesAMap() {
        GeneralSetting.INSTANCE.setChinaEdition(true);
        try {
            assertTrue(PrefUtil.getInstance(context).getIsUsingAMap());
        } finally {
            // Cleared in finally because GeneralSetting is a singleton kept from test to test, so
            // the China-edition flag would otherwise reach later tests, even after a failed
            // assert.
            GeneralSetting.INSTANCE.setChinaEdition(false);
        }
    }

    @Test
    public void mapStatusSavesAndLoads() {
        MapStatus saved = new MapStatus();
        saved.setMapTargetLat(47.5);
        saved.setMapTargetLong(8.25);
        saved.setMapCameraZoom(16f);
        saved.setMyLatitude(47.4);
        saved.setMyLongitude(8.2);
        saved.saveStates(context);

        MapStatus loaded = new MapStatus();
        // A new MapStatus has no own location until loadStates reads the saved one.
        assertTrue(loaded.isMyLocationNull());
        loaded.loadStates(context);
        assertEquals(47.5, loaded.getMapTargetLat(), 1e-5);
        assertEquals(8.25, loaded.getMapTargetLong(), 1e-5);
        assertEquals(16f, loaded.getMapCameraZoom(), 0);
        assertEquals(47.4, loaded.getMyLatitude(), 1e-5);
        assertFalse(loaded.isMyLocationNull());
    }
}
