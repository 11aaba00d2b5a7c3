/*
 * Does the same table mapping as the adapter, but for a ModelContainer, a map-like holder keyed by
 * column name, rather than for a MissionModel object. It binds the date and snapshot values, loads
 * cursor values into the container and converts between container and model. Unlike the adapter,
 * it has no cascade to child rows, and loading does not query them. toForeignKeyContainer reduces
 * a mission to its id alone, which is what a child row needs to reference it.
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
import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;
import com.raizlabs.android.dbflow.structure.container.ModelContainer;
import com.raizlabs.android.dbflow.structure.container.ModelContainerAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public final class MissionModel_Container extends ModelContainerAdapter<MissionModel> {
    public MissionModel_Container(DatabaseHolder databaseHolder, DatabaseDefinition databaseDefinition_Holder) {
        super(databaseDefinition_Holder);
        // Registers each column's Java type so the container can store and convert values under
        // these keys.
        this.columnMap.put("id", long.class);
        this.columnMap.put("date", String.class);
        this.columnMap.put("snapshot", Blob.class);
    }

    public final Class<MissionModel> getModelClass() {
        return MissionModel.class;
    }

    public final String getTableName() {
        return "`mission`";
    }

    public final void bindToInsertValues(ContentValues contentValues, ModelContainer<MissionModel, ?> modelContainer) {
        // Values are read back by column name; a NULL or absent date or snapshot is written as SQL
        // NULL.
        String stringValue = modelContainer.getStringValue("date");
        if (stringValue != null) {
            contentValues.put(MissionModel_Table.date.getCursorKey(), stringValue);
        } else {
            contentValues.putNull(MissionModel_Table.date.getCursorKey());
        }
        byte[] blbValue = modelContainer.getBlbValue("snapshot");
        if (blbValue != null) {
            contentValues.put(MissionModel_Table.snapshot.getCursorKey(), blbValue);
        } else {
            contentValues.putNull(MissionModel_Table.snapshot.getCursorKey());
        }
    }

    public final void bindToContentValues(ContentValues contentValues, ModelContainer<MissionModel, ?> modelContainer) {
        contentValues.put(MissionModel_Table.id.getCursorKey(), Long.valueOf(modelContainer.getLngValue("id")));
        bindToInsertValues(contentValues, modelContainer);
    }

    /**
     * Uses the same offset scheme as the adapter: j = 0 binds date and snapshot at 1 and 2, and
     * bindToStatement passes j = 1 after binding id at 1.
     */
    public final void bindToInsertStatement(DatabaseStatement databaseStatement, ModelContainer<MissionModel, ?> modelContainer, int j) {
        String stringValue = modelContainer.getStringValue("date");
        if (stringValue != null) {
            databaseStatement.bindString(j + 1, stringValue);
        } else {
            databaseStatement.bindNull(j + 1);
        }
        byte[] blbValue = modelContainer.getBlbValue("snapshot");
        if (blbValue != null) {
            databaseStatement.bindBlob(j + 2, blbValue);
        } else {
            databaseStatement.bindNull(j + 2);
        }
    }

    public final void bindToStatement(DatabaseStatement databaseStatement, ModelContainer<MissionModel, ?> modelContainer) {
        databaseStatement.bindLong(1, modelContainer.getLngValue("id"));
        bindToInsertStatement(databaseStatement, modelContainer, 1);
    }

    public final boolean exists(ModelContainer<MissionModel, ?> modelContainer, DatabaseWrapper databaseWrapper) {
        // An id of 0 or less counts as absent without running the count query.
        return modelContainer.getLngValue("id") > 0 && new Select(Method.count()).from(MissionModel.class).where(getPrimaryConditionClause(modelContainer)).count(databaseWrapper) > 0;
    }

    public final void loadFromCursor(Cursor cursor, ModelContainer<MissionModel, ?> modelContainer) {
        int columnIndex = cursor.getColumnIndex("id");
        // A missing or NULL column stores the container's default for that key instead of leaving
        // the key unset.
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            modelContainer.put("id", Long.valueOf(cursor.getLong(columnIndex)));
        } else {
            modelContainer.putDefault("id");
        }
        int columnIndex2 = cursor.getColumnIndex("date");
        if (columnIndex2 != -1 && !cursor.isNull(columnIndex2)) {
            modelContainer.put("date", cursor.getString(columnIndex2));
        } else {
            modelContainer.putDefault("date");
        }
        int columnIndex3 = cursor.getColumnIndex("snapshot");
        if (columnIndex3 != -1 && !cursor.isNull(columnIndex3)) {
            modelContainer.put("snapshot", new Blob(cursor.getBlob(columnIndex3)));
        } else {
            modelContainer.putDefault("snapshot");
        }
    }

    public final ConditionGroup getPrimaryConditionClause(ModelContainer<MissionModel, ?> modelContainer) {
        ConditionGroup clause = ConditionGroup.clause();
        clause.and(MissionModel_Table.id.eq(modelContainer.getLngValue("id")));
        return clause;
    }

    public final ForeignKeyContainer<MissionModel> toForeignKeyContainer(MissionModel missionModel) {
        // Only the id is carried; the date and snapshot are not included.
        ForeignKeyContainer<MissionModel> foreignKeyContainer = new ForeignKeyContainer<>(MissionModel.class);
        foreignKeyContainer.put(MissionModel_Table.id, Long.valueOf(missionModel.id));
        return foreignKeyContainer;
    }

    public final MissionModel toModel(ModelContainer<MissionModel, ?> modelContainer) {
        MissionModel missionModel = new MissionModel();
        // The snapshot is wrapped in a new Blob even when the container holds no bytes, so the
        // model's field is never null after this conversion; the child list stays unset until its
        // first access queries it.
        missionModel.id = modelContainer.getLngValue("id");
        missionModel.date = modelContainer.getStringValue("date");
        missionModel.snapshot = new Blob(modelContainer.getBlbValue("snapshot"));
        return missionModel;
    }
}
