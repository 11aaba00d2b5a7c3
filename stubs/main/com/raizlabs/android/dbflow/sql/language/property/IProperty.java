package com.raizlabs.android.dbflow.sql.language.property;

/**
 * Replacement for DBFlow 3's IProperty (DBFlow is served by no registry here): only the members
 * the project calls; not DBFlow's code. What a property or method writes into a SELECT list.
 */
public interface IProperty {
    String getQuery();
}
