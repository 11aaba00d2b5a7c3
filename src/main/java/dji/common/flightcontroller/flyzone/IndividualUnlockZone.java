/*
 * Read-only view of one unlock license held by DJIWhiteListManager, in which only the enabled flag
 * can change. The constructor copies each value out of the given license once, including a center
 * built from two of its values. It also formats the start and end timestamps as yyyy-MM-dd
 * HH:mm:ss strings. setEnabled keeps the license reference to ask the manager for the change, and
 * updates the local flag only after the manager reports success.
 */
package dji.common.flightcontroller.flyzone;

import dji.common.error.DJIError;
import dji.common.model.LocationCoordinate2D;
import dji.common.util.CallbackUtils;
import dji.common.util.CommonCallbacks;
import dji.internal.logics.DJIWhiteListManager;
import dji.internal.logics.whitelist.licenses.a;
import dji.internal.logics.whitelist.licenses.f;
import dji.sdksharedlib.b.c;

public class IndividualUnlockZone {
    private final LocationCoordinate2D center;
    private final String endTime;
    private final int endTimeStamp;
    private final int ID;
    private final int index;
    private boolean isEnabled;
    private final boolean isExpired;
    private final int level;
    private final byte[] liscenseAllBytes;
    private final f license;
    private final String name;
    private final float radius;
    private final String startTime;
    private final int startTimeStamp;

    public IndividualUnlockZone(f license) {
        this.license = license;
        this.name = license.f();
        this.isEnabled = license.l();
        this.isExpired = license.m();
        // The license must also be an instance of a, because the radius and both center values are
        // read through that type. Any other f passed in makes the constructor throw
        // ClassCastException.
        this.radius = ((a) license).c();
        this.center = new LocationCoordinate2D(((a) license).a(), ((a) license).b());
        this.startTimeStamp = license.g();
        this.endTimeStamp = license.h();
        // The int timestamps are widened to long before formatting. Both the raw timestamps and
        // the formatted strings are kept.
        this.startTime = c.a((long) license.g(), "yyyy-MM-dd HH:mm:ss");
        this.endTime = c.a((long) license.h(), "yyyy-MM-dd HH:mm:ss");
        this.level = license.e();
        this.index = license.k();
        this.ID = license.n();
        this.liscenseAllBytes = license.j();
    }

    public LocationCoordinate2D getCenter() {
        return this.center;
    }

    public String getEndTime() {
        return this.endTime;
    }

    public int getEndTimeStamp() {
        return this.endTimeStamp;
    }

    public int getID() {
        return this.ID;
    }

    public int getIndex() {
        return this.index;
    }

    public int getLevel() {
        return this.level;
    }

    /**
     * Returns the stored array itself, so changes made by a caller are visible to every later
     * reader.
     */
    public byte[] getLicenseAllBytes() {
        return this.liscenseAllBytes;
    }

    public String getName() {
        return this.name;
    }

    public float getRadius() {
        return this.radius;
    }

    public String getStartTime() {
        return this.startTime;
    }

    public int getStartTimeStamp() {
        return this.startTimeStamp;
    }

    public boolean isEnabled() {
        return this.isEnabled;
    }

    public boolean isExpired() {
        return this.isExpired;
    }

    /**
     * The call is asynchronous, so isEnabled() keeps returning the old value until the manager
     * answers.
     */
    public void setEnabled(final boolean isEnabled, final CommonCallbacks.CompletionCallback callback) {
        DJIWhiteListManager.getInstance().setLicenseEnabled(this.license, isEnabled, new CommonCallbacks.CompletionCallback() {
            public void onResult(DJIError djiError) {
                // A null error means success: the local flag is set before the caller is notified.
                // On failure the flag stays unchanged and the manager's error is passed on.
                if (djiError == null) {
                    IndividualUnlockZone.this.isEnabled = isEnabled;
                    CallbackUtils.onSuccess(callback);
                    return;
                }
                CallbackUtils.onFailure(callback, djiError);
            }
        });
    }
}
