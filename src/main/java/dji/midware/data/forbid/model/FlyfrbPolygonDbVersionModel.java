/*
 * Row of the geofence_version table recording a polygon database version, its area count and data
 * timestamp.
 */
package dji.midware.data.forbid.model;

import dji.thirdparty.afinal.annotation.sqlite.Table;

@Table(name = "geofence_version")
public class FlyfrbPolygonDbVersionModel {
    public int area_count;
    public long data_timestamp;
    public int id;
    public String remark;
    public String version;


}
