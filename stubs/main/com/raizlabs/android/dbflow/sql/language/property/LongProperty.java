package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.Condition;

/**
 * Replacement for DBFlow 3's LongProperty (DBFlow is served by no registry here): only the members
 * the project calls; not DBFlow's code.
 */
public class LongProperty extends BaseProperty {
    public LongProperty(Class<?> table, String columnName) {
        super(table, columnName);
    }

    public Condition eq(long value) {
        return isEqualTo(value);
    }
}
