package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

/**
 * Replacement for DBFlow 3's Select (DBFlow is served by no registry here): only the members the
 * project calls; not DBFlow's code. "SELECT *" without properties.
 */
public class Select {
    private final IProperty[] properties;

    public Select(IProperty... properties) {
        this.properties = properties;
    }

    public <T> From<T> from(Class<T> table) {
        return new From<>(properties.length == 0 ? "*" : join(properties), table);
    }

    static String join(IProperty[] properties) {
        StringBuilder joined = new StringBuilder();
        for (IProperty property : properties) {
            joined.append(joined.length() == 0 ? "" : ",").append(property.getQuery());
        }
        return joined.toString();
    }
}
