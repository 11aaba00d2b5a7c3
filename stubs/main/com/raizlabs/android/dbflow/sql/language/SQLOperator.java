package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

/**
 * Part of the replacement for DBFlow 3 (DBFlow is served by no registry here): only the members
 * the project calls; not DBFlow's code. A condition that writes itself into SQL with "?"
 * placeholders and adds its values to args, in order.
 */
public interface SQLOperator {
    void appendTo(StringBuilder sql, List<Object> args);
}
