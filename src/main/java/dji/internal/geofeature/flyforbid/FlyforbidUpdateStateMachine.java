/*
 * Runs a no-fly-zone data update as a state machine driven by messages. A position moves it from
 * ready into requesting parameters, then into downloading, and AirMap-sourced data takes an extra
 * AirMap update step before it reaches complete. Each working state starts its operation in
 * enter() on the weakly held manager, and the manager's callbacks post the success or fail message
 * that chooses the next state. Each state has its own table from message code to next state,
 * filled in the constructor. Fail states retry their step on a new position, and fail and complete
 * states return to ready on MSG_RECOVER.
 */
package dji.internal.geofeature.flyforbid;

import android.os.Message;

import dji.gs.models.DjiLatLng;
import dji.internal.geofeature.flyforbid.interfaces.FlyforbidDataDownloadCallback;
import dji.internal.geofeature.flyforbid.interfaces.FlyforbidDataUpdateBaseCallback;
import dji.log.DJILogHelper;
import dji.midware.data.forbid.DJIFlyForbidController;
import dji.tools.sm.State;
import dji.tools.sm.StateMachine;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class FlyforbidUpdateStateMachine extends StateMachine {

    /**
     * Held weakly so the machine does not keep the manager alive; once the manager is collected,
     * showOperationContinue() is false and every working state posts its fail message instead of
     * calling it.
     */
    private WeakReference<FlyforbidDataUpdateManager> mWrUpdateManager;

    private FlyforbidUpdateBaseState mStateReady = new StateReady();
    private FlyforbidUpdateBaseState mStateRequestParam = new StateRequestParam();
    private FlyforbidUpdateBaseState mStateDownload = new StateDownload();
    private FlyforbidUpdateBaseState mStateAirmapUpdate = new StateAirmapUpdate();
    private FlyforbidUpdateBaseState mStateRequestParamFail = new StateRequestParamFail();
    private FlyforbidUpdateBaseState mStateDownloadFail = new StateDownloadFail();
    private FlyforbidUpdateBaseState mStateAirmapUpdateFail = new StateAirmapUpdateFail();
    private FlyforbidUpdateBaseState mStateComplete = new StateComplete();

    /**
     * The position the current update works on. Ready and the fail states replace it on
     * MSG_RECVED_POS, and each working state's enter() reads it.
     */
    private DjiLatLng mCurProcessPos = new DjiLatLng(0,0);

    public static final int MSG_RECVED_POS = 0;
    public static final int MSG_REQUEST_PARAM_COMPLETED = 1;
    public static final int MSG_UPDATE_AIRMAP_START = 2;
    public static final int MSG_REQUEST_PARAM_FAIL = 3;
    public static final int MSG_DOWNLOAD_NFZ_COMPLETED = 4;
    public static final int MSG_DOWNLOAD_FAIL = 5;
    public static final int MSG_DOWNLOAD_AIRMAP_COMPLETED = 6;
    public static final int MSG_UPDATE_AIRMAP_COMPLETED = 7;
    public static final int MSG_UPDATE_AIRMAP_FAIL = 8;
    public static final int MSG_RECOVER = 9;

    /**
     * Registers all eight states with ready as the initial one, then wires the transitions. For
     * example, a position in ready leads to request-param, whose completion leads to download. A
     * DJI result there goes straight to complete, while an AirMap result goes through the AirMap
     * update first.
     */
    public FlyforbidUpdateStateMachine(String name,FlyforbidDataUpdateManager updateManager) {
        super(name);

        mWrUpdateManager = new WeakReference<FlyforbidDataUpdateManager>(updateManager);

        addState(mStateReady);
        setInitialState(mStateReady);

        addState(mStateRequestParam);
        addState(mStateDownload);
        addState(mStateAirmapUpdate);
        addState(mStateRequestParamFail);
        addState(mStateDownloadFail);
        addState(mStateAirmapUpdateFail);
        addState(mStateComplete);

        mStateReady.addStateTransmission(MSG_RECVED_POS,mStateRequestParam);

        mStateRequestParam.addStateTransmission(MSG_REQUEST_PARAM_FAIL,mStateRequestParamFail);
        mStateRequestParam.addStateTransmission(MSG_REQUEST_PARAM_COMPLETED,mStateDownload);
        // A fail state re-enters the step that failed rather than ready, so a new position retries
        // only that step.
        mStateRequestParamFail.addStateTransmission(MSG_RECVED_POS,mStateRequestParam);

        mStateDownload.addStateTransmission(MSG_DOWNLOAD_NFZ_COMPLETED,mStateComplete);
        mStateDownload.addStateTransmission(MSG_DOWNLOAD_AIRMAP_COMPLETED,mStateAirmapUpdate);
        mStateDownload.addStateTransmission(MSG_DOWNLOAD_FAIL,mStateDownloadFail);
        mStateDownloadFail.addStateTransmission(MSG_RECVED_POS,mStateDownload);

        mStateAirmapUpdate.addStateTransmission(MSG_UPDATE_AIRMAP_COMPLETED,mStateComplete);
        mStateAirmapUpdate.addStateTransmission(MSG_UPDATE_AIRMAP_FAIL,mStateAirmapUpdateFail);
        mStateAirmapUpdateFail.addStateTransmission(MSG_RECVED_POS,mStateAirmapUpdate);

        // Complete ignores positions and leaves only on MSG_RECOVER, after which the next position
        // starts the whole sequence again.
        mStateComplete.addStateTransmission(MSG_RECOVER,mStateReady);
    }

    /**
     * Logs entry and exit, and moves to the next state through a per-instance table keyed by
     * Message.what.
     */
    class FlyforbidUpdateBaseState extends State {

        private final String TAG = "FlyforbidUpdateBaseState";

        /**
         * A second addStateTransmission for the same code replaces the earlier target.
         */
        private Map<Integer,State> mStateTransmMap = new HashMap<Integer, State>();

        public void addStateTransmission(int msgType, State state) {
            mStateTransmMap.put(msgType,state);
        }

        @Override
        public void enter() {
            super.enter();
            DJILogHelper.getInstance().LOGI(TAG,"enter " + getClass().getSimpleName());
        }

        @Override
        public void exit() {
            super.exit();
            DJILogHelper.getInstance().LOGI(TAG,"exit " + getClass().getSimpleName());
        }

        @Override
        public boolean processMessage(Message msg) {
            boolean handleSuccess = true;
            // A mapped code requests the transition and reports the message as handled; any other
            // code is passed to the base State.processMessage, and its result is returned.
            State state = mStateTransmMap.get(msg.what);
            if (state != null) {
                transitionTo(state);
            } else {
                handleSuccess = super.processMessage(msg);
            }
            return handleSuccess;
        }
    }

    /**
     * Stores the position before the base table requests the transition, so request-param's
     * enter() reads the new value.
     */
    class StateReady extends FlyforbidUpdateBaseState {

        @Override
        public boolean processMessage(Message msg) {
            if (msg.what == MSG_RECVED_POS) {
                mCurProcessPos = convertMsgObjToLatLng(msg.obj);
            }
            return super.processMessage(msg);
        }
    }

    class StateRequestParam extends FlyforbidUpdateBaseState {

        @Override
        public void enter() {
            super.enter();
            // With no usable position or no manager, nothing is requested and the fail message is
            // sent, so a later position or recover can move the machine on.
            if (!showOperationContinue()) {
                sendMessage(FlyforbidUpdateStateMachine.MSG_REQUEST_PARAM_FAIL);
                return;
            }
            // The callbacks only post messages, and this state's table turns them into a move to
            // download or to the fail state.
            mWrUpdateManager.get().requestNfzParams(mCurProcessPos.latitude, mCurProcessPos.longitude,
                        new FlyforbidDataUpdateBaseCallback() {
                @Override
                public void onSuccess() {
                    sendMessage(FlyforbidUpdateStateMachine.MSG_REQUEST_PARAM_COMPLETED);
                }

                @Override
                public void onFailed() {
                    sendMessage(FlyforbidUpdateStateMachine.MSG_REQUEST_PARAM_FAIL);
                }
            });
        }
    }

    /**
     * Stores a new position before StateFail handles the message, so MSG_RECVED_POS re-enters
     * request-param with that position, while MSG_RECOVER goes to ready.
     */
    class StateRequestParamFail extends StateFail {

        @Override
        public boolean processMessage(Message msg) {
            if (msg.what == MSG_RECVED_POS) {
                mCurProcessPos = convertMsgObjToLatLng(msg.obj);
            }
            return super.processMessage(msg);
        }
    }

    class StateDownload extends FlyforbidUpdateBaseState {
        @Override
        public void enter() {
            super.enter();
            if (!showOperationContinue()) {
                sendMessage(FlyforbidUpdateStateMachine.MSG_DOWNLOAD_FAIL);
                return;
            }

            mWrUpdateManager.get().downloadDataFromServer(mCurProcessPos.latitude, mCurProcessPos.longitude,
                        new FlyforbidDataDownloadCallback() {
                @Override
                public void onSuccess(DJIFlyForbidController.FlyforbidDataSourceType sourceType) {
                    // The data source decides the path: AirMap data needs the extra update step,
                    // and DJI data is done. Any other source type posts nothing, and the machine
                    // stays in this state.
                    if (sourceType == DJIFlyForbidController.FlyforbidDataSourceType.AIRMAP) {
                        sendMessage(FlyforbidUpdateStateMachine.MSG_DOWNLOAD_AIRMAP_COMPLETED);
                    } else if (sourceType == DJIFlyForbidController.FlyforbidDataSourceType.DJI) {
                        sendMessage(FlyforbidUpdateStateMachine.MSG_DOWNLOAD_NFZ_COMPLETED);
                    }

                }

                @Override
                public void onFailed() {
                    sendMessage(FlyforbidUpdateStateMachine.MSG_DOWNLOAD_FAIL);
                }
            });
        }
    }

    class StateDownloadFail extends StateFail {

        @Override
        public boolean processMessage(Message msg) {
            if (msg.what == MSG_RECVED_POS) {
                mCurProcessPos = convertMsgObjToLatLng(msg.obj);
            }
            return super.processMessage(msg);
        }
    }

    class StateAirmapUpdate extends FlyforbidUpdateBaseState {

        @Override
        public void enter() {
            super.enter();

            if (!showOperationContinue()) {
                sendMessage(FlyforbidUpdateStateMachine.MSG_UPDATE_AIRMAP_FAIL);
                return;
            }

            mWrUpdateManager.get().updateAirmapData(mCurProcessPos.latitude,
                    mCurProcessPos.longitude, new FlyforbidDataDownloadCallback() {
                @Override
                public void onSuccess(DJIFlyForbidController.FlyforbidDataSourceType sourceType) {
                    // Success completes whatever source type is reported.
                    sendMessage(FlyforbidUpdateStateMachine.MSG_UPDATE_AIRMAP_COMPLETED);
                }

                @Override
                public void onFailed() {
                    sendMessage(FlyforbidUpdateStateMachine.MSG_UPDATE_AIRMAP_FAIL);
                }
            });
        }
    }

    class StateAirmapUpdateFail extends StateFail {
        @Override
        public boolean processMessage(Message msg) {
            if (msg.what == MSG_RECVED_POS) {
                mCurProcessPos = convertMsgObjToLatLng(msg.obj);
            }
            return super.processMessage(msg);
        }
    }

    /**
     * Adds nothing to the base; its only mapped code is MSG_RECOVER.
     */
    class StateComplete extends FlyforbidUpdateBaseState {
    }

    /**
     * Shared by the three fail states. MSG_RECOVER is checked before the state's own table and
     * always returns to ready; other codes use the table.
     */
    class StateFail extends FlyforbidUpdateBaseState {

        @Override
        public boolean processMessage(Message msg) {
            boolean handleSuccess = true;
            if (msg.what == MSG_RECOVER) {
                transitionTo(mStateReady);
            } else {
                handleSuccess = super.processMessage(msg);
            }
            return handleSuccess;
        }
    }

    /**
     * Accepts only a DjiLatLng. Any other object, null included, throws a RuntimeException out of
     * the processMessage that called it.
     */
    private DjiLatLng convertMsgObjToLatLng(Object object) {
        if (object instanceof DjiLatLng) {
            return (DjiLatLng) object;
        } else {
            throw new RuntimeException("Invalid position parameter, object can not convert to DjiLatLng");
        }
    }

    /**
     * True only when the position is available and the manager is still referenced; the working
     * states check this before calling the manager.
     */
    private boolean showOperationContinue() {
        return mCurProcessPos.isAvailable() && mWrUpdateManager.get() != null;
    }

}
