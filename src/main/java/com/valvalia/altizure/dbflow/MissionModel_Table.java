/*
 * Holds the typed column descriptors for the mission table and resolves a column name to one of
 * them. Both the adapter and the container use these descriptors to name cursor keys and to build
 * id conditions.
 */
package com.valvalia.altizure.dbflow;

import com.raizlabs.android.dbflow.data.Blob;
import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.LongProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class MissionModel_Table {
  /**
   * Lets a content provider resolve a column name through getProperty, so the same quoting and
   * error rules apply.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName(String name) {
      return MissionModel_Table.getProperty(name);
    }
  };

  public static final LongProperty id = new LongProperty(MissionModel.class, "id");

  public static final Property<String> date = new Property<>(MissionModel.class, "date");

  public static final Property<Blob> snapshot = new Property<>(MissionModel.class, "snapshot");

  public static final IProperty[] getAllColumnProperties() {
    // Builds a new array on each call, ordered id, date, snapshot as in the CREATE TABLE
    // statement.
    return new IProperty[]{id,date,snapshot};
  }

  public static BaseProperty getProperty(String columnName) {
    // Quoting first lets both id and `id` reach the same case; any other name throws
    // IllegalArgumentException.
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
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
