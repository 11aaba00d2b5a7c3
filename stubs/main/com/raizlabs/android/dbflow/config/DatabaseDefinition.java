package com.raizlabs.android.dbflow.config;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raizlabs.android.dbflow.sql.migration.Migration;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.container.ModelContainerAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement for DBFlow 3's DatabaseDefinition (DBFlow is served by no registry here): only the
 * members the project calls; not DBFlow's code. The generated subclass fills the maps; the file
 * "<name>.db" is opened through SQLiteOpenHelper at the subclass's version. A new file gets every
 * model's creation query; an older one gets the creation queries (for missing tables), then the
 * migrations keyed old+1 .. new, in order, inside the upgrade's transaction. Consistency checks
 * and backups are not done.
 */
public abstract class DatabaseDefinition {
    protected final Map<Integer, List<Migration>> migrationMap = new HashMap<>();
    protected final List<Class<?>> models = new ArrayList<>();
    protected final Map<String, Class<?>> modelTableNames = new HashMap<>();
    protected final Map<Class<?>, ModelAdapter> modelAdapters = new HashMap<>();
    protected final Map<Class<?>, ModelContainerAdapter> modelContainerAdapters = new HashMap<>();

    private SQLiteOpenHelper helper;
    private DatabaseWrapper database;

    public abstract Class<?> getAssociatedDatabaseClassFile();

    public abstract boolean isForeignKeysSupported();

    public abstract boolean areConsistencyChecksEnabled();

    public abstract boolean backupEnabled();

    public abstract int getDatabaseVersion();

    public abstract String getDatabaseName();

    public abstract boolean isInMemory();

    public synchronized DatabaseWrapper getWritableDatabase() {
        if (database == null) {
            String file = isInMemory() ? null : getDatabaseName() + ".db";
            helper = new SQLiteOpenHelper(FlowManager.getContext(), file, null, getDatabaseVersion()) {
                @Override
                public void onConfigure(SQLiteDatabase db) {
                    db.setForeignKeyConstraintsEnabled(isForeignKeysSupported());
                }

                @Override
                public void onCreate(SQLiteDatabase db) {
                    createTables(db);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    createTables(db);
                    DatabaseWrapper wrapper = new DatabaseWrapper(db);
                    for (int version = oldVersion + 1; version <= newVersion; version++) {
                        List<Migration> migrations = migrationMap.get(version);
                        for (Migration migration : migrations == null ? new ArrayList<Migration>() : migrations) {
                            migration.onPreMigrate();
                            migration.migrate(wrapper);
                            migration.onPostMigrate();
                        }
                    }
                }
            };
            database = new DatabaseWrapper(helper.getWritableDatabase());
        }
        return database;
    }

    private void createTables(SQLiteDatabase db) {
        for (Class<?> model : models) {
            db.execSQL(modelAdapters.get(model).getCreationQuery());
        }
    }

    synchronized void close() {
        if (helper != null) {
            helper.close();
        }
        helper = null;
        database = null;
    }
}
