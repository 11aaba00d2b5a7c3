/*
 * Maps between RectRegionMissionModel objects and rows of the rect_region_mission SQLite table
 * through DBFlow's ModelAdapter. Writes take one of two paths that share a single column order.
 * One path fills ContentValues through bindToInsertValues and bindToContentValues. The other fills
 * prepared statements through bindToInsertStatement and bindToStatement, against the two INSERT
 * strings. The insert forms leave out id so that SQLite's AUTOINCREMENT assigns it, and
 * updateAutoIncrement then copies the new key back onto the model; reads run the other way through
 * loadFromCursor, while exists and getPrimaryConditionClause identify a row by id alone.
 */
package com.valvalia.altizure.dbflow;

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

  /**
   * The holder argument is ignored; only the database definition is passed up to ModelAdapter.
   */
  public RectRegionMissionModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<RectRegionMissionModel> getModelClass() {
    return RectRegionMissionModel.class;
  }

  @Override
  public final String getTableName() {
    return "`rect_region_mission`";
  }

  @Override
  public final void updateAutoIncrement(RectRegionMissionModel model, Number id) {
    // Receives the row id that SQLite produced for an insert. longValue narrows whatever Number
    // type arrives, so later calls to exists or getPrimaryConditionClause use the stored key
    // rather than 0.
    model.id = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(RectRegionMissionModel model) {
    // The id is returned boxed; exists treats a value of 0 or less as a model with no stored row.
    return model.id;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return RectRegionMissionModel_Table.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues values, RectRegionMissionModel model) {
    // Only the mission's id is written. A null container stores NULL, which leaves the row linked
    // to no mission. The other 18 columns follow in the same order as in getInsertStatementQuery.
    if (model.missionForeignKeyContainer != null) {
      values.put(RectRegionMissionModel_Table.missionForeignKeyContainer_id.getCursorKey(), model.missionForeignKeyContainer.getLngValue("id")); 
    } else {
      values.putNull("`missionForeignKeyContainer_id`");
    }
    values.put(RectRegionMissionModel_Table.width.getCursorKey(), model.width);
    values.put(RectRegionMissionModel_Table.height.getCursorKey(), model.height);
    values.put(RectRegionMissionModel_Table.bearing.getCursorKey(), model.bearing);
    values.put(RectRegionMissionModel_Table.latitude.getCursorKey(), model.latitude);
    values.put(RectRegionMissionModel_Table.longitude.getCursorKey(), model.longitude);
    // When a nullable string is absent it gets an explicit putNull, so its key is always present
    // in the values and the column is set to NULL rather than left out of the write.
    if (model.cameraId != null) {
      values.put(RectRegionMissionModel_Table.cameraId.getCursorKey(), model.cameraId);
    } else {
      values.putNull(RectRegionMissionModel_Table.cameraId.getCursorKey());
    }
    values.put(RectRegionMissionModel_Table.overlap.getCursorKey(), model.overlap);
    values.put(RectRegionMissionModel_Table.sidelap.getCursorKey(), model.sidelap);
    values.put(RectRegionMissionModel_Table.cameraTilt.getCursorKey(), model.cameraTilt);
    values.put(RectRegionMissionModel_Table.altitude.getCursorKey(), model.altitude);
    values.put(RectRegionMissionModel_Table.stepWidth.getCursorKey(), model.stepWidth);
    values.put(RectRegionMissionModel_Table.stepHeight.getCursorKey(), model.stepHeight);
    if (model.pathPercentages != null) {
      values.put(RectRegionMissionModel_Table.pathPercentages.getCursorKey(), model.pathPercentages);
    } else {
      values.putNull(RectRegionMissionModel_Table.pathPercentages.getCursorKey());
    }
    if (model.finishedPoints != null) {
      values.put(RectRegionMissionModel_Table.finishedPoints.getCursorKey(), model.finishedPoints);
    } else {
      values.putNull(RectRegionMissionModel_Table.finishedPoints.getCursorKey());
    }
    if (model.altitudeList != null) {
      values.put(RectRegionMissionModel_Table.altitudeList.getCursorKey(), model.altitudeList);
    } else {
      values.putNull(RectRegionMissionModel_Table.altitudeList.getCursorKey());
    }
    if (model.cameraBearings != null) {
      values.put(RectRegionMissionModel_Table.cameraBearings.getCursorKey(), model.cameraBearings);
    } else {
      values.putNull(RectRegionMissionModel_Table.cameraBearings.getCursorKey());
    }
    if (model.wayPointLatitudes != null) {
      values.put(RectRegionMissionModel_Table.wayPointLatitudes.getCursorKey(), model.wayPointLatitudes);
    } else {
      values.putNull(RectRegionMissionModel_Table.wayPointLatitudes.getCursorKey());
    }
    if (model.wayPointLongitudes != null) {
      values.put(RectRegionMissionModel_Table.wayPointLongitudes.getCursorKey(), model.wayPointLongitudes);
    } else {
      values.putNull(RectRegionMissionModel_Table.wayPointLongitudes.getCursorKey());
    }
  }

  @Override
  public final void bindToContentValues(ContentValues values, RectRegionMissionModel model) {
    // Puts id ahead of the 19 insert columns, giving a full-row set for writes that must carry the
    // existing key.
    values.put(RectRegionMissionModel_Table.id.getCursorKey(), model.id);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, RectRegionMissionModel model, int start) {
    // Positions are 1-based and offset by start. With start 0 they match the 19 placeholders of
    // getInsertStatementQuery; with start 1, as passed by bindToStatement, they move to 2 through
    // 20 of getCompiledStatementQuery. For example, width binds at 2 in the first case and at 3 in
    // the second. Reordering any bind here needs the same change in both query strings.
    if (model.missionForeignKeyContainer != null) {
      statement.bindLong(1 + start, model.missionForeignKeyContainer.getLngValue("id")); 
    } else {
      statement.bindNull(1 + start);
    }
    // Numeric fields are bound as doubles into REAL columns, but loadFromCursor reads all of them
    // except latitude and longitude back with getFloat.
    statement.bindDouble(2 + start, model.width);
    statement.bindDouble(3 + start, model.height);
    statement.bindDouble(4 + start, model.bearing);
    statement.bindDouble(5 + start, model.latitude);
    statement.bindDouble(6 + start, model.longitude);
    if (model.cameraId != null) {
      statement.bindString(7 + start, model.cameraId);
    } else {
      statement.bindNull(7 + start);
    }
    statement.bindDouble(8 + start, model.overlap);
    statement.bindDouble(9 + start, model.sidelap);
    statement.bindDouble(10 + start, model.cameraTilt);
    statement.bindDouble(11 + start, model.altitude);
    statement.bindDouble(12 + start, model.stepWidth);
    statement.bindDouble(13 + start, model.stepHeight);
    if (model.pathPercentages != null) {
      statement.bindString(14 + start, model.pathPercentages);
    } else {
      statement.bindNull(14 + start);
    }
    if (model.finishedPoints != null) {
      statement.bindString(15 + start, model.finishedPoints);
    } else {
      statement.bindNull(15 + start);
    }
    if (model.altitudeList != null) {
      statement.bindString(16 + start, model.altitudeList);
    } else {
      statement.bindNull(16 + start);
    }
    if (model.cameraBearings != null) {
      statement.bindString(17 + start, model.cameraBearings);
    } else {
      statement.bindNull(17 + start);
    }
    if (model.wayPointLatitudes != null) {
      statement.bindString(18 + start, model.wayPointLatitudes);
    } else {
      statement.bindNull(18 + start);
    }
    if (model.wayPointLongitudes != null) {
      statement.bindString(19 + start, model.wayPointLongitudes);
    } else {
      statement.bindNull(19 + start);
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, RectRegionMissionModel model) {
    // id takes position 1. The remaining columns are then bound with start 1, so they fill
    // positions 2 through 20 of getCompiledStatementQuery.
    statement.bindLong(1, model.id);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final String getInsertStatementQuery() {
    // Has 19 placeholders, one per column except id, in the exact order that bindToInsertStatement
    // binds them with start 0; leaving id out lets AUTOINCREMENT choose it.
    return "INSERT INTO `rect_region_mission`(`missionForeignKeyContainer_id`,`width`,`height`,`bearing`,`latitude`,`longitude`,`cameraId`,`overlap`,`sidelap`,`cameraTilt`,`altitude`,`stepWidth`,`stepHeight`,`pathPercentages`,`finishedPoints`,`altitudeList`,`cameraBearings`,`wayPointLatitudes`,`wayPointLongitudes`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Matches the insert query with id added first, giving the 20 placeholders that
    // bindToStatement fills.
    return "INSERT INTO `rect_region_mission`(`id`,`missionForeignKeyContainer_id`,`width`,`height`,`bearing`,`latitude`,`longitude`,`cameraId`,`overlap`,`sidelap`,`cameraTilt`,`altitude`,`stepWidth`,`stepHeight`,`pathPercentages`,`finishedPoints`,`altitudeList`,`cameraBearings`,`wayPointLatitudes`,`wayPointLongitudes`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // The foreign key target is resolved at call time through FlowManager, so MissionModel's table
    // must already be known to DBFlow. With NO ACTION on update and delete, no cascade is
    // declared, so SQLite does not carry changes to a mission row over to these rows. IF NOT
    // EXISTS makes a repeated call harmless, but it never alters the columns of an existing table.
    return "CREATE TABLE IF NOT EXISTS `rect_region_mission`(`id` INTEGER PRIMARY KEY AUTOINCREMENT,`missionForeignKeyContainer_id` INTEGER,`width` REAL,`height` REAL,`bearing` REAL,`latitude` REAL,`longitude` REAL,`cameraId` TEXT,`overlap` REAL,`sidelap` REAL,`cameraTilt` REAL,`altitude` REAL,`stepWidth` REAL,`stepHeight` REAL,`pathPercentages` TEXT,`finishedPoints` TEXT,`altitudeList` TEXT,`cameraBearings` TEXT,`wayPointLatitudes` TEXT,`wayPointLongitudes` TEXT, FOREIGN KEY(`missionForeignKeyContainer_id`) REFERENCES " + FlowManager.getTableName(MissionModel.class) + "(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, RectRegionMissionModel model) {
    // Each column is found by name, so the cursor may hold any subset of columns in any order. If
    // a column is missing from the cursor (index -1) or holds SQL NULL, the field is reset to 0 or
    // null, so fields do not keep values from an earlier load. The mission link below is the one
    // exception.
    int index_id = cursor.getColumnIndex("id");
    if (index_id != -1 && !cursor.isNull(index_id)) {
      model.id = cursor.getLong(index_id);
    } else {
      model.id = 0;
    }
    int index_missionForeignKeyContainerid = cursor.getColumnIndex("missionForeignKeyContainer_id");
    // Only the mission id is put into a new container; the MissionModel row itself is not read
    // here. Unlike every other field, a missing or NULL key leaves
    // model.missionForeignKeyContainer as it was, so a reused model keeps its previous link.
    if (index_missionForeignKeyContainerid != -1 && !cursor.isNull(index_missionForeignKeyContainerid)) {
      ForeignKeyContainer<MissionModel> refmissionForeignKeyContainer = new ForeignKeyContainer<>(MissionModel.class);
          refmissionForeignKeyContainer.put("id", cursor.getLong(index_missionForeignKeyContainerid)); 
      model.missionForeignKeyContainer = refmissionForeignKeyContainer;
    }
    int index_width = cursor.getColumnIndex("width");
    if (index_width != -1 && !cursor.isNull(index_width)) {
      // Read with getFloat, so the REAL value comes back at float precision; latitude and
      // longitude below use getDouble instead.
      model.width = cursor.getFloat(index_width);
    } else {
      model.width = 0;
    }
    int index_height = cursor.getColumnIndex("height");
    if (index_height != -1 && !cursor.isNull(index_height)) {
      model.height = cursor.getFloat(index_height);
    } else {
      model.height = 0;
    }
    int index_bearing = cursor.getColumnIndex("bearing");
    if (index_bearing != -1 && !cursor.isNull(index_bearing)) {
      model.bearing = cursor.getFloat(index_bearing);
    } else {
      model.bearing = 0;
    }
    int index_latitude = cursor.getColumnIndex("latitude");
    if (index_latitude != -1 && !cursor.isNull(index_latitude)) {
      model.latitude = cursor.getDouble(index_latitude);
    } else {
      model.latitude = 0;
    }
    int index_longitude = cursor.getColumnIndex("longitude");
    if (index_longitude != -1 && !cursor.isNull(index_longitude)) {
      model.longitude = cursor.getDouble(index_longitude);
    } else {
      model.longitude = 0;
    }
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
      model.overlap = 0;
    }
    int index_sidelap = cursor.getColumnIndex("sidelap");
    if (index_sidelap != -1 && !cursor.isNull(index_sidelap)) {
      model.sidelap = cursor.getFloat(index_sidelap);
    } else {
      model.sidelap = 0;
    }
    int index_cameraTilt = cursor.getColumnIndex("cameraTilt");
    if (index_cameraTilt != -1 && !cursor.isNull(index_cameraTilt)) {
      model.cameraTilt = cursor.getFloat(index_cameraTilt);
    } else {
      model.cameraTilt = 0;
    }
    int index_altitude = cursor.getColumnIndex("altitude");
    if (index_altitude != -1 && !cursor.isNull(index_altitude)) {
      model.altitude = cursor.getFloat(index_altitude);
    } else {
      model.altitude = 0;
    }
    int index_stepWidth = cursor.getColumnIndex("stepWidth");
    if (index_stepWidth != -1 && !cursor.isNull(index_stepWidth)) {
      model.stepWidth = cursor.getFloat(index_stepWidth);
    } else {
      model.stepWidth = 0;
    }
    int index_stepHeight = cursor.getColumnIndex("stepHeight");
    if (index_stepHeight != -1 && !cursor.isNull(index_stepHeight)) {
      model.stepHeight = cursor.getFloat(index_stepHeight);
    } else {
      model.stepHeight = 0;
    }
    int index_pathPercentages = cursor.getColumnIndex("pathPercentages");
    if (index_pathPercentages != -1 && !cursor.isNull(index_pathPercentages)) {
      // These text columns are copied as raw strings, with no parsing done here.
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
    // A model whose id is 0 or negative short-circuits to false without querying. Otherwise the
    // method counts the rows matching the id through the given wrapper, so an id whose row has
    // been deleted also yields false.
    return model.id > 0 && new Select(Method.count()).from(RectRegionMissionModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(RectRegionMissionModel model) {
    // The primary key is the id column alone, so the clause is a single equality; a model with id
    // 7 gives id = 7.
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(RectRegionMissionModel_Table.id.eq(model.id));
    return clause;
  }

  @Override
  public final RectRegionMissionModel newInstance() {
    // Returns an unfilled model on which loadFromCursor can then set each column field.
    return new RectRegionMissionModel();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    // Delegates to the table class, which throws IllegalArgumentException for any name that
    // matches no column.
    return RectRegionMissionModel_Table.getProperty(name);
  }
}
