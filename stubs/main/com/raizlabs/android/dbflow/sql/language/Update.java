package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Replacement for DBFlow 3's Update and Set (DBFlow is served by no registry here): only the
 * members the project calls; not DBFlow's code. "UPDATE table SET a=?,b=?" on every row, values
 * bound as parameters.
 */
public class Update<T> {
    private final Class<T> table;
    private final List<SQLOperator> assignments = new ArrayList<>();

    Update(Class<T> table) {
        this.table = table;
    }

    public Update<T> set(SQLOperator... assignments) {
        this.assignments.addAll(Arrays.asList(assignments));
        return this;
    }

    public void execute(DatabaseWrapper database) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(FlowManager.getTableName(table)).append(" SET ");
        List<Object> args = new ArrayList<>();
        for (int i = 0; i < assignments.size(); i++) {
            sql.append(i == 0 ? "" : ",");
            assignments.get(i).appendTo(sql, args);
        }
        database.execute(sql.toString(), args.toArray());
    }
}
