/*
 * Maps one model class onto its table and runs its writes on the given database or on the one its
 * definition opens; unlike DBFlow 3, whose writes also notify model-change listeners, this stub
 * sends no notification.
 */
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for DBFlow 3's ModelAdapter (DBFlow is served by no registry here): only the members
 * the project calls; not DBFlow's code. The generated subclass maps one model class to its table.
 * Here: insert runs the subclass's insert query (no id) with its bindToInsertStatement and copies
 * the new row id back; update sets every column of bindToContentValues on the row of
 * getPrimaryConditionClause; save updates when exists says the row is there, else inserts; delete
 * removes that row. The methods without a database use the model's database from FlowManager.
 */
public abstract class ModelAdapter<T> {
    private final DatabaseDefinition databaseDefinition;

    public ModelAdapter(DatabaseDefinition databaseDefinition) {
        this.databaseDefinition = databaseDefinition;
    }

    public abstract Class<T> getModelClass();

    public abstract String getTableName();

    public abstract String getCreationQuery();

    public abstract void updateAutoIncrement(T model, Number id);

    public abstract Number getAutoIncrementingId(T model);

    public abstract String getAutoIncrementingColumnName();

    public abstract IProperty[] getAllColumnProperties();

    public abstract BaseProperty getProperty(String columnName);

    public abstract void bindToInsertValues(ContentValues values, T model);

    public abstract void bindToContentValues(ContentValues values, T model);

    public abstract void bindToInsertStatement(DatabaseStatement statement, T model, int start);

    public abstract void bindToStatement(DatabaseStatement statement, T model);

    public abstract boolean exists(T model, DatabaseWrapper database);

    public abstract void loadFromCursor(Cursor cursor, T model);

    public abstract ConditionGroup getPrimaryConditionClause(T model);

    public abstract T newInstance();

    public abstract String getCompiledStatementQuery();

    public abstract String getInsertStatementQuery();

    public void save(T model) {
        saveIn(model, database());
    }

    public void save(T model, DatabaseWrapper database) {
        saveIn(model, database);
    }

    public void insert(T model) {
        insertIn(model, database());
    }

    public void insert(T model, DatabaseWrapper database) {
        insertIn(model, database);
    }

    public void update(T model) {
        updateIn(model, database());
    }

    public void update(T model, DatabaseWrapper database) {
        updateIn(model, database);
    }

    public void delete(T model) {
        deleteIn(model, database());
    }

    public void delete(T model, DatabaseWrapper database) {
        deleteIn(model, database);
    }

    private DatabaseWrapper database() {
        return databaseDefinition.getWritableDatabase();
    }

    /**
     * When exists is true but the UPDATE matches no row, nothing is written here, whereas DBFlow
     * 3's save then falls back to an insert.
     */
    private void saveIn(T model, DatabaseWrapper database) {
        if (exists(model, database)) {
            updateIn(model, database);
        } else {
            insertIn(model, database);
        }
    }

    private void insertIn(T model, DatabaseWrapper database) {
        DatabaseStatement statement = database.compileStatement(getInsertStatementQuery());
        try {
            bindToInsertStatement(statement, model, 0);
            updateAutoIncrement(model, statement.executeInsert());
        } finally {
            statement.close();
        }
    }

    private void updateIn(T model, DatabaseWrapper database) {
        ContentValues values = new ContentValues();
        bindToContentValues(values, model);
        StringBuilder sql = new StringBuilder("UPDATE ").append(getTableName()).append(" SET ");
        List<Object> args = new ArrayList<>();
        for (String column : values.keySet()) {
            sql.append(args.isEmpty() ? "" : ",").append(QueryBuilder.quoteIfNeeded(column)).append("=?");
            args.add(values.get(column));
        }
        sql.append(" WHERE ");
        getPrimaryConditionClause(model).appendTo(sql, args);
        database.execute(sql.toString(), args.toArray());
    }

    private void deleteIn(T model, DatabaseWrapper database) {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(getTableName()).append(" WHERE ");
        List<Object> args = new ArrayList<>();
        getPrimaryConditionClause(model).appendTo(sql, args);
        database.execute(sql.toString(), args.toArray());
    }
}
