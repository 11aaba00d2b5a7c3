package com.raizlabs.android.dbflow.structure.container;

import java.util.Map;

/**
 * Replacement for DBFlow 3's ForeignKeyContainer (DBFlow is served by no registry here): only the
 * members the project calls; not DBFlow's code. Holds the primary key values of the referenced row
 * of T.
 */
public class ForeignKeyContainer<T> extends ModelContainer<T, Map<String, Object>> {
    public ForeignKeyContainer(Class<T> modelClass) {
        super(modelClass);
    }
}
