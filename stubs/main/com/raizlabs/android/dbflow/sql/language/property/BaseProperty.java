package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Condition;
import com.raizlabs.android.dbflow.sql.language.NameAlias;

/**
 * Replacement for DBFlow 3's BaseProperty (DBFlow is served by no registry here): only the members
 * the project calls; not DBFlow's code. One column of a table.
 */
public abstract class BaseProperty implements IProperty {
    private final NameAlias nameAlias;

    protected BaseProperty(Class<?> table, String columnName) {
        nameAlias = new NameAlias(columnName);
    }

    public NameAlias getNameAlias() {
        return nameAlias;
    }

    /** The quoted column name, as ContentValues keys and SQL use it. */
    public String getCursorKey() {
        return QueryBuilder.quoteIfNeeded(nameAlias.name());
    }

    @Override
    public String getQuery() {
        return getCursorKey();
    }

    protected Condition isEqualTo(Object value) {
        return new Condition(getCursorKey(), value);
    }
}
