/*
 * Tracks the sync state of a media manager's file list with six states, starting in the reset
 * state. The constructor registers each state and wires its message-to-state transitions. Messages
 * sent to the machine are resolved by the current state's table, and each state entry notifies
 * every registered Callback. The MediaManager is held only weakly.
 */
package dji.internal.fsm;

import dji.gs.models.DjiLatLng;
import dji.sdk.camera.MediaManager;
import dji.tools.sm.IState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MediaManagerStateMachine extends MediaManagerSMDecorator {
    /**
     * These read 0 until the static block gives them 1 to 9 when the class initializes. They must
     * stay distinct, because each one is a key in the per-state transition maps.
     */
    public static int MSG_DELETE_FILES_FAILED = 0;
    public static int MSG_DELETING_FILES = 0;
    public static int MSG_FETCHING_FILES_SUCCESSFULLY = 0;
    public static int MSG_REVERT_TO_RESET = 0;
    public static int MSG_START_REFRESH_FILE_LIST = 0;
    public static int MSG_UPDATE_TO_INCOMPLETE = 0;
    public static int MSG_UPDATE_TO_RESET = 0;
    public static int MSG_UPDATE_TO_UNKNOWN = 0;
    public static int MSG_UPDATE_TO_UP_TO_DATE = 0;
    /**
     * Declared before the state fields, so it already exists when the field initializers below
     * build the states; each state keeps this same list.
     */
    private ArrayList<Callback> callback = new ArrayList();
    private DjiLatLng mCurProcessPos = new DjiLatLng(0.0d, 0.0d);
    /**
     * A weak reference, so this machine does not keep the MediaManager alive, and get() can return
     * null once it has been collected.
     */
    private WeakReference<MediaManager> mWrMediaManager;
    /**
     * Each state gets this machine as its context, so its processMessage calls back into
     * transitionDecorator here.
     */
    private MediaManagerBaseState stateDeleting = new StateDeleting(this);
    private MediaManagerBaseState stateIncomplete = new StateIncomplete(this);
    private MediaManagerBaseState stateReset = new StateReset(this);
    private MediaManagerBaseState stateSyncing = new StateSyncing(this);
    private MediaManagerBaseState stateUnknown = new StateUnknown(this);
    private MediaManagerBaseState stateUpToDate = new StateUpToDate(this);

    public interface Callback {
        void onStateChange(IState iState);
    }

    /**
     * Non-static inner classes, so they can hand the outer callback list to the base constructor;
     * the six states differ only in identity and transition tables.
     */
    class StateUpToDate extends MediaManagerBaseState {
        public StateUpToDate(MediaManagerSMDecorator context) {
            super(context, MediaManagerStateMachine.this.callback);
        }
    }

    class StateIncomplete extends MediaManagerBaseState {
        public StateIncomplete(MediaManagerSMDecorator context) {
            super(context, MediaManagerStateMachine.this.callback);
        }
    }

    class StateReset extends MediaManagerBaseState {
        public StateReset(MediaManagerSMDecorator context) {
            super(context, MediaManagerStateMachine.this.callback);
        }
    }

    class StateSyncing extends MediaManagerBaseState {
        public StateSyncing(MediaManagerSMDecorator context) {
            super(context, MediaManagerStateMachine.this.callback);
        }
    }

    class StateDeleting extends MediaManagerBaseState {
        public StateDeleting(MediaManagerSMDecorator context) {
            super(context, MediaManagerStateMachine.this.callback);
        }
    }

    class StateUnknown extends MediaManagerBaseState {
        public StateUnknown(MediaManagerSMDecorator context) {
            super(context, MediaManagerStateMachine.this.callback);
        }
    }

    static {
        MSG_START_REFRESH_FILE_LIST = 1;
        MSG_FETCHING_FILES_SUCCESSFULLY = 2;
        MSG_REVERT_TO_RESET = 3;
        MSG_DELETING_FILES = 4;
        MSG_DELETE_FILES_FAILED = 5;
        MSG_UPDATE_TO_UP_TO_DATE = 6;
        MSG_UPDATE_TO_INCOMPLETE = 7;
        MSG_UPDATE_TO_RESET = 8;
        MSG_UPDATE_TO_UNKNOWN = 9;
    }

    /**
     * Example: from the initial reset state, message 1 (MSG_START_REFRESH_FILE_LIST) moves to
     * syncing, then message 2 (MSG_FETCHING_FILES_SUCCESSFULLY) moves to up to date, and each
     * entry fires the callbacks. A message with no entry in the current state's table is passed to
     * the base State handling and causes no transition.
     */
    public MediaManagerStateMachine(String name, MediaManager mediaManager) {
        super(name);
        this.mWrMediaManager = new WeakReference(mediaManager);
        addState(this.stateReset);
        setInitialState(this.stateReset);
        addState(this.stateUpToDate);
        addState(this.stateIncomplete);
        addState(this.stateSyncing);
        addState(this.stateDeleting);
        addState(this.stateUnknown);
        this.stateReset.addStateTransmission(MSG_START_REFRESH_FILE_LIST, this.stateSyncing);
        this.stateIncomplete.addStateTransmission(MSG_START_REFRESH_FILE_LIST, this.stateSyncing);
        this.stateSyncing.addStateTransmission(MSG_FETCHING_FILES_SUCCESSFULLY, this.stateUpToDate);
        this.stateSyncing.addStateTransmission(MSG_UPDATE_TO_INCOMPLETE, this.stateIncomplete);
        this.stateSyncing.addStateTransmission(MSG_REVERT_TO_RESET, this.stateReset);
        this.stateUpToDate.addStateTransmission(MSG_DELETING_FILES, this.stateDeleting);
        this.stateIncomplete.addStateTransmission(MSG_DELETING_FILES, this.stateDeleting);
        this.stateDeleting.addStateTransmission(MSG_UPDATE_TO_INCOMPLETE, this.stateIncomplete);
        this.stateDeleting.addStateTransmission(MSG_UPDATE_TO_UP_TO_DATE, this.stateUpToDate);
        this.stateDeleting.addStateTransmission(MSG_DELETE_FILES_FAILED, this.stateReset);
        this.stateIncomplete.addStateTransmission(MSG_UPDATE_TO_INCOMPLETE, this.stateIncomplete);
        this.stateUpToDate.addStateTransmission(MSG_UPDATE_TO_INCOMPLETE, this.stateIncomplete);
        this.stateIncomplete.addStateTransmission(MSG_UPDATE_TO_RESET, this.stateReset);
        this.stateUpToDate.addStateTransmission(MSG_UPDATE_TO_RESET, this.stateReset);
        // Every state except unknown can move to unknown on message 9. Unknown leaves only on
        // MSG_REVERT_TO_RESET.
        this.stateIncomplete.addStateTransmission(MSG_UPDATE_TO_UNKNOWN, this.stateUnknown);
        this.stateUpToDate.addStateTransmission(MSG_UPDATE_TO_UNKNOWN, this.stateUnknown);
        this.stateReset.addStateTransmission(MSG_UPDATE_TO_UNKNOWN, this.stateUnknown);
        this.stateDeleting.addStateTransmission(MSG_UPDATE_TO_UNKNOWN, this.stateUnknown);
        this.stateSyncing.addStateTransmission(MSG_UPDATE_TO_UNKNOWN, this.stateUnknown);
        this.stateUnknown.addStateTransmission(MSG_REVERT_TO_RESET, this.stateReset);
    }

    /**
     * True only when the current position reports itself available and the weakly held
     * MediaManager is still present.
     */
    private boolean showOperationContinue() {
        if (this.mCurProcessPos.isAvailable() && this.mWrMediaManager.get() != null) {
            return true;
        }
        return false;
    }

    /**
     * Appends to the list the states share, so the callback sees every later state entry. The same
     * callback can be added twice, and removeCallback then removes only one of the copies.
     */
    public void addCallback(Callback callback) {
        this.callback.add(callback);
    }

    public void removeCallback(Callback callback) {
        this.callback.remove(callback);
    }
}
