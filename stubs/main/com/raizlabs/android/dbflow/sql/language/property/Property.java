package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.Condition;

/**
 * Replacement for DBFlow 3's Property (DBFlow is served by no registry here): only the members the
 * project calls; not DBFlow's code.
 */
public class Property<T> extends BaseProperty {
    public Property(Class<?> table, String columnName) {
        super(table, columnName);
    }

    public Condition eq(T value) {
        return isEqualTo(value);
    }
}
