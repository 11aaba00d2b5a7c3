package com.raizlabs.android.dbflow.sql;

/**
 * Replacement for DBFlow 3's QueryBuilder (DBFlow is served by no registry here): only the members
 * the project calls; not DBFlow's code.
 */
public class QueryBuilder {
    /** Wraps a name in backticks unless it already is. */
    public static String quoteIfNeeded(String name) {
        return name.startsWith("`") && name.endsWith("`") && name.length() > 1 ? name : "`" + name + "`";
    }
}
