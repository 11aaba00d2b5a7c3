/*
 * Declares the mission database's name and schema version, and the steps that upgrade older stored
 * rows. Two steps add a column to the region table, and each is followed by a step that fills that
 * column in every existing row, which would otherwise hold NULL.
 */
package com.valvalia.dronecapture.library.dbflow;

import com.valvalia.dronecapture.library.mission.BuiltinCameraModel;
import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;
import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

// Mission Database
public class MissionDatabase {
    public static final String NAME = "altizure_mission";
    public static final int VERSION = 5;

    public static class Migration2 extends AlterTableMigration<RectRegionMissionModel> {
        public Migration2(Class<RectRegionMissionModel> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            // Column names come from the table properties, so they follow the model's field names.
            addColumn(SQLiteType.REAL, RectRegionMissionModel_Table.sidelap.getNameAlias().name());
        }
    }

    public static class Migration3 extends BaseMigration {
        @Override
        public void migrate(DatabaseWrapper wrapper) {
            // Sets sidelap to 0.85 on every row, with no condition, so rows written before the
            // column existed get a value.
            SQLite.update(RectRegionMissionModel.class)
                    .set(RectRegionMissionModel_Table.sidelap.eq(0.85f))
                    .execute(wrapper);
        }
    }

    public static class Migration4 extends AlterTableMigration<RectRegionMissionModel> {
        public Migration4(Class<RectRegionMissionModel> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT, RectRegionMissionModel_Table.cameraId.getNameAlias().name());
        }
    }

    public static class Migration5 extends BaseMigration {
        @Override
        public void migrate(DatabaseWrapper wrapper) {
            // Gives every row the same built-in camera id that loadMission uses as its fallback.
            SQLite.update(RectRegionMissionModel.class)
                    .set(RectRegionMissionModel_Table.cameraId.eq(BuiltinCameraModel.DJI_PHANTOM_3.getID()))
                    .execute(wrapper);
        }
    }
}
