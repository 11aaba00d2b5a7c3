package com.raizlabs.android.dbflow.structure.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

/**
 * Replacement for DBFlow 3's DatabaseWrapper (DBFlow is served by no registry here): only the
 * members the project calls; not DBFlow's code. An open SQLite database; every value goes to SQL
 * as a bound parameter, with its own type.
 */
public class DatabaseWrapper {
    private final SQLiteDatabase database;

    public DatabaseWrapper(SQLiteDatabase database) {
        this.database = database;
    }

    /** Runs a statement that returns no rows. */
    public void execute(String sql, Object... args) {
        SQLiteStatement statement = database.compileStatement(sql);
        try {
            bind(statement, args);
            statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    public Cursor query(String sql, final Object... args) {
        return database.rawQueryWithFactory((db, driver, editTable, query) -> {
            bind(query, args);
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }

    public DatabaseStatement compileStatement(String sql) {
        return new DatabaseStatement(database.compileStatement(sql));
    }

    private static void bind(SQLiteProgram program, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            DatabaseUtils.bindObjectToProgram(program, i + 1, args[i]);
        }
    }
}
