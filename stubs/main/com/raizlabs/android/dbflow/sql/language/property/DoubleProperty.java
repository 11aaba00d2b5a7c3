package com.raizlabs.android.dbflow.sql.language.property;

/**
 * Replacement for DBFlow 3's DoubleProperty (DBFlow is served by no registry here): only the
 * members the project calls; not DBFlow's code.
 */
public class DoubleProperty extends BaseProperty {
    public DoubleProperty(Class<?> table, String columnName) {
        super(table, columnName);
    }
}
