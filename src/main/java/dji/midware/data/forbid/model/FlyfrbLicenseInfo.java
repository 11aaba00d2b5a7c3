/*
 * Holds one unlock license row from the flyfrb_unlock_license_detail table, with its area,
 * validity strings, position and owner fields. containsGeoAreaIds checks whether a type-0 license
 * covers exactly a given set of area ids, and handleNullField resets null string fields to empty.
 */
package dji.midware.data.forbid.model;

import dji.thirdparty.afinal.annotation.sqlite.Table;

import java.util.List;

@Table(name = "flyfrb_unlock_license_detail")
public class FlyfrbLicenseInfo implements IFlyfrbBaseDb {
    public String city = "";
    public String country = "";
    public String description = "";
    public boolean disable;
    public String end_at = "";
    public String fc_sn = "";
    public int height;
    public int id;
    public double latitude;
    public int level;
    public int license_id;
    public double longitude;
    public String start_at = "";
    public int type;

    public String unlock_area_ids = "";
    public String user_id = "";
    public int param_type;
    public int param_value;
    public int radius;

    /**
     * Returns true only when type is 0, the comma-separated unlock_area_ids has as many entries as
     * the list, and each list id matches some entry: ids "3,7" with [7,3] gives true, with [7]
     * false on size alone.
     */
    public boolean containsGeoAreaIds(List<Integer> geoAreaList) {
        if (this.type != 0) {
            return false;
        }
        boolean has;
        String[] unlockIds = this.unlock_area_ids.split(",");

        if (geoAreaList == null || geoAreaList.size() != unlockIds.length) {
            return false;
        }

        for (int i = 0; i != geoAreaList.size(); i++) {
            has = false;
            for (int j = 0; j != unlockIds.length; j++) {
                // Each entry is parsed with Integer.valueOf, so a non-numeric entry, including the
                // single empty entry that an empty string splits into, throws
                // NumberFormatException out of the method.
                if (geoAreaList.get(i).equals(Integer.valueOf(unlockIds[j]))) {
                    has = true;
                }
            }
            if (!has) {
                return false;
            }
        }

        return true;
    }


    @Override
    public void handleNullField() {
        if (this.start_at == null) {
            this.start_at = "";
        }
        if (this.end_at == null) {
            this.end_at = "";
        }
        if (this.country == null) {
            this.country = "";
        }
        if (this.city == null) {
            this.city = "";
        }
        if (this.unlock_area_ids == null) {
            this.unlock_area_ids = "";
        }
        if (this.description == null) {
            this.description = "";
        }
        if (this.user_id == null) {
            this.user_id = "";
        }
        if (this.fc_sn == null) {
            this.fc_sn = "";
        }
    }
}
