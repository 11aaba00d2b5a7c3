package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

/**
 * Replacement for DBFlow 3's Method (DBFlow is served by no registry here): only the members the
 * project calls; not DBFlow's code. An SQL function over properties, here COUNT.
 */
public class Method implements IProperty {
    private final String query;

    private Method(String query) {
        this.query = query;
    }

    public static Method count(IProperty... properties) {
        return new Method("COUNT(" + (properties.length == 0 ? "*" : Select.join(properties)) + ")");
    }

    @Override
    public String getQuery() {
        return query;
    }
}
