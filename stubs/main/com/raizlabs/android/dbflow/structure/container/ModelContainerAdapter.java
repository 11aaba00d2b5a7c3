package com.raizlabs.android.dbflow.structure.container;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;

import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for DBFlow 3's ModelContainerAdapter (DBFlow is served by no registry here): only
 * the members the project calls; not DBFlow's code. The generated subclass maps containers of T to
 * T's table; columnMap gives each column's type.
 */
public abstract class ModelContainerAdapter<T> {
    protected final Map<String, Class<?>> columnMap = new HashMap<>();

    public ModelContainerAdapter(DatabaseDefinition databaseDefinition) {
    }

    public abstract ForeignKeyContainer<T> toForeignKeyContainer(T model);
}
