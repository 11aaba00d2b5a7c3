/*
 * Declares one typed DBFlow property for each column of rect_region_mission and resolves column
 * names back to those properties. The adapter uses these properties as cursor keys in
 * ContentValues and in the id condition of getPrimaryConditionClause. A column added here must
 * therefore also be added to the adapter's query strings and bindings. Name lookup, whether direct
 * or through the content-provider converter, runs through a single switch on the quoted name.
 */
package com.valvalia.altizure.dbflow;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.DoubleProperty;
import com.raizlabs.android.dbflow.sql.language.property.FloatProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.LongProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class RectRegionMissionModel_Table {
  /**
   * Each property pairs the model class with a column name. The property subclass supplies typed
   * operators, such as the eq used with a long in the adapter's id clause.
   */
  public static final LongProperty id = new LongProperty(RectRegionMissionModel.class, "id");

  public static final LongProperty missionForeignKeyContainer_id = new LongProperty(RectRegionMissionModel.class, "missionForeignKeyContainer_id");

  /**
   * width, height, bearing and the camera and step values are FloatProperty, while latitude and
   * longitude are DoubleProperty. This matches the getFloat and getDouble reads in the adapter's
   * loadFromCursor.
   */
  public static final FloatProperty width = new FloatProperty(RectRegionMissionModel.class, "width");

  public static final FloatProperty height = new FloatProperty(RectRegionMissionModel.class, "height");

  public static final FloatProperty bearing = new FloatProperty(RectRegionMissionModel.class, "bearing");

  public static final DoubleProperty latitude = new DoubleProperty(RectRegionMissionModel.class, "latitude");

  public static final DoubleProperty longitude = new DoubleProperty(RectRegionMissionModel.class, "longitude");

  public static final Property<String> cameraId = new Property<String>(RectRegionMissionModel.class, "cameraId");

  public static final FloatProperty overlap = new FloatProperty(RectRegionMissionModel.class, "overlap");

  public static final FloatProperty sidelap = new FloatProperty(RectRegionMissionModel.class, "sidelap");

  public static final FloatProperty cameraTilt = new FloatProperty(RectRegionMissionModel.class, "cameraTilt");

  public static final FloatProperty altitude = new FloatProperty(RectRegionMissionModel.class, "altitude");

  public static final FloatProperty stepWidth = new FloatProperty(RectRegionMissionModel.class, "stepWidth");

  public static final FloatProperty stepHeight = new FloatProperty(RectRegionMissionModel.class, "stepHeight");

  /**
   * The six list-like columns are plain String properties, stored as TEXT by the creation query.
   */
  public static final Property<String> pathPercentages = new Property<String>(RectRegionMissionModel.class, "pathPercentages");

  public static final Property<String> finishedPoints = new Property<String>(RectRegionMissionModel.class, "finishedPoints");

  public static final Property<String> altitudeList = new Property<String>(RectRegionMissionModel.class, "altitudeList");

  public static final Property<String> cameraBearings = new Property<String>(RectRegionMissionModel.class, "cameraBearings");

  public static final Property<String> wayPointLatitudes = new Property<String>(RectRegionMissionModel.class, "wayPointLatitudes");

  public static final Property<String> wayPointLongitudes = new Property<String>(RectRegionMissionModel.class, "wayPointLongitudes");

  public static final IProperty[] getAllColumnProperties() {
    // Builds a fresh array on each call, in the same order as the columns of the adapter's
    // compiled INSERT, with id first. A caller may change the array without affecting any other
    // caller.
    return new IProperty[]{id,missionForeignKeyContainer_id,width,height,bearing,latitude,longitude,cameraId,overlap,sidelap,cameraTilt,altitude,stepWidth,stepHeight,pathPercentages,finishedPoints,altitudeList,cameraBearings,wayPointLatitudes,wayPointLongitudes};
  }

  public static BaseProperty getProperty(String columnName) {
    // Normalises the name to its backtick-quoted form, so both width and `width` reach the same
    // case. Matching stays case-sensitive, so Width still falls through to the default.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`": {
        return id;
      }
      case "`missionForeignKeyContainer_id`": {
        return missionForeignKeyContainer_id;
      }
      case "`width`": {
        return width;
      }
      case "`height`": {
        return height;
      }
      case "`bearing`": {
        return bearing;
      }
      case "`latitude`": {
        return latitude;
      }
      case "`longitude`": {
        return longitude;
      }
      case "`cameraId`": {
        return cameraId;
      }
      case "`overlap`": {
        return overlap;
      }
      case "`sidelap`": {
        return sidelap;
      }
      case "`cameraTilt`": {
        return cameraTilt;
      }
      case "`altitude`": {
        return altitude;
      }
      case "`stepWidth`": {
        return stepWidth;
      }
      case "`stepHeight`": {
        return stepHeight;
      }
      case "`pathPercentages`": {
        return pathPercentages;
      }
      case "`finishedPoints`": {
        return finishedPoints;
      }
      case "`altitudeList`": {
        return altitudeList;
      }
      case "`cameraBearings`": {
        return cameraBearings;
      }
      case "`wayPointLatitudes`": {
        return wayPointLatitudes;
      }
      case "`wayPointLongitudes`": {
        return wayPointLongitudes;
      }
      // Any name outside this table, including a column of another table, ends here with an
      // exception rather than a null return.
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  /**
   * Exposes getProperty through DBFlow's content-provider interface. A provider resolving a column
   * name therefore gets the same property, or the same IllegalArgumentException for an unknown
   * name.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName(String columnName) {
      return RectRegionMissionModel_Table.getProperty(columnName);
    }
  };
}
