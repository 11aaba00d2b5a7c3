package com.raizlabs.android.dbflow.sql.migration;

import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

/**
 * Replacement for DBFlow 3's Migration (DBFlow is served by no registry here): only the members
 * the project calls; not DBFlow's code. One step of a database upgrade; DatabaseDefinition calls
 * the three in order.
 */
public interface Migration {
    void onPreMigrate();

    void migrate(DatabaseWrapper database);

    void onPostMigrate();
}
