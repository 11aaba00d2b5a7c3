package com.raizlabs.android.dbflow.structure.container;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.data.Blob;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for DBFlow 3's ModelContainer (DBFlow is served by no registry here): only the
 * members the project calls; not DBFlow's code. Column values of one row of T, by column name; D
 * is the data form of the container.
 */
public abstract class ModelContainer<T, D> {
    private final Class<T> modelClass;
    private final Map<String, Object> values = new HashMap<>();

    protected ModelContainer(Class<T> modelClass) {
        this.modelClass = modelClass;
    }

    public void put(String columnName, Object value) {
        values.put(columnName, value);
    }

    public void put(BaseProperty property, Object value) {
        put(property.getNameAlias().name(), value);
    }

    /** Puts the column's default: zero for a primitive column (its type in the container adapter's columnMap), else null. */
    public void putDefault(String columnName) {
        Class<?> type = FlowManager.getContainerAdapter(modelClass).columnMap.get(columnName);
        put(columnName, type != null && type.isPrimitive() ? (Object) 0L : null);
    }

    public String getStringValue(String columnName) {
        Object value = values.get(columnName);
        return value == null ? null : value.toString();
    }

    public long getLngValue(String columnName) {
        Object value = values.get(columnName);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public byte[] getBlbValue(String columnName) {
        Object value = values.get(columnName);
        return value instanceof Blob ? ((Blob) value).getBlob() : (byte[]) value;
    }
}
