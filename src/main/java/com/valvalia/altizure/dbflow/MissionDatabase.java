/*
 * Declares the mission database and the migrations that bring older installs up to the current
 * schema. Versions 2 and 3 add the sidelap column and fill it, and versions 4 and 5 add the camera
 * id column and fill it. Each change is split in two because a column added to existing rows
 * starts empty, so the following version sets a value for those rows. A migration runs only for
 * installs whose stored version is below that migration's version.
 */
package com.valvalia.altizure.dbflow;

import com.valvalia.altizure.mission.BuiltinCameraModel;
import com.raizlabs.android.dbflow.annotation.Database;
import com.raizlabs.android.dbflow.annotation.Migration;
import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;
import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

@Database(name = MissionDatabase.NAME, version = MissionDatabase.VERSION)
public class MissionDatabase {
    public static final String NAME = "altizure_mission";
    /**
     * Raising this makes DBFlow run, at upgrade, every migration whose version is above the stored
     * one.
     */
    public static final int VERSION = 5;

    @Migration(version = 2, database = MissionDatabase.class)
    public static class Migration2 extends AlterTableMigration<RectRegionMissionModel> {
        public Migration2(Class<RectRegionMissionModel> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            // Columns added in onPreMigrate are collected first and applied when the
            // AlterTableMigration runs.
            super.onPreMigrate();
            // add a new column
            addColumn(SQLiteType.REAL, RectRegionMissionModel_Table.sidelap.getNameAlias().name());
        }
    }

    @Migration(version = 3, database = MissionDatabase.class)
    public static class Migration3 extends BaseMigration {
        @Override
        public void migrate(DatabaseWrapper database) {
            // initialize sidelap for existing records
            SQLite.update(RectRegionMissionModel.class).set(RectRegionMissionModel_Table.sidelap.eq(0.85f)).execute(database);
        }
    }

    @Migration(version = 4, database = MissionDatabase.class)
    public static class Migration4 extends AlterTableMigration<RectRegionMissionModel> {
        public Migration4(Class<RectRegionMissionModel> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            // add a new column
            addColumn(SQLiteType.TEXT, RectRegionMissionModel_Table.cameraId.getNameAlias().name());
        }
    }

    @Migration(version = 5, database = MissionDatabase.class)
    public static class Migration5 extends BaseMigration {
        @Override
        public void migrate(DatabaseWrapper database) {
            // initialize camera id for existing records
            SQLite.update(RectRegionMissionModel.class).set(RectRegionMissionModel_Table.cameraId.eq(BuiltinCameraModel.DJI_PHANTOM_3.getID())).execute(database);
        }
    }
}
