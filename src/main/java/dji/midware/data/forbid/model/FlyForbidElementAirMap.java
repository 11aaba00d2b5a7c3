/*
 * Flat record of one restricted area with its bounds, time window and flags; handleNullField puts
 * empty strings back into the three string fields when a loader leaves them null, so later string
 * use needs no null checks.
 */
package dji.midware.data.forbid.model;

public class FlyForbidElementAirMap implements IFlyfrbBaseDb {
    public int area_id;
    public long begin_at;
    public String city = "";
    public int country;
    public int disable;
    public long end_at;
    public int id;
    public double lat;
    public int level;
    public double lng;
    public String name = "";
    public String points = "";
    public int radius;
    public int shape;
    public int type;
    public long updated_at;
    public int warning;

    @Override
    public void handleNullField() {
        if (this.name == null) {
            this.name = "";
        }
        if (this.city == null) {
            this.city = "";
        }
        if (this.points == null) {
            this.points = "";
        }
    }
}
