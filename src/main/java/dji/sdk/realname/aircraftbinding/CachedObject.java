/*
 * Holds one aircraft's binding record: serial number, binding state, location, phone number and
 * sync state. CacheObjectManager keys these records by serial number and serializes them with
 * Gson. The fields are protected, so same-package code reads and changes them directly.
 */
package dji.sdk.realname.aircraftbinding;

import dji.common.model.LocationCoordinate2D;
import dji.common.realname.AircraftBindingState;

/**
 * Cached object
 */

public class CachedObject {
    protected AircraftBindingState aircraftBindingState;
    protected LocationCoordinate2D location;
    protected CacheObjectSyncState syncState;
    protected String sn = "";
    protected String phoneNum;

    public CachedObject(String sn, AircraftBindingState aircraftBindingState) {
        this.sn = sn;
        this.aircraftBindingState = aircraftBindingState;
        this.phoneNum = "";
        // Double.MIN_VALUE is the smallest positive double, not the most negative one, so this
        // default location sits just above zero on both axes.
        this.location = new LocationCoordinate2D(Double.MIN_VALUE, Double.MIN_VALUE);
        // Starting in INITIAL makes a new object show up in getFilterObjects until its sync state
        // changes.
        this.syncState = CacheObjectSyncState.INITIAL;
    }

}
