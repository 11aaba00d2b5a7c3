package com.raizlabs.android.dbflow.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement for DBFlow 3's DatabaseHolder (DBFlow is served by no registry here): only the
 * members the project calls; not DBFlow's code. Each database definition registers its tables
 * here.
 */
public class DatabaseHolder {
    private final Map<Class<?>, DatabaseDefinition> databaseForTable = new HashMap<>();
    private final List<DatabaseDefinition> definitions = new ArrayList<>();

    public void putDatabaseForTable(Class<?> table, DatabaseDefinition definition) {
        databaseForTable.put(table, definition);
        if (!definitions.contains(definition)) {
            definitions.add(definition);
        }
    }

    DatabaseDefinition getDatabaseForTable(Class<?> table) {
        return databaseForTable.get(table);
    }

    List<DatabaseDefinition> getDatabaseDefinitions() {
        return definitions;
    }
}
