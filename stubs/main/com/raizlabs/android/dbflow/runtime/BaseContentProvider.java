package com.raizlabs.android.dbflow.runtime;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

/**
 * Replacement for DBFlow 3's BaseContentProvider (DBFlow is served by no registry here): only the
 * members the project calls; not DBFlow's code. The project uses only its PropertyConverter type;
 * no content provider is built on it.
 */
public abstract class BaseContentProvider {
    public interface PropertyConverter {
        IProperty fromName(String columnName);
    }
}
