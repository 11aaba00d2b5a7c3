/*
 * Declares the "altizure_mission" database at schema version 5 for the DBFlow holder and binds the
 * MissionModel and RectRegionMissionModel tables to it. The constructor fills the inherited
 * registries: it maps each model class to this database, maps schema versions 2 to 5 to their
 * migration lists, and registers the table names and adapters. The overrides return fixed
 * settings: no foreign keys, no consistency checks, no backup, and a file-based store.
 */
package com.raizlabs.android.dbflow.config;

import com.valvalia.dronecapture.library.dbflow.MissionDatabase;
import com.valvalia.dronecapture.library.dbflow.MissionModel;
import com.valvalia.dronecapture.library.dbflow.MissionModel_Adapter;
import com.valvalia.dronecapture.library.dbflow.MissionModel_Container;
import com.valvalia.dronecapture.library.dbflow.RectRegionMissionModel;
import com.valvalia.dronecapture.library.dbflow.RectRegionMissionModel_Adapter;
import com.raizlabs.android.dbflow.sql.migration.Migration;

import java.util.ArrayList;
import java.util.List;

public final class MissionDatabasealtizure_mission_Database extends DatabaseDefinition {
  public MissionDatabasealtizure_mission_Database(DatabaseHolder holder) {
    holder.putDatabaseForTable(MissionModel.class, this);
    holder.putDatabaseForTable(RectRegionMissionModel.class, this);
    // Each migration list is keyed by the schema version it belongs to. Versions 2 and 4 work on
    // RectRegionMissionModel, and versions 3 and 5 take no table argument.
    List<Migration> migrations = new ArrayList<Migration>();
    migrationMap.put(2,migrations);
    migrations.add(new com.valvalia.dronecapture.library.dbflow.MissionDatabase.Migration2(RectRegionMissionModel.class));
    List<Migration> migrations1 = new ArrayList<Migration>();
    migrationMap.put(3,migrations1);
    migrations1.add(new com.valvalia.dronecapture.library.dbflow.MissionDatabase.Migration3());
    List<Migration> migrations2 = new ArrayList<Migration>();
    migrationMap.put(4,migrations2);
    migrations2.add(new com.valvalia.dronecapture.library.dbflow.MissionDatabase.Migration4(RectRegionMissionModel.class));
    List<Migration> migrations3 = new ArrayList<Migration>();
    migrationMap.put(5,migrations3);
    migrations3.add(new com.valvalia.dronecapture.library.dbflow.MissionDatabase.Migration5());
    // Both models get table names and model adapters, but only MissionModel also gets a container
    // adapter.
    models.add(MissionModel.class);
    modelTableNames.put("mission", MissionModel.class);
    modelAdapters.put(MissionModel.class, new MissionModel_Adapter(holder, this));
    modelContainerAdapters.put(MissionModel.class, new MissionModel_Container(holder, this));
    models.add(RectRegionMissionModel.class);
    modelTableNames.put("rect_region_mission", RectRegionMissionModel.class);
    modelAdapters.put(RectRegionMissionModel.class, new RectRegionMissionModel_Adapter(holder, this));
  }

  @Override
  public final Class<?> getAssociatedDatabaseClassFile() {
    return MissionDatabase.class;
  }

  @Override
  public final boolean isForeignKeysSupported() {
    return false;
  }

  @Override
  public final boolean areConsistencyChecksEnabled() {
    return false;
  }

  @Override
  public final boolean backupEnabled() {
    return false;
  }

  @Override
  public final int getDatabaseVersion() {
    return 5;
  }

  @Override
  public final String getDatabaseName() {
    return "altizure_mission";
  }

  @Override
  public final boolean isInMemory() {
    return false;
  }
}
