/*
 * Keeps three independent process-wide busy flags: Airmap database loading, DJI database loading
 * and unlocked fly zone updating. They are shared through one lazily created instance. A start
 * method sets its flag atomically and returns true only to the single caller that found it clear.
 * Only that caller should later call the matching stop, because stop clears the flag no matter who
 * set it. The isReadyToRefresh methods report the inverse of a loading flag.
 */
package dji.internal.geo.sync;

import android.support.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

public class DatabaseAvailabilityCentralController {
    @NonNull
    private AtomicBoolean isLoadingDjiDatabase;
    @NonNull
    private AtomicBoolean isLoadingAirmapDatabase;
    @NonNull
    private AtomicBoolean isUpdatingUnlockedFlyZone;

    /**
     * The nested holder class is initialised on the first getInstance call, and JVM class
     * initialisation creates exactly one instance without explicit locking.
     */
    private static class LazyHolder {
        private static final DatabaseAvailabilityCentralController INSTANCE = new DatabaseAvailabilityCentralController();
    }

    private DatabaseAvailabilityCentralController() {
        this.isLoadingDjiDatabase = new AtomicBoolean(false);
        this.isLoadingAirmapDatabase = new AtomicBoolean(false);
        this.isUpdatingUnlockedFlyZone = new AtomicBoolean(false);
    }

    public static DatabaseAvailabilityCentralController getInstance() {
        return LazyHolder.INSTANCE;
    }

    public boolean isReadyToRefreshAirmapDatabase() {
        return !this.isLoadingAirmapDatabase.get();
    }

    public boolean isReadyToRefreshDjiDatabase() {
        return !this.isLoadingDjiDatabase.get();
    }

    public boolean isUpdatingUnlockedFlyZone() {
        return this.isUpdatingUnlockedFlyZone.get();
    }

    /**
     * compareAndSet(false, true) lets exactly one of several concurrent callers win, and the rest
     * get false and should skip the load.
     */
    public boolean startLoadingAirmapDatabase() {
        return this.isLoadingAirmapDatabase.compareAndSet(false, true);
    }

    public boolean startLoadingDjiDatabase() {
        return this.isLoadingDjiDatabase.compareAndSet(false, true);
    }

    public boolean startUpdatingUnlockedFlyZone() {
        return this.isUpdatingUnlockedFlyZone.compareAndSet(false, true);
    }

    public void stopLoadingAirmapDatabase() {
        this.isLoadingAirmapDatabase.set(false);
    }

    public void stopLoadingDjiDatabase() {
        this.isLoadingDjiDatabase.set(false);
    }

    public void stopUpdatingUnlockedFlyZone() {
        this.isUpdatingUnlockedFlyZone.set(false);
    }
}
