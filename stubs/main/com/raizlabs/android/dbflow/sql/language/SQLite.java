package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

/**
 * Replacement for DBFlow 3's SQLite (DBFlow is served by no registry here): only the members the
 * project calls; not DBFlow's code. Entry points of the query builders.
 */
public class SQLite {
    public static Select select(IProperty... properties) {
        return new Select(properties);
    }

    public static <T> Update<T> update(Class<T> table) {
        return new Update<>(table);
    }
}
