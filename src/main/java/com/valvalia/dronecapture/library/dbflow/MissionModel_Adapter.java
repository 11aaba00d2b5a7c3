/*
 * Maps MissionModel objects to the `mission` table for DBFlow. It supplies the table's creation
 * SQL, binds the date and snapshot fields into ContentValues or prepared statements, reads rows
 * back from a cursor, and builds the id condition used for lookups and the existence check. The
 * save, insert, update and delete overrides each run the same operation on the model's child
 * region rows before the parent's own, and loading a row also queries its children. The id is the
 * auto-increment column, which is written back into the model after an insert.
 */
package com.valvalia.dronecapture.library.dbflow;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.data.Blob;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.Iterator;

public final class MissionModel_Adapter extends ModelAdapter<MissionModel> {
    public MissionModel_Adapter(DatabaseHolder databaseHolder, DatabaseDefinition databaseDefinition_Holder) {
        super(databaseDefinition_Holder);
    }

    public final Class<MissionModel> getModelClass() {
        return MissionModel.class;
    }

    public final String getTableName() {
        return "`mission`";
    }

    public final String getCreationQuery() {
        // id is an AUTOINCREMENT primary key, so at most one row matches an id and new rows get
        // fresh positive ids.
        return "CREATE TABLE IF NOT EXISTS `mission`(`id` INTEGER PRIMARY KEY AUTOINCREMENT,`date` TEXT,`snapshot` BLOB);";
    }

    /**
     * Receives the row id the database chose on insert and stores it in the model, so later
     * updates target that row.
     */
    public final void updateAutoIncrement(MissionModel missionModel, Number number) {
        missionModel.id = number.longValue();
    }

    public final Number getAutoIncrementingId(MissionModel missionModel) {
        return missionModel.id;
    }

    public final String getAutoIncrementingColumnName() {
        return "id";
    }

    public final IProperty[] getAllColumnProperties() {
        return MissionModel_Table.getAllColumnProperties();
    }

    public final void bindToInsertValues(ContentValues contentValues, MissionModel missionModel) {
        if (missionModel.date != null) {
            contentValues.put(MissionModel_Table.date.getCursorKey(), missionModel.date);
        } else {
            contentValues.putNull(MissionModel_Table.date.getCursorKey());
        }
        // A null Blob and a Blob holding null bytes are both written as SQL NULL.
        byte[] blbValue = null;
        if (missionModel.snapshot != null) {
            blbValue = missionModel.snapshot.getBlob();
        }
        if (blbValue != null) {
            contentValues.put(MissionModel_Table.snapshot.getCursorKey(), blbValue);
        } else {
            contentValues.putNull(MissionModel_Table.snapshot.getCursorKey());
        }
    }

    public final void bindToContentValues(ContentValues contentValues, MissionModel missionModel) {
        // Full binding puts the id before the shared date and snapshot columns; the insert form
        // leaves id out so the database assigns it.
        contentValues.put(MissionModel_Table.id.getCursorKey(), Long.valueOf(missionModel.id));
        bindToInsertValues(contentValues, missionModel);
    }

    /**
     * j is the count of columns already bound before date, so date goes to j + 1 and snapshot to j
     * + 2. The insert query binds with j = 0, at positions 1 and 2, while bindToStatement binds id
     * at 1 and passes j = 1, giving positions 2 and 3 to match the compiled INSERT that includes
     * id.
     */
    public final void bindToInsertStatement(DatabaseStatement databaseStatement, MissionModel missionModel, int j) {
        if (missionModel.date != null) {
            databaseStatement.bindString(j + 1, missionModel.date);
        } else {
            databaseStatement.bindNull(j + 1);
        }
        byte[] blbValue = null;
        if (missionModel.snapshot != null) {
            blbValue = missionModel.snapshot.getBlob();
        }
        if (blbValue != null) {
            databaseStatement.bindBlob(j + 2, blbValue);
        } else {
            databaseStatement.bindNull(j + 2);
        }
    }

    public final void bindToStatement(DatabaseStatement databaseStatement, MissionModel missionModel) {
        databaseStatement.bindLong(1, missionModel.id);
        bindToInsertStatement(databaseStatement, missionModel, 1);
    }

    public final boolean exists(MissionModel missionModel, DatabaseWrapper databaseWrapper) {
        // An id of 0 or less counts as absent without running the count query, so a new model with
        // the default id 0 is never reported as stored.
        return missionModel.id > 0 && new Select(Method.count(new IProperty[0])).from(MissionModel.class).where(getPrimaryConditionClause(missionModel)).count(databaseWrapper) > 0;
    }

