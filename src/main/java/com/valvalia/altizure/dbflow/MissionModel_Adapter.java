/*
 * Maps MissionModel objects to rows of the mission table, with columns id, date and snapshot, and
 * maps rows back to models. Insert binding leaves out id so the database assigns it, and
 * updateAutoIncrement then writes that id into the model; full binding puts id first. Reads go
 * through loadFromCursor, and existence checks and deletion key on id through
 * getPrimaryConditionClause. Every save, insert, update and delete first applies the same
 * operation to each child from getRectRegionMissions, and only then to the mission row itself.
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
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public final class MissionModel_Adapter extends ModelAdapter<MissionModel> {
  /**
   * Creates an Adapter with a
   * {@link com.raizlabs.android.dbflow.config.DatabaseDefinition}
   */
  public MissionModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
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
  public final void updateAutoIncrement(MissionModel model, Number id) {
    // Writes the row id assigned on insert back into the model, narrowing whatever Number the
    // database layer returns to a long.
    model.id = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(MissionModel model) {
    return model.id;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return MissionModel_Table.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues values, MissionModel model) {
    // Only date and snapshot are bound here, with no id, so the AUTOINCREMENT column supplies the
    // id; a null field is written as an explicit SQL NULL rather than left out.
    if (model.date != null) {
      values.put(MissionModel_Table.date.getCursorKey(), model.date);
    } else {
      values.putNull(MissionModel_Table.date.getCursorKey());
    }

    // A null Blob wrapper and a Blob whose bytes are null are both stored as NULL.
    byte[] snapshot = model.snapshot != null ? model.snapshot.getBlob() : null;
    if (snapshot != null) {
      values.put(MissionModel_Table.snapshot.getCursorKey(), snapshot);
    } else {
      values.putNull(MissionModel_Table.snapshot.getCursorKey());
    }

  }

  @Override
  public final void bindToContentValues(ContentValues values, MissionModel model) {
    // Adds the id on top of the insert columns, for writes that must keep the existing primary
    // key.
    values.put(MissionModel_Table.id.getCursorKey(), model.id);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, MissionModel model, int start) {
    // Parameter positions are offset by start: with start 0, date goes to 1 and snapshot to 2,
    // matching the two placeholders of getInsertStatementQuery.
    if (model.date != null) {
      statement.bindString(start + 1, model.date);
    } else {
      statement.bindNull(start + 1);
    }

    byte[] snapshot = model.snapshot != null ? model.snapshot.getBlob() : null;
    if (snapshot != null) {
      statement.bindBlob(start + 2, snapshot);
    } else {
      statement.bindNull(start + 2);
    }

  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, MissionModel model) {
    // The id takes placeholder 1, and start 1 shifts date to 2 and snapshot to 3, matching the
    // three-column order of getCompiledStatementQuery.
    statement.bindLong(1, model.id);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `mission`(`date`,`snapshot`) VALUES (?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `mission`(`id`,`date`,`snapshot`) VALUES (?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // Column names and their order here must stay in step with MissionModel_Table and with the
    // binding methods above.
    return "CREATE TABLE IF NOT EXISTS `mission`(`id` INTEGER PRIMARY KEY AUTOINCREMENT,`date` TEXT,`snapshot` BLOB);";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, MissionModel model) {
    // Each column is looked up by name, so a cursor with only some columns still works; an absent
    // column (index -1) or a NULL resets the field to 0 or null instead of keeping its old value.
    int index_id = cursor.getColumnIndex("id");
    if (index_id != -1 && !cursor.isNull(index_id)) {
      model.id = cursor.getLong(index_id);
    } else {
      model.id = 0;
    }

    int index_date = cursor.getColumnIndex("date");
    if (index_date != -1 && !cursor.isNull(index_date)) {
      model.date = cursor.getString(index_date);
    } else {
      model.date = null;
    }

    int index_snapshot = cursor.getColumnIndex("snapshot");
    if (index_snapshot != -1 && !cursor.isNull(index_snapshot)) {
      model.snapshot = new Blob(cursor.getBlob(index_snapshot));
    } else {
      model.snapshot = null;
    }

    // Called only after id, date and snapshot are set; its return value is discarded.
    model.getRectRegionMissions();
  }

  @Override
  public final boolean exists(MissionModel model, DatabaseWrapper wrapper) {
    // An id of 0 or less short-circuits to false without running the COUNT query; otherwise the
    // method counts rows whose id matches.
    return model.id > 0 && new Select(Method.count())
    .from(MissionModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(MissionModel model) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(MissionModel_Table.id.eq(model.id));
    return clause;
  }

  @Override
  public final void delete(MissionModel model) {
    // Child rows are deleted before the parent row, and rectRegionMissions is then set to null
    // before the mission row itself is deleted.
    if (model.getRectRegionMissions() != null) {
      for(BaseModel childModel : model.getRectRegionMissions()) {
        childModel.delete();
      }
    }
    model.rectRegionMissions = null;
    super.delete(model);
  }

  @Override
  public final void delete(MissionModel model, DatabaseWrapper wrapper) {
    // Same order as delete(model), but each child and the parent use the supplied wrapper.
    if (model.getRectRegionMissions() != null) {
      for(BaseModel childModel : model.getRectRegionMissions()) {
        childModel.delete(wrapper);
      }
    }
    model.rectRegionMissions = null;
    super.delete(model, wrapper);
  }

  @Override
  public final void save(MissionModel model) {
    // Each child is saved before the parent row, so an exception from a child leaves the parent
    // unsaved; insert and update below use the same child-first order.
    if (model.getRectRegionMissions() != null) {
      for(BaseModel childModel : model.getRectRegionMissions()) {
        childModel.save();
      }
    }
    super.save(model);
  }

  @Override
  public final void insert(MissionModel model) {
    if (model.getRectRegionMissions() != null) {
      for(BaseModel childModel : model.getRectRegionMissions()) {
        childModel.insert();
      }
    }
    super.insert(model);
  }

  @Override
  public final void update(MissionModel model) {
    if (model.getRectRegionMissions() != null) {
      for(BaseModel childModel : model.getRectRegionMissions()) {
        childModel.update();
      }
    }
    super.update(model);
  }

  @Override
  public final void save(MissionModel model, DatabaseWrapper wrapper) {
    // The wrapper variants repeat the child-first cascade and pass the same wrapper to each child
    // and to the parent.
    if (model.getRectRegionMissions() != null) {
      for(BaseModel childModel : model.getRectRegionMissions()) {
        childModel.save(wrapper);
      }
    }
    super.save(model, wrapper);
  }

  @Override
  public final void insert(MissionModel model, DatabaseWrapper wrapper) {
    if (model.getRectRegionMissions() != null) {
      for(BaseModel childModel : model.getRectRegionMissions()) {
        childModel.insert(wrapper);
      }
    }
    super.insert(model, wrapper);
  }

  @Override
  public final void update(MissionModel model, DatabaseWrapper wrapper) {
    if (model.getRectRegionMissions() != null) {
      for(BaseModel childModel : model.getRectRegionMissions()) {
        childModel.update(wrapper);
      }
    }
    super.update(model, wrapper);
  }

  @Override
  public final MissionModel newInstance() {
    return new MissionModel();
  }

  @Override
  public final BaseProperty getProperty(String columnName) {
    return MissionModel_Table.getProperty(columnName);
  }

}
