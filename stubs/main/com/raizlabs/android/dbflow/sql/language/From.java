package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Replacement for DBFlow 3's From and Where (DBFlow is served by no registry here): only the
 * members the project calls; not DBFlow's code. "SELECT ... FROM table [WHERE a AND b]", values
 * bound as parameters; rows are loaded through the table's model adapter.
 */
public class From<T> {
    private final String columns;
    private final Class<T> table;
    private final List<SQLOperator> conditions = new ArrayList<>();

    From(String columns, Class<T> table) {
        this.columns = columns;
        this.table = table;
    }

    public From<T> where(SQLOperator... conditions) {
        this.conditions.addAll(Arrays.asList(conditions));
        return this;
    }

    public List<T> queryList() {
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(table);
        List<T> models = new ArrayList<>();
        Cursor cursor = query(FlowManager.getDatabaseForTable(table).getWritableDatabase());
        try {
            while (cursor.moveToNext()) {
                T model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                models.add(model);
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    public long count(DatabaseWrapper database) {
        Cursor cursor = query(database);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private Cursor query(DatabaseWrapper database) {
        StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM ").append(FlowManager.getTableName(table));
        List<Object> args = new ArrayList<>();
        for (int i = 0; i < conditions.size(); i++) {
            sql.append(i == 0 ? " WHERE " : " AND ");
            conditions.get(i).appendTo(sql, args);
        }
        return database.query(sql.toString(), args.toArray());
    }
}