    public final void loadFromCursor(Cursor cursor, MissionModel missionModel) {
        int columnIndex = cursor.getColumnIndex("id");
        // A missing column or a NULL value resets the field to its default (0 or null) rather than
        // keeping the old value, so a reused model object holds no stale data.
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            missionModel.id = cursor.getLong(columnIndex);
        } else {
            missionModel.id = 0;
        }
        int columnIndex2 = cursor.getColumnIndex("date");
        if (columnIndex2 != -1 && !cursor.isNull(columnIndex2)) {
            missionModel.date = cursor.getString(columnIndex2);
        } else {
            missionModel.date = null;
        }
        int columnIndex3 = cursor.getColumnIndex("snapshot");
        if (columnIndex3 != -1 && !cursor.isNull(columnIndex3)) {
            missionModel.snapshot = new Blob(cursor.getBlob(columnIndex3));
        } else {
            missionModel.snapshot = null;
        }
        // Loading a row also runs the child query and caches the result, so each loaded mission
        // carries its region rows.
        missionModel.getRectRegionMissions();
    }

    public final ConditionGroup getPrimaryConditionClause(MissionModel missionModel) {
        ConditionGroup clause = ConditionGroup.clause();
        clause.and(MissionModel_Table.id.eq(missionModel.id));
        return clause;
    }

    public final BaseProperty getProperty(String str) {
        return MissionModel_Table.getProperty(str);
    }

    public final MissionModel newInstance() {
        return new MissionModel();
    }

    public final void save(MissionModel missionModel, DatabaseWrapper databaseWrapper) {
        // Children are written before the parent; for a new parent still at id 0, the child lookup
        // runs with key 0.
        if (missionModel.getRectRegionMissions() != null) {
            Iterator<RectRegionMissionModel> it = missionModel.getRectRegionMissions().iterator();
            while (it.hasNext()) {
                it.next().save(databaseWrapper);
            }
        }
        super.save(missionModel, databaseWrapper);
    }

    public final void insert(MissionModel missionModel, DatabaseWrapper databaseWrapper) {
        if (missionModel.getRectRegionMissions() != null) {
            Iterator<RectRegionMissionModel> it = missionModel.getRectRegionMissions().iterator();
            while (it.hasNext()) {
                it.next().insert(databaseWrapper);
            }
        }
        super.insert(missionModel, databaseWrapper);
    }

    public final void update(MissionModel missionModel, DatabaseWrapper databaseWrapper) {
        if (missionModel.getRectRegionMissions() != null) {
            Iterator<RectRegionMissionModel> it = missionModel.getRectRegionMissions().iterator();
            while (it.hasNext()) {
                it.next().update(databaseWrapper);
            }
        }
        super.update(missionModel, databaseWrapper);
    }

    public final void delete(MissionModel missionModel, DatabaseWrapper databaseWrapper) {
        if (missionModel.getRectRegionMissions() != null) {
            Iterator<RectRegionMissionModel> it = missionModel.getRectRegionMissions().iterator();
            while (it.hasNext()) {
                it.next().delete(databaseWrapper);
            }
        }
        // Clearing the cache after the children are deleted means a later getRectRegionMissions
        // call queries again instead of returning the removed rows.
        missionModel.rectRegionMissions = null;
        super.delete(missionModel, databaseWrapper);
    }

    /**
     * The overloads without a DatabaseWrapper repeat the same child-first cascade, using each
     * child's own database access.
     */
    public final void save(MissionModel missionModel) {
        if (missionModel.getRectRegionMissions() != null) {
            Iterator<RectRegionMissionModel> it = missionModel.getRectRegionMissions().iterator();
            while (it.hasNext()) {
                it.next().save();
            }
        }
        super.save(missionModel);
    }

    public final void update(MissionModel missionModel) {
        if (missionModel.getRectRegionMissions() != null) {
            Iterator<RectRegionMissionModel> it = missionModel.getRectRegionMissions().iterator();
            while (it.hasNext()) {
                it.next().update();
            }
        }
        super.update(missionModel);
    }

    public final void insert(MissionModel missionModel) {
        if (missionModel.getRectRegionMissions() != null) {
            Iterator<RectRegionMissionModel> it = missionModel.getRectRegionMissions().iterator();
            while (it.hasNext()) {
                it.next().insert();
            }
        }
        super.insert(missionModel);
    }

    public final void delete(MissionModel missionModel) {
        if (missionModel.getRectRegionMissions() != null) {
            Iterator<RectRegionMissionModel> it = missionModel.getRectRegionMissions().iterator();
            while (it.hasNext()) {
                it.next().delete();
            }
        }
        missionModel.rectRegionMissions = null;
        super.delete(missionModel);
    }

    public final String getCompiledStatementQuery() {
        // The compiled form binds id at position 1; the insert form omits it so AUTOINCREMENT
        // supplies it.
        return "INSERT INTO `mission`(`id`,`date`,`snapshot`) VALUES (?,?,?)";
    }

    public final String getInsertStatementQuery() {
        return "INSERT INTO `mission`(`date`,`snapshot`) VALUES (?,?)";
    }
}
