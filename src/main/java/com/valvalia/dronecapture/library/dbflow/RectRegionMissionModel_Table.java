/*
 * Maps the columns of the RectRegionMissionModel table to typed DBFlow property objects for
 * building queries, and turns a column name back into its property. Each static field names one
 * column. getAllColumnProperties lists them all, and getProperty does the name lookup, which
 * PROPERTY_CONVERTER hands to a BaseContentProvider. All members are static and none holds mutable
 * state.
 */
package com.valvalia.dronecapture.library.dbflow;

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
     * Each property pairs the model class with a column name, and that string must match its
     * quoted case label in getProperty, or name lookups for the column throw.
     */
    public static final LongProperty id = new LongProperty(RectRegionMissionModel.class, "id");

    public static final LongProperty missionForeignKeyContainer_id = new LongProperty(RectRegionMissionModel.class, "missionForeignKeyContainer_id");

    public static final FloatProperty width = new FloatProperty(RectRegionMissionModel.class, "width");

    public static final FloatProperty height = new FloatProperty(RectRegionMissionModel.class, "height");

    public static final FloatProperty bearing = new FloatProperty(RectRegionMissionModel.class, "bearing");

    public static final DoubleProperty latitude = new DoubleProperty(RectRegionMissionModel.class, "latitude");

    public static final DoubleProperty longitude = new DoubleProperty(RectRegionMissionModel.class, "longitude");

    /**
     * Property<String> columns, including the list-like ones further down, hold plain text values,
     * and this class does no parsing of them.
     */
    public static final Property<String> cameraId = new Property<String>(RectRegionMissionModel.class, "cameraId");

    public static final FloatProperty overlap = new FloatProperty(RectRegionMissionModel.class, "overlap");

    public static final FloatProperty sidelap = new FloatProperty(RectRegionMissionModel.class, "sidelap");

    public static final FloatProperty cameraTilt = new FloatProperty(RectRegionMissionModel.class, "cameraTilt");

    public static final FloatProperty altitude = new FloatProperty(RectRegionMissionModel.class, "altitude");

    public static final FloatProperty stepWidth = new FloatProperty(RectRegionMissionModel.class, "stepWidth");

    public static final FloatProperty stepHeight = new FloatProperty(RectRegionMissionModel.class, "stepHeight");

    public static final Property<String> pathPercentages = new Property<String>(RectRegionMissionModel.class, "pathPercentages");

    public static final Property<String> finishedPoints = new Property<String>(RectRegionMissionModel.class, "finishedPoints");

    public static final Property<String> altitudeList = new Property<String>(RectRegionMissionModel.class, "altitudeList");

    public static final Property<String> cameraBearings = new Property<String>(RectRegionMissionModel.class, "cameraBearings");

    public static final Property<String> wayPointLatitudes = new Property<String>(RectRegionMissionModel.class, "wayPointLatitudes");

    public static final Property<String> wayPointLongitudes = new Property<String>(RectRegionMissionModel.class, "wayPointLongitudes");

    /**
     * Lets a content provider turn a column name into its property. It only forwards to
     * getProperty, so an unknown name throws IllegalArgumentException here as well.
     */
    public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
        @Override
        public IProperty fromName(String name) {
            return getProperty(name);
        }
    };

    /**
     * Builds a new array of all 20 column properties on each call, in field declaration order, so
     * a caller can change the returned array without affecting later calls.
     */
    public static final IProperty[] getAllColumnProperties() {
        return new IProperty[]{id, missionForeignKeyContainer_id, width, height, bearing, latitude, longitude, cameraId, overlap, sidelap, cameraTilt, altitude, stepWidth, stepHeight, pathPercentages, finishedPoints, altitudeList, cameraBearings, wayPointLatitudes, wayPointLongitudes};
    }

    public static BaseProperty getProperty(final String columnName) {
        // The value switched on is the backtick-quoted form of the name, which is why every case
        // label carries backticks; both id and `id` reach the `id` case.
        final String columnWithoutQuotes = QueryBuilder.quoteIfNeeded(columnName);
        // A switch on a String compares with equals, so matching is case-sensitive: width matches,
        // but Width falls through to the default.
        switch (columnWithoutQuotes) {
            case "`id`":
                return id;
            case "`missionForeignKeyContainer_id`":
                return missionForeignKeyContainer_id;
            case "`width`":
                return width;
            case "`height`":
                return height;
            case "`bearing`":
                return bearing;
            case "`latitude`":
                return latitude;
            case "`longitude`":
                return longitude;
            case "`cameraId`":
                return cameraId;
            case "`overlap`":
                return overlap;
            case "`sidelap`":
                return sidelap;
            case "`cameraTilt`":
                return cameraTilt;
            case "`altitude`":
                return altitude;
            case "`stepWidth`":
                return stepWidth;
            case "`stepHeight`":
                return stepHeight;
            case "`pathPercentages`":
                return pathPercentages;
            case "`finishedPoints`":
                return finishedPoints;
            case "`altitudeList`":
                return altitudeList;
            case "`cameraBearings`":
                return cameraBearings;
            case "`wayPointLatitudes`":
                return wayPointLatitudes;
            case "`wayPointLongitudes`":
                return wayPointLongitudes;
            // Any name outside this table's 20 columns ends here, with no fallback property.
            default:
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }
}
