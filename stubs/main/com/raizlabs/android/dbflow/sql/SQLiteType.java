package com.raizlabs.android.dbflow.sql;

/**
 * Replacement for DBFlow 3's SQLiteType (DBFlow is served by no registry here): only the members
 * the project calls; not DBFlow's code. The column types the migrations add.
 */
public enum SQLiteType {
    REAL, TEXT
}
