/*
 * Declares typed column properties for the mission table's three columns (id, date, snapshot) and
 * resolves a column name to its property, so queries and a content provider's converter can refer
 * to columns without raw strings. A name is passed through QueryBuilder.quoteIfNeeded before
 * matching, so both plain and backtick-quoted names reach the same case, and any other name
 * throws.
 */
package com.valvalia.dronecapture.library.dbflow;

import com.raizlabs.android.dbflow.data.Blob;
import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.LongProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class MissionModel_Table {
  /**
   * Delegates to getProperty, so an unknown column name throws the same IllegalArgumentException
   * here.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName(String columnName) {
      return MissionModel_Table.getProperty(columnName);
    }
  };

  public static final LongProperty id = new LongProperty(MissionModel.class, "id");

  public static final Property<String> date = new Property<String>(MissionModel.class, "date");

  public static final Property<Blob> snapshot = new Property<Blob>(MissionModel.class, "snapshot");

  /**
   * Builds a new array on each call, always in the order id, date, snapshot.
   */
  public static final IProperty[] getAllColumnProperties() {
    return new IProperty[]{id,date,snapshot};
  }

  public static BaseProperty getProperty(String columnName) {
    // The case labels below are backtick-quoted, so an unquoted name such as id must be quoted
    // first or it would fall through to the default branch.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`": {
        return id;
      }
      case "`date`": {
        return date;
      }
      case "`snapshot`": {
        return snapshot;
      }
      default: {
        // Thrown for any name not among the three columns, including a column of another table.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
