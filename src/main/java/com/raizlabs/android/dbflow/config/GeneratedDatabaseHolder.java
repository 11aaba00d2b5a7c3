package com.raizlabs.android.dbflow.config;

/**
 * The database holder DBFlow's annotation processor would have generated (no processor runs in
 * this build): FlowManager.init loads it by name, and it registers the app's databases.
 */
public final class GeneratedDatabaseHolder extends DatabaseHolder {
  public GeneratedDatabaseHolder() {
    new MissionDatabasealtizure_mission_Database(this);
  }
}
