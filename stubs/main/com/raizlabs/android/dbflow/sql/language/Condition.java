package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

/**
 * Replacement for DBFlow 3's Condition (DBFlow is served by no registry here): only the members
 * the project calls; not DBFlow's code. "column = value", the value bound as a parameter.
 */
public class Condition implements SQLOperator {
    private final String column;
    private final Object value;

    public Condition(String column, Object value) {
        this.column = column;
        this.value = value;
    }

    @Override
    public void appendTo(StringBuilder sql, List<Object> args) {
        sql.append(column).append("=?");
        args.add(value);
    }
}
