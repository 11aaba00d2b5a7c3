package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.Condition;

/**
 * Replacement for DBFlow 3's FloatProperty (DBFlow is served by no registry here): only the
 * members the project calls; not DBFlow's code.
 */
public class FloatProperty extends BaseProperty {
    public FloatProperty(Class<?> table, String columnName) {
        super(table, columnName);
    }

    public Condition eq(float value) {
        return isEqualTo(value);
    }
}
