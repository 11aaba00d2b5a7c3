package com.raizlabs.android.dbflow.sql.migration;

import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

/**
 * Replacement for DBFlow 3's BaseMigration (DBFlow is served by no registry here): only the
 * members the project calls; not DBFlow's code.
 */
public abstract class BaseMigration implements Migration {
    @Override
    public void onPreMigrate() {
    }

    @Override
    public abstract void migrate(DatabaseWrapper database);

    @Override
    public void onPostMigrate() {
    }
}
