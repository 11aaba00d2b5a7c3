/*
 * Queues requests to fetch thumbnails, previews or custom information for media files and issues
 * them one at a time, driven by an internal state machine guarded by a single lock. workingLoop
 * waits on a condition until the state and queue allow work, starts one fetch for the head task
 * and returns; that fetch's completion callback advances the state, signals, delivers any deferred
 * suspend result and dispatches workingLoop again, so each loop pass handles exactly one task.
 * Public methods change the queue or state under the same lock and signal so a waiting loop
 * re-checks. init moves the scheduler out of UNKNOWN into SUSPENDED and starts the first pass, and
 * destroy sets DISCONNECTED, which lets a waiting pass return.
 */
package dji.sdk.camera;

import dji.common.error.DJICameraError;
import dji.common.error.DJIError;
import dji.common.error.DJISDKError;
import dji.common.util.CommonCallbacks;
import dji.internal.callback.SDKCallbackDispatcher;
import dji.sdksharedlib.executor.TaskDispatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FetchMediaTaskScheduler {

    /**
     * This enum represents the state of fetch media task scheduler.
     */
    public enum FetchMediaTaskSchedulerState {
        /**
         * Public view of the scheduler, derived from the internal state by getState.
         */
        IDLE, EXECUTING, SUSPENDED, UNKNOWN
    }

    private static final String TAG = "FetchMediaTaskScheduler";
    /**
     * Index 0 is the next task to run. Iterators over this list work on a snapshot, so removeTask
     * and getPendingTasks can remove or read entries while iterating without a
     * ConcurrentModificationException.
     */
    List<FetchMediaTask> pendingTasks = new CopyOnWriteArrayList();
    /**
     * Guards internalState and the queue for workingLoop, the fetch callbacks and every public
     * mutator.
     */
    Lock lock = new ReentrantLock();
    /**
     * Guards only suspendCallback, so callSuspendCallback can run after the main lock has been
     * released.
     */
    private Lock suspendLock = new ReentrantLock();
    /**
     * workingLoop awaits this; every method that changes the queue or state signals it.
     */
    Condition condition = this.lock.newCondition();
    /**
     * When true, a failed fetch or a task whose file is no longer valid moves the scheduler to
     * SUSPENDED.
     */
    boolean suspendAfterSingleFetchTaskFailure = false;
    /**
     * Represents the scheduler's state.
     */
    private FetchMediaTaskSchedulerState state = FetchMediaTaskSchedulerState.UNKNOWN;
    /**
     * Starts as UNKNOWN; suspend and resume report errors until init runs.
     */
    InternalState internalState = InternalState.UNKNOWN;
    /**
     * Holds the callback of a suspend requested while a fetch was in flight, until that fetch
     * completes.
     */
    private CommonCallbacks.CompletionCallback suspendCallback;

    enum InternalState {
        /**
         * SUSPENDING means a suspend arrived while a fetch was in flight;
         * EXECUTING_WAITING_CALLBACK means a fetch was issued and its result is pending.
         */
        IDLE, SUSPENDING, SUSPENDED, EXECUTING, EXECUTING_WAITING_CALLBACK, DISCONNECTED, UNKNOWN
    }

    /**
     * Takes and clears the stored callback under suspendLock, then dispatches it after unlocking,
     * so a stored callback is delivered at most once and does not run while the lock is held.
     */
    final void callSuspendCallback(DJIError error) {
        this.suspendLock.lock();
        if (this.suspendCallback != null) {
            CommonCallbacks.CompletionCallback tempSuspendCallback = this.suspendCallback;
            this.suspendCallback = null;
            this.suspendLock.unlock();
            SDKCallbackDispatcher.dispatch(tempSuspendCallback, error);
            return;
        }
        this.suspendLock.unlock();
    }

    /**
     * Builds the completion callback for one fetch; file and option are captured so the user
     * callback reports the content that was actually requested.
     */
    private CommonCallbacks.CompletionCallback generateCompletionCallback(final MediaFile file, final FetchMediaTaskContent option, final FetchMediaTask.Callback callback) {
        return new CommonCallbacks.CompletionCallback() {
            public void onResult(final DJIError error) {
                FetchMediaTaskScheduler.this.lock.lock();
                // The user callback is dispatched asynchronously so it never runs while the
                // scheduler lock is held.
                if (callback != null) {
                    TaskDispatcher.dispatch(new Runnable() {
                        public void run() {
                            callback.onUpdate(file, option, error);
                        }
                    }, false);
                }
                // A finished fetch leads to EXECUTING if tasks remain, otherwise IDLE; a deferred
                // suspend completes here as SUSPENDING becomes SUSPENDED. Any other state is left
                // unchanged.
                switch (FetchMediaTaskScheduler.this.internalState) {
                    case EXECUTING_WAITING_CALLBACK:
                        if (FetchMediaTaskScheduler.this.pendingTasks.size() > 0) {
                            FetchMediaTaskScheduler.this.internalState = InternalState.EXECUTING;
                            break;
                        } else {
                            FetchMediaTaskScheduler.this.internalState = InternalState.IDLE;
                            break;
                        }
                    case SUSPENDING:
                        FetchMediaTaskScheduler.this.internalState = InternalState.SUSPENDED;
                        break;
                }
                // A failure suspends the scheduler when the flag is set, but DISCONNECTED is kept
                // so a destroyed scheduler stays disconnected.
                if (FetchMediaTaskScheduler.this.suspendAfterSingleFetchTaskFailure && error != null) {
                    if (FetchMediaTaskScheduler.this.internalState != InternalState.DISCONNECTED) {
                        FetchMediaTaskScheduler.this.internalState = InternalState.SUSPENDED;
                    }
                }
                FetchMediaTaskScheduler.this.condition.signal();
                FetchMediaTaskScheduler.this.lock.unlock();
                // The pending suspend, if any, receives CONNECTION_TO_SDK_FAILED when destroy ran
                // meanwhile and no error otherwise; with nothing stored the call does nothing.
                DJIError suspendError = null;
                if (FetchMediaTaskScheduler.this.internalState == InternalState.DISCONNECTED) {
                    suspendError = DJISDKError.CONNECTION_TO_SDK_FAILED;
                }
                FetchMediaTaskScheduler.this.callSuspendCallback(suspendError);
                // Starts the next pass; without it the queue would not advance past this fetch.
                TaskDispatcher.dispatch(new Runnable() {
                    public void run() {
                        FetchMediaTaskScheduler.this.workingLoop();
                    }
                }, false);
            }
        };
    }

    /**
     * True when the state is EXECUTING or IDLE with at least one queued task, or when DISCONNECTED
     * so the loop can exit. For example IDLE with an empty queue, SUSPENDED, SUSPENDING,
     * EXECUTING_WAITING_CALLBACK or UNKNOWN all return false and keep the loop waiting.
     */
    private boolean shouldProceed() {
        if ((this.internalState == InternalState.EXECUTING || this.internalState == InternalState.IDLE) && this.pendingTasks.size() > 0) {
            return true;
        }
        if (this.internalState == InternalState.DISCONNECTED) {
            return true;
        }
        return false;
    }

    final void workingLoop() {
        this.lock.lock();
        try {
            // Re-checked in a loop because a signal may be meant for another state change, and
            // because await can wake spuriously.
            while (!shouldProceed()) {
                this.condition.await();
            }
            switch (this.internalState) {
                case DISCONNECTED:
                    return;
                default:
                    // The queue is non-empty here because shouldProceed only passes an empty queue
                    // in the DISCONNECTED case, which has already returned.
                    final FetchMediaTask task = (FetchMediaTask) this.pendingTasks.get(0);
                    if (task.mediaFile.isValid()) {
                        this.internalState = InternalState.EXECUTING;
                        List<FetchMediaTaskContent> options = new ArrayList();
                        options.add(FetchMediaTaskContent.THUMBNAIL);
                        options.add(FetchMediaTaskContent.PREVIEW);
                        options.add(FetchMediaTaskContent.CUSTOM_INFORMATION);
                        // Only the first listed content kind equal to the task's option is
                        // fetched; a THUMBNAIL task, for example, calls fetchThumbnail.
                        for (FetchMediaTaskContent option : options) {
                            if (task.option == option) {
                                // Cleared before the fetch so the check below removes the task
                                // once its fetch has been issued; the callback still receives the
                                // original option captured above.
                                task.option = FetchMediaTaskContent.NONE;
                                CommonCallbacks.CompletionCallback innerCallback = generateCompletionCallback(task.mediaFile, option, task.callback);
                                // Set before the fetch is issued so that the completion callback,
                                // which takes the same lock, finds the waiting state whenever it
                                // runs.
                                this.internalState = InternalState.EXECUTING_WAITING_CALLBACK;
                                switch (option) {
                                    case THUMBNAIL:
                                        task.mediaFile.fetchThumbnail(innerCallback);
                                        break;
                                    case PREVIEW:
                                        task.mediaFile.fetchPreview(innerCallback);
                                        break;
                                    case CUSTOM_INFORMATION:
                                        task.mediaFile.fetchCustomInformation(innerCallback);
                                        break;
                                    default:
                                        break;
                                }
                                if (task.option == FetchMediaTaskContent.NONE) {
                                    this.pendingTasks.remove(task);
                                }
                                break;
                            }
                        }
                        this.condition.signal();
                        break;
                    }
                    // Invalid file: the task is dropped without a fetch, its callback gets
                    // MEDIA_FILE_RESET, and the next pass is dispatched here because no fetch
                    // callback will do it.
                    this.pendingTasks.remove(task);
                    if (this.suspendAfterSingleFetchTaskFailure) {
                        this.internalState = InternalState.SUSPENDED;
                    }
                    this.condition.signal();
                    if (task.callback != null) {
                        TaskDispatcher.dispatch(new Runnable() {
                            public void run() {
                                task.callback.onUpdate(task.mediaFile, task.option, DJICameraError.MEDIA_FILE_RESET);
                            }
                        }, false);
                    }
                    TaskDispatcher.dispatch(new Runnable() {
                        public void run() {
                            FetchMediaTaskScheduler.this.workingLoop();
                        }
                    }, false);
                    return;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Marks the scheduler DISCONNECTED and wakes a waiting pass, which then returns; later suspend
     * and resume calls report CONNECTION_TO_SDK_FAILED.
     */
    public void destroy() {
        this.lock.lock();
        this.internalState = InternalState.DISCONNECTED;
        this.condition.signal();
        this.lock.unlock();
    }

    /**
     * Returns a copy taken under the lock, so later queue changes do not affect the caller's list.
     */
    public List<FetchMediaTask> getPendingTasks() {
        List<FetchMediaTask> tasks = new ArrayList();
        this.lock.lock();
        try {
            for (FetchMediaTask task : this.pendingTasks) {
                tasks.add(task);
            }
            return tasks;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * All three busy internal states report EXECUTING; DISCONNECTED is reported as UNKNOWN.
     */
    public FetchMediaTaskSchedulerState getState() {
        FetchMediaTaskSchedulerState fetchMediaTaskSchedulerState;
        switch (this.internalState) {
            case EXECUTING_WAITING_CALLBACK:
            case SUSPENDING:
            case EXECUTING:
                fetchMediaTaskSchedulerState = FetchMediaTaskSchedulerState.EXECUTING;
                break;
            case IDLE:
                fetchMediaTaskSchedulerState = FetchMediaTaskSchedulerState.IDLE;
                break;
            case SUSPENDED:
                fetchMediaTaskSchedulerState = FetchMediaTaskSchedulerState.SUSPENDED;
                break;
            case UNKNOWN:
            case DISCONNECTED:
                fetchMediaTaskSchedulerState = FetchMediaTaskSchedulerState.UNKNOWN;
                break;
            default:
                fetchMediaTaskSchedulerState = FetchMediaTaskSchedulerState.UNKNOWN;
                break;
        }
        return fetchMediaTaskSchedulerState;
    }

    /**
     * Starts in SUSPENDED, so queued tasks wait until resume; the dispatched pass blocks until
     * then.
     */
    public void init() {
        this.internalState = InternalState.SUSPENDED;
        TaskDispatcher.dispatch(new Runnable() {
            public void run() {
                FetchMediaTaskScheduler.this.workingLoop();
            }
        }, false);
    }

    public boolean isSuspendAfterSingleFetchTaskFailure() {
        return this.suspendAfterSingleFetchTaskFailure;
    }

    /**
     * Appends the task; it runs after every task already queued.
     */
    public void moveTaskToEnd(FetchMediaTask newTask) {
        this.lock.lock();
        try {
            this.pendingTasks.add(newTask);
            this.condition.signal();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Inserts at index 0 so the task runs in the next pass; a fetch already in flight is not
     * interrupted.
     */
    public void moveTaskToNext(FetchMediaTask newTask) {
        this.lock.lock();
        try {
            this.pendingTasks.add(0, newTask);
            this.condition.signal();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Clears only queued tasks; a fetch already issued still completes and reports through its
     * callback.
     */
    public void removeAllTasks() {
        this.lock.lock();
        try {
            if (!this.pendingTasks.isEmpty()) {
                this.pendingTasks.clear();
            }
            this.condition.signal();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Removes every queued task whose file equals the given one and whose option matches; the
     * iterator reads a snapshot, so removing during the loop is allowed.
     */
    public void removeTask(MediaFile file, FetchMediaTaskContent option) {
        this.lock.lock();
        try {
            Iterator it = this.pendingTasks.iterator();
            while (it.hasNext()) {
                FetchMediaTask task = (FetchMediaTask) it.next();
                if (task.mediaFile.equals(file) && task.option == option) {
                    this.pendingTasks.remove(task);
                }
            }
            this.condition.signal();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Only SUSPENDED actually changes state, to IDLE; busy or idle states succeed without change,
     * SUSPENDING reports SYSTEM_BUSY, and UNKNOWN or DISCONNECTED report CONNECTION_TO_SDK_FAILED.
     */
    public void resume(CommonCallbacks.CompletionCallback callback) {
        this.lock.lock();
        switch (this.internalState) {
            case DISCONNECTED:
                this.lock.unlock();
                SDKCallbackDispatcher.dispatch(callback, DJISDKError.CONNECTION_TO_SDK_FAILED);
                return;
            case EXECUTING:
            case EXECUTING_WAITING_CALLBACK:
            case IDLE:
                this.lock.unlock();
                SDKCallbackDispatcher.dispatch(callback, null);
                return;
            case SUSPENDING:
                this.lock.unlock();
                SDKCallbackDispatcher.dispatch(callback, DJISDKError.SYSTEM_BUSY);
                return;
            case SUSPENDED:
                this.internalState = InternalState.IDLE;
                this.condition.signal();
                this.lock.unlock();
                SDKCallbackDispatcher.dispatch(callback, null);
                return;
            case UNKNOWN:
                this.lock.unlock();
                SDKCallbackDispatcher.dispatch(callback, DJISDKError.CONNECTION_TO_SDK_FAILED);
                return;
        }
        this.lock.unlock();
    }

    public void setSuspendAfterSingleFetchTaskFailure(boolean suspendAfterSingleFetchTaskFailure) {
        this.suspendAfterSingleFetchTaskFailure = suspendAfterSingleFetchTaskFailure;
    }

    /**
     * EXECUTING or IDLE suspend at once. With a fetch in flight the state becomes SUSPENDING and
     * the callback is stored until that fetch completes; a second suspend meanwhile gets
     * SYSTEM_BUSY. UNKNOWN, before init, reports COMMAND_EXECUTION_FAILED.
     */
    public void suspend(CommonCallbacks.CompletionCallback callback) {
        this.lock.lock();
        switch (this.internalState) {
            case DISCONNECTED:
                this.lock.unlock();
                SDKCallbackDispatcher.dispatch(callback, DJISDKError.CONNECTION_TO_SDK_FAILED);
                return;
            case EXECUTING:
            case IDLE:
                this.internalState = InternalState.SUSPENDED;
                this.condition.signal();
                this.lock.unlock();
                SDKCallbackDispatcher.dispatch(callback, null);
                return;
            case EXECUTING_WAITING_CALLBACK:
                this.internalState = InternalState.SUSPENDING;
                // Stored under suspendLock because callSuspendCallback reads and clears this field
                // without holding the main lock.
                this.suspendLock.lock();
                this.suspendCallback = callback;
                this.suspendLock.unlock();
                this.condition.signal();
                this.lock.unlock();
                return;
            case SUSPENDING:
                this.lock.unlock();
                SDKCallbackDispatcher.dispatch(callback, DJISDKError.SYSTEM_BUSY);
                return;
            case SUSPENDED:
                this.lock.unlock();
                SDKCallbackDispatcher.dispatch(callback, null);
                return;
            case UNKNOWN:
                this.lock.unlock();
                SDKCallbackDispatcher.dispatch(callback, DJISDKError.COMMAND_EXECUTION_FAILED);
                return;
        }
        this.lock.unlock();
    }
}
