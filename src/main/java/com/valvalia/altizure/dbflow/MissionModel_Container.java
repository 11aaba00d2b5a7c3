/*
 * Performs the same mission-table mapping as MissionModel_Adapter, but reads and writes a
 * ModelContainer keyed by column name instead of model fields. The constructor registers the
 * column types. Binding and existence checks read values out by key, loadFromCursor fills the
 * container from a row, and toModel copies the container into a new MissionModel.
 * toForeignKeyContainer reduces a mission to its id so another row can reference it, and none of
 * these methods touch child rows.
 */
package com.valvalia.altizure.dbflow;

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
  /**
   * Creates an Adapter with a
   * {@link DatabaseDefinition}
   */
  public MissionModel_Container(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    // Registers each column's Java type with the container adapter; the same key strings are used
    // by the get*Value, put and putDefault calls below.
    columnMap.put("id", long.class);
    columnMap.put("date", String.class);
    columnMap.put("snapshot", Blob.class);
  }

  @Override
  public final Class<MissionModel> getModelClass() {
    return MissionModel.class;
  }

  @Override
  public final String getTableName() {
    return "`mission`";
  }

  @Override
  public final void bindToInsertValues(ContentValues values, ModelContainer<MissionModel, ?> modelContainer) {

    // Values come from the container by column name rather than from model fields; a null string
    // or byte array is bound as SQL NULL.
    String dateValue = modelContainer.getStringValue("date");
    if (dateValue != null) {
      values.put(MissionModel_Table.date.getCursorKey(), dateValue);
    } else {
      values.putNull(MissionModel_Table.date.getCursorKey());
    }

    byte[] snapshotValue = modelContainer.getBlbValue("snapshot");
    if (snapshotValue != null) {
      values.put(MissionModel_Table.snapshot.getCursorKey(), snapshotValue);
    } else {
      values.putNull(MissionModel_Table.snapshot.getCursorKey());
    }

  }

  @Override
  public final void bindToContentValues(ContentValues values, ModelContainer<MissionModel, ?> modelContainer) {
    // The id is added ahead of the insert columns, read as a long from the container's id entry.
    values.put(MissionModel_Table.id.getCursorKey(), modelContainer.getLngValue("id"));
    bindToInsertValues(values, modelContainer);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, ModelContainer<MissionModel, ?> modelContainer, int start) {

    // With start 0, date binds to 1 and snapshot to 2, matching the insert query's two
    // placeholders.
    String dateValue = modelContainer.getStringValue("date");
    if (dateValue != null) {
      statement.bindString(start + 1, dateValue);
    } else {
      statement.bindNull(start + 1);
    }

    byte[] snapshotValue = modelContainer.getBlbValue("snapshot");
    if (snapshotValue != null) {
      statement.bindBlob(start + 2, snapshotValue);
    } else {
      statement.bindNull(start + 2);
    }

  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, ModelContainer<MissionModel, ?> modelContainer) {
    // Placeholder 1 holds the id, and start 1 moves date and snapshot to 2 and 3.
    statement.bindLong(1, modelContainer.getLngValue("id"));
    bindToInsertStatement(statement, modelContainer, 1);
  }

  @Override
  public final boolean exists(ModelContainer<MissionModel, ?> modelContainer, DatabaseWrapper wrapper) {
    // Returns false without querying when the stored id is 0 or negative.
    return modelContainer.getLngValue("id") > 0 && new Select(Method.count())
    .from(MissionModel.class).where(getPrimaryConditionClause(modelContainer)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(ModelContainer<MissionModel, ?> modelContainer) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(MissionModel_Table.id.eq(modelContainer.getLngValue("id")));
    return clause;
  }

  @Override
  public final MissionModel toModel(ModelContainer<MissionModel, ?> modelContainer) {
    // Builds a detached MissionModel from the container's three entries; the snapshot bytes are
    // always wrapped in a new Blob, so this path never leaves snapshot null.
    MissionModel model = new MissionModel();
    model.id = modelContainer.getLngValue("id");
    model.date = modelContainer.getStringValue("date");
    model.snapshot = new Blob(modelContainer.getBlbValue("snapshot"));
    return model;
  }

  @Override
  public final   void loadFromCursor(Cursor cursor, ModelContainer<MissionModel, ?> modelContainer) {
    // A column missing from the cursor or holding NULL falls back to putDefault for that key
    // instead of being left unset.
    int index_id = cursor.getColumnIndex("id");
    if (index_id != -1 && !cursor.isNull(index_id)) {
      modelContainer.put("id", cursor.getLong(index_id));
    } else {
      modelContainer.putDefault("id");
    }

    int index_date = cursor.getColumnIndex("date");
    if (index_date != -1 && !cursor.isNull(index_date)) {
      modelContainer.put("date", cursor.getString(index_date));
    } else {
      modelContainer.putDefault("date");
    }

    int index_snapshot = cursor.getColumnIndex("snapshot");
    if (index_snapshot != -1 && !cursor.isNull(index_snapshot)) {
      modelContainer.put("snapshot", new Blob(cursor.getBlob(index_snapshot)));
    } else {
      modelContainer.putDefault("snapshot");
    }

  }

  @Override
  public final ForeignKeyContainer<MissionModel> toForeignKeyContainer(MissionModel model) {
    // Carries only the primary key; RectRegionMissionModel.associateMission uses this to reference
    // its parent mission.
    ForeignKeyContainer<MissionModel> foreignKeyContainer
        = new ForeignKeyContainer<>(MissionModel.class);
    foreignKeyContainer.put(MissionModel_Table.id, model.id);

    return foreignKeyContainer;
  }

}
