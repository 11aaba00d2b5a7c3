package com.raizlabs.android.dbflow.sql.language;

/**
 * Replacement for DBFlow 3's NameAlias (DBFlow is served by no registry here): only the members
 * the project calls; not DBFlow's code. A column name, unquoted.
 */
public class NameAlias {
    private final String name;

    public NameAlias(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
