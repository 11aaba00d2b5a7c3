/*
 * Maps RectRegionMissionModel to the rect_region_mission table for DBFlow: it builds the table,
 * binds model fields into insert statements and ContentValues, fills models from cursor rows, and
 * identifies rows by the autoincrement id. Two insert forms exist: getInsertStatementQuery leaves
 * out id so the database assigns it and is bound by bindToInsertStatement with start 0, while
 * getCompiledStatementQuery puts id first and is bound by bindToStatement, which binds id at index
 * 1 and shifts every other column by one. The column order in the creation SQL, both insert
 * queries and every binding method must stay in step, so adding a column means editing all of
 * them.
 */
package com.valvalia.dronecapture.library.dbflow;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public final class RectRegionMissionModel_Adapter extends ModelAdapter<RectRegionMissionModel> {
  public RectRegionMissionModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<RectRegionMissionModel> getModelClass() {
    return RectRegionMissionModel.class;
  }

  /**
   * Receives the key generated by an insert and writes it back, so after saving a new row the
   * model's id changes from 0 to that key.
   */
  @Override
  public final void updateAutoIncrement(RectRegionMissionModel model, Number id) {
    model.id = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(RectRegionMissionModel model) {
    return model.id;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final String getTableName() {
    // Backtick-quoted to match the name used in the creation and insert SQL.
    return "`rect_region_mission`";
  }

  @Override
  public final RectRegionMissionModel newInstance() {
    return new RectRegionMissionModel();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return RectRegionMissionModel_Table.getAllColumnProperties();
  }

  @Override
  public final BaseProperty getProperty(String columnName) {
    return RectRegionMissionModel_Table.getProperty(columnName);
  }

  @Override
  public final void bindToInsertValues(ContentValues contentValues,
      RectRegionMissionModel model) {
    // The foreign key is taken as the long value under "id" in the container; with no container
    // the column is set to NULL explicitly, using the quoted column name directly.
    if (model.missionForeignKeyContainer != null) {
    contentValues.put(RectRegionMissionModel_Table.missionForeignKeyContainer_id.getCursorKey(),model.missionForeignKeyContainer.getLngValue("id"));
    } else {
    contentValues.putNull("`missionForeignKeyContainer_id`");
    }
    // The float and double fields are primitives, so they are never null and an unset field is
    // stored as 0.
    contentValues.put(RectRegionMissionModel_Table.width.getCursorKey(),model.width);
    contentValues.put(RectRegionMissionModel_Table.height.getCursorKey(),model.height);
    contentValues.put(RectRegionMissionModel_Table.bearing.getCursorKey(),model.bearing);
    contentValues.put(RectRegionMissionModel_Table.latitude.getCursorKey(),model.latitude);
    contentValues.put(RectRegionMissionModel_Table.longitude.getCursorKey(),model.longitude);
    // The null check passes null through unchanged, so a null string is stored as SQL NULL.
    contentValues.put(RectRegionMissionModel_Table.cameraId.getCursorKey(),model.cameraId == null?null:model.cameraId);
    contentValues.put(RectRegionMissionModel_Table.overlap.getCursorKey(),model.overlap);
    contentValues.put(RectRegionMissionModel_Table.sidelap.getCursorKey(),model.sidelap);
    contentValues.put(RectRegionMissionModel_Table.cameraTilt.getCursorKey(),model.cameraTilt);
    contentValues.put(RectRegionMissionModel_Table.altitude.getCursorKey(),model.altitude);
    contentValues.put(RectRegionMissionModel_Table.stepWidth.getCursorKey(),model.stepWidth);
    contentValues.put(RectRegionMissionModel_Table.stepHeight.getCursorKey(),model.stepHeight);
    contentValues.put(RectRegionMissionModel_Table.pathPercentages.getCursorKey(),model.pathPercentages == null?null:model.pathPercentages);
    contentValues.put(RectRegionMissionModel_Table.finishedPoints.getCursorKey(),model.finishedPoints == null?null:model.finishedPoints);
    contentValues.put(RectRegionMissionModel_Table.altitudeList.getCursorKey(),model.altitudeList == null?null:model.altitudeList);
    contentValues.put(RectRegionMissionModel_Table.cameraBearings.getCursorKey(),model.cameraBearings == null?null:model.cameraBearings);
    contentValues.put(RectRegionMissionModel_Table.wayPointLatitudes.getCursorKey(),model.wayPointLatitudes == null?null:model.wayPointLatitudes);
    contentValues.put(RectRegionMissionModel_Table.wayPointLongitudes.getCursorKey(),model.wayPointLongitudes == null?null:model.wayPointLongitudes);
  }

  @Override
  public final void bindToContentValues(ContentValues contentValues,
      RectRegionMissionModel model) {
    // Adds id ahead of the other values; bindToInsertValues leaves it out so the database can
    // assign it.
    contentValues.put(RectRegionMissionModel_Table.id.getCursorKey(),model.id);
    bindToInsertValues(contentValues, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement,
      RectRegionMissionModel model, int start) {
    // Placeholders are 1-based and offset by start: with start 0 the foreign key fills the first
    // placeholder of the insert query, with start 1 the second placeholder of the compiled query
    // after id.
    if (model.missionForeignKeyContainer != null) {
    statement.bindLong(1 + start,model.missionForeignKeyContainer.getLngValue("id"));
    } else {
    statement.bindNull(1 + start);
    }
    // Floats are widened to double for REAL columns; loadFromCursor reads them back as float.
    statement.bindDouble(2 + start,model.width);
    statement.bindDouble(3 + start,model.height);
    statement.bindDouble(4 + start,model.bearing);
    statement.bindDouble(5 + start,model.latitude);
    statement.bindDouble(6 + start,model.longitude);
    // Each nullable string column binds NULL explicitly instead of leaving a placeholder unbound.
    if (model.cameraId != null) {
    statement.bindString(7 + start,model.cameraId);
    } else {
    statement.bindNull(7 + start);
    }
    statement.bindDouble(8 + start,model.overlap);
    statement.bindDouble(9 + start,model.sidelap);
    statement.bindDouble(10 + start,model.cameraTilt);
    statement.bindDouble(11 + start,model.altitude);
    statement.bindDouble(12 + start,model.stepWidth);
    statement.bindDouble(13 + start,model.stepHeight);
    if (model.pathPercentages != null) {
    statement.bindString(14 + start,model.pathPercentages);
    } else {
    statement.bindNull(14 + start);
    }
    if (model.finishedPoints != null) {
    statement.bindString(15 + start,model.finishedPoints);
    } else {
    statement.bindNull(15 + start);
    }
    if (model.altitudeList != null) {
    statement.bindString(16 + start,model.altitudeList);
    } else {
    statement.bindNull(16 + start);
    }
    if (model.cameraBearings != null) {
    statement.bindString(17 + start,model.cameraBearings);
    } else {
    statement.bindNull(17 + start);
    }
    if (model.wayPointLatitudes != null) {
    statement.bindString(18 + start,model.wayPointLatitudes);
    } else {
    statement.bindNull(18 + start);
    }
    if (model.wayPointLongitudes != null) {
    statement.bindString(19 + start,model.wayPointLongitudes);
    } else {
    statement.bindNull(19 + start);
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, RectRegionMissionModel model) {
    // Binds id to placeholder 1, then passes start 1 so the foreign key lands on 2 and the last
    // column on 20, matching the 20 placeholders of getCompiledStatementQuery.
    statement.bindLong(1 , model.id);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final String getCreationQuery() {
    // The foreign key points at the id of MissionModel's table with NO ACTION on update and
    // delete, so changes to a parent row are not cascaded to rows here.
    return "CREATE TABLE IF NOT EXISTS `rect_region_mission`(`id` INTEGER PRIMARY KEY AUTOINCREMENT,`missionForeignKeyContainer_id` INTEGER,`width` REAL,`height` REAL,`bearing` REAL,`latitude` REAL,`longitude` REAL,`cameraId` TEXT,`overlap` REAL,`sidelap` REAL,`cameraTilt` REAL,`altitude` REAL,`stepWidth` REAL,`stepHeight` REAL,`pathPercentages` TEXT,`finishedPoints` TEXT,`altitudeList` TEXT,`cameraBearings` TEXT,`wayPointLatitudes` TEXT,`wayPointLongitudes` TEXT, FOREIGN KEY(`missionForeignKeyContainer_id`) REFERENCES " + FlowManager.getTableName(MissionModel.class) + "(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, RectRegionMissionModel model) {
    // getColumnIndex gives -1 when the cursor lacks the column, for example with a narrower
    // projection; a missing or NULL value resets the field to its default so a reused model keeps
    // no stale data.
    int index_id = cursor.getColumnIndex("id");
    if (index_id != -1 && !cursor.isNull(index_id)) {
      model.id = cursor.getLong(index_id);
    } else {
      model.id = 0L;
    }
    // Unlike the other columns there is no else branch here: when the column is missing or NULL,
    // any container already on the model is left as it is.
    int index_missionForeignKeyContainer_id = cursor.getColumnIndex("missionForeignKeyContainer_id");
    if (index_missionForeignKeyContainer_id != -1 && !cursor.isNull(index_missionForeignKeyContainer_id)) {
      // The new container holds only the key under "id"; the mission row itself is not loaded
      // here.
      model.missionForeignKeyContainer = new ForeignKeyContainer<MissionModel>(MissionModel.class);
      model.missionForeignKeyContainer.put("id", cursor.getLong(index_missionForeignKeyContainer_id));
    }
    int index_width = cursor.getColumnIndex("width");
    if (index_width != -1 && !cursor.isNull(index_width)) {
      // REAL values are read back with getFloat, so the double written by bindDouble is narrowed
      // to float again.
      model.width = cursor.getFloat(index_width);
    } else {
      model.width = 0.0F;
    }
    int index_height = cursor.getColumnIndex("height");
    if (index_height != -1 && !cursor.isNull(index_height)) {
      model.height = cursor.getFloat(index_height);
    } else {
      model.height = 0.0F;
    }
    int index_bearing = cursor.getColumnIndex("bearing");
    if (index_bearing != -1 && !cursor.isNull(index_bearing)) {
      model.bearing = cursor.getFloat(index_bearing);
    } else {
      model.bearing = 0.0F;
    }
    int index_latitude = cursor.getColumnIndex("latitude");
    if (index_latitude != -1 && !cursor.isNull(index_latitude)) {
      model.latitude = cursor.getDouble(index_latitude);
    } else {
      model.latitude = 0.0;
    }
    int index_longitude = cursor.getColumnIndex("longitude");
    if (index_longitude != -1 && !cursor.isNull(index_longitude)) {
      model.longitude = cursor.getDouble(index_longitude);
    } else {
      model.longitude = 0.0;
    }
    // String columns reset to null rather than an empty string when missing or NULL.
    int index_cameraId = cursor.getColumnIndex("cameraId");
    if (index_cameraId != -1 && !cursor.isNull(index_cameraId)) {
      model.cameraId = cursor.getString(index_cameraId);
    } else {
      model.cameraId = null;
    }
    int index_overlap = cursor.getColumnIndex("overlap");
    if (index_overlap != -1 && !cursor.isNull(index_overlap)) {
      model.overlap = cursor.getFloat(index_overlap);
    } else {
      model.overlap = 0.0F;
    }
    int index_sidelap = cursor.getColumnIndex("sidelap");
    if (index_sidelap != -1 && !cursor.isNull(index_sidelap)) {
      model.sidelap = cursor.getFloat(index_sidelap);
    } else {
      model.sidelap = 0.0F;
    }
    int index_cameraTilt = cursor.getColumnIndex("cameraTilt");
    if (index_cameraTilt != -1 && !cursor.isNull(index_cameraTilt)) {
      model.cameraTilt = cursor.getFloat(index_cameraTilt);
    } else {
      model.cameraTilt = 0.0F;
    }
    int index_altitude = cursor.getColumnIndex("altitude");
    if (index_altitude != -1 && !cursor.isNull(index_altitude)) {
      model.altitude = cursor.getFloat(index_altitude);
    } else {
      model.altitude = 0.0F;
    }
    int index_stepWidth = cursor.getColumnIndex("stepWidth");
    if (index_stepWidth != -1 && !cursor.isNull(index_stepWidth)) {
      model.stepWidth = cursor.getFloat(index_stepWidth);
    } else {
      model.stepWidth = 0.0F;
    }
    int index_stepHeight = cursor.getColumnIndex("stepHeight");
    if (index_stepHeight != -1 && !cursor.isNull(index_stepHeight)) {
      model.stepHeight = cursor.getFloat(index_stepHeight);
    } else {
      model.stepHeight = 0.0F;
    }
    // The JSON text is copied as is; parsing into lists is left to whoever reads the getter.
    int index_pathPercentages = cursor.getColumnIndex("pathPercentages");
    if (index_pathPercentages != -1 && !cursor.isNull(index_pathPercentages)) {
      model.pathPercentages = cursor.getString(index_pathPercentages);
    } else {
      model.pathPercentages = null;
    }
    int index_finishedPoints = cursor.getColumnIndex("finishedPoints");
    if (index_finishedPoints != -1 && !cursor.isNull(index_finishedPoints)) {
      model.finishedPoints = cursor.getString(index_finishedPoints);
    } else {
      model.finishedPoints = null;
    }
    int index_altitudeList = cursor.getColumnIndex("altitudeList");
    if (index_altitudeList != -1 && !cursor.isNull(index_altitudeList)) {
      model.altitudeList = cursor.getString(index_altitudeList);
    } else {
      model.altitudeList = null;
    }
    int index_cameraBearings = cursor.getColumnIndex("cameraBearings");
    if (index_cameraBearings != -1 && !cursor.isNull(index_cameraBearings)) {
      model.cameraBearings = cursor.getString(index_cameraBearings);
    } else {
      model.cameraBearings = null;
    }
    int index_wayPointLatitudes = cursor.getColumnIndex("wayPointLatitudes");
    if (index_wayPointLatitudes != -1 && !cursor.isNull(index_wayPointLatitudes)) {
      model.wayPointLatitudes = cursor.getString(index_wayPointLatitudes);
    } else {
      model.wayPointLatitudes = null;
    }
    int index_wayPointLongitudes = cursor.getColumnIndex("wayPointLongitudes");
    if (index_wayPointLongitudes != -1 && !cursor.isNull(index_wayPointLongitudes)) {
      model.wayPointLongitudes = cursor.getString(index_wayPointLongitudes);
    } else {
      model.wayPointLongitudes = null;
    }
  }

  @Override
  public final boolean exists(RectRegionMissionModel model, DatabaseWrapper wrapper) {
    // An id of 0 or below returns false at once without a query; otherwise it counts rows with
    // this id, so a new model with id 0 is never reported as existing.
    return model.id > 0 && new Select(Method.count()).from(RectRegionMissionModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(RectRegionMissionModel model) {
    // The primary key is the id column alone, so the clause is a single equality on it.
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(RectRegionMissionModel_Table.id.eq(model.id));
    return clause;
  }

  @Override
  public final String getInsertStatementQuery() {
    // Nineteen placeholders for the nineteen columns other than id, in the order
    // bindToInsertStatement binds them with start 0.
    return "INSERT INTO `rect_region_mission`(`missionForeignKeyContainer_id`,`width`,`height`,`bearing`,`latitude`,`longitude`,`cameraId`,`overlap`,`sidelap`,`cameraTilt`,`altitude`,`stepWidth`,`stepHeight`,`pathPercentages`,`finishedPoints`,`altitudeList`,`cameraBearings`,`wayPointLatitudes`,`wayPointLongitudes`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Twenty placeholders, id first, in the order bindToStatement binds them.
    return "INSERT INTO `rect_region_mission`(`id`,`missionForeignKeyContainer_id`,`width`,`height`,`bearing`,`latitude`,`longitude`,`cameraId`,`overlap`,`sidelap`,`cameraTilt`,`altitude`,`stepWidth`,`stepHeight`,`pathPercentages`,`finishedPoints`,`altitudeList`,`cameraBearings`,`wayPointLatitudes`,`wayPointLongitudes`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }
}
