package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

/**
 * Replacement for DBFlow 3's BaseModel (DBFlow is served by no registry here): only the members
 * the project calls; not DBFlow's code. Each call goes to the model adapter registered for the
 * model's class.
 */
public class BaseModel {
    public void save() {
        adapter().save(this);
    }

    public void save(DatabaseWrapper database) {
        adapter().save(this, database);
    }

    public void insert() {
        adapter().insert(this);
    }

    public void insert(DatabaseWrapper database) {
        adapter().insert(this, database);
    }

    public void update() {
        adapter().update(this);
    }

    public void update(DatabaseWrapper database) {
        adapter().update(this, database);
    }

    public void delete() {
        adapter().delete(this);
    }

    public void delete(DatabaseWrapper database) {
        adapter().delete(this, database);
    }

    @SuppressWarnings("unchecked")
    private ModelAdapter<BaseModel> adapter() {
        return FlowManager.getModelAdapter((Class<BaseModel>) getClass());
    }
}
