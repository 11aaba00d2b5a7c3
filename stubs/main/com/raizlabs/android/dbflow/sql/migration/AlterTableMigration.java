package com.raizlabs.android.dbflow.sql.migration;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for DBFlow 3's AlterTableMigration (DBFlow is served by no registry here): only the
 * members the project calls; not DBFlow's code. Adds the columns named through addColumn (usually
 * in onPreMigrate) to the table.
 */
public class AlterTableMigration<T> extends BaseMigration {
    private final Class<T> table;
    private final List<String> columns = new ArrayList<>();

    public AlterTableMigration(Class<T> table) {
        this.table = table;
    }

    public AlterTableMigration<T> addColumn(SQLiteType type, String columnName) {
        columns.add(QueryBuilder.quoteIfNeeded(columnName) + " " + type.name());
        return this;
    }

    @Override
    public void migrate(DatabaseWrapper database) {
        for (String column : columns) {
            database.execute("ALTER TABLE " + FlowManager.getTableName(table) + " ADD COLUMN " + column);
        }
    }
}
