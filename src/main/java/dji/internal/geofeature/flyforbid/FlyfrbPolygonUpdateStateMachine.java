/*
 * Runs one update pass of fly-forbid polygon data as a chain of states. A position message moves
 * Ready to a judge step, which either fetches server data for that position or goes straight to a
 * UUID comparison with the remote side; that comparison may lead to an upload before the flow
 * completes or fails. Each state's enter() starts one step through the weakly held manager, and
 * the step's callback posts the next message code. All states share mCurProcessPos, and the
 * terminal and waiting states return to Ready on MSG_RECOVER.
 */
package dji.internal.geofeature.flyforbid;

import android.os.Message;

import dji.gs.models.DjiLatLng;
import dji.internal.geofeature.flyforbid.interfaces.FlyforbidDataUpdateBaseCallback;
import dji.internal.geofeature.flyforbid.interfaces.PolygonUpdateCmpUuidCallback;
import dji.midware.data.forbid.util.FlyforbidUtils;
import dji.midware.data.manager.P3.ServiceManager;

import java.lang.ref.WeakReference;

public class FlyfrbPolygonUpdateStateMachine extends StateMachineDecorator {
    /**
     * Message codes that drive the transitions; the static block gives them the distinct values 1
     * through 11, so each msg.what names a single event.
     */
    public static int MSG_RECVED_POS = 0;
    public static int MSG_NEED_FETCH = 0;
    public static int MSG_NOT_NEED_FETCH = 0;
    public static int MSG_SERVER_FETCH_COMPLETED = 0;
    public static int MSG_FETCHED_WITHOUT_REMOTE = 0;
    public static int MSG_SERVER_FETCH_FAIL = 0;
    public static int MSG_REMOTE_NEED_TO_UPDATE = 0;
    public static int MSG_UPLOAD_COMPLETED = 0;
    public static int MSG_STEP_FAIL = 0;
    public static int MSG_STEP_COMPLETE = 0;
    public static int MSG_RECOVER = 0;

    static {
        MSG_RECVED_POS = 1;
        MSG_NEED_FETCH = 2;
        MSG_NOT_NEED_FETCH = 3;
        MSG_SERVER_FETCH_COMPLETED = 4;
        MSG_FETCHED_WITHOUT_REMOTE = 5;
        MSG_SERVER_FETCH_FAIL = 6;
        MSG_REMOTE_NEED_TO_UPDATE = 7;
        MSG_UPLOAD_COMPLETED = 8;
        MSG_STEP_FAIL = 9;
        MSG_STEP_COMPLETE = 10;
        MSG_RECOVER = 11;
    }

    /**
     * One instance per state; each is registered with addState in the constructor and wired to its
     * successors by message code.
     */
    private FlyforbidUpdateBaseState mStateReady = new StateReady(this);
    private FlyforbidUpdateBaseState mStateJudgeFetchServer = new StateJudgeFetchServer(this);
    private FlyforbidUpdateBaseState mStateServerFetch = new StateServerFetch(this);
    private FlyforbidUpdateBaseState mStateFetchCmpltWait = new StateFetchCmpltWait(this);
    private FlyforbidUpdateBaseState mStateServerFetchFail = new StateServerFetchFail(this);

    private FlyforbidUpdateBaseState mStateRemoteUuidGet = new StateRemoteUuidGet(this);
    private FlyforbidUpdateBaseState mStateRemoteUpload = new StateRemoteUpload(this);

    private FlyforbidUpdateBaseState mStateFlowFail = new StateFlowFail(this);
    private FlyforbidUpdateBaseState mStateFlowEnd = new StateFlowComplete(this);

    /**
     * Held weakly so the machine does not keep the manager alive; once it is collected,
     * showOperationContinue() is false and each enter() override starts no step.
     */
    private WeakReference<FlyfrbPolygonDataUpdateManager> mWrUpdateManager;

    /**
     * Position for the current pass, overwritten on MSG_RECVED_POS in StateReady and
     * StateServerFetchFail and read by the judge, fetch and completion states.
     */
    private DjiLatLng mCurProcessPos = new DjiLatLng(0, 0);

    public FlyfrbPolygonUpdateStateMachine(String name, FlyfrbPolygonDataUpdateManager manager) {
        super(name);
        mWrUpdateManager = new WeakReference<>(manager);

        addState(mStateReady);
        setInitialState(mStateReady);
        addState(mStateJudgeFetchServer);
        addState(mStateServerFetch);
        addState(mStateFetchCmpltWait);
        addState(mStateServerFetchFail);
        addState(mStateRemoteUuidGet);
        addState(mStateRemoteUpload);
        addState(mStateFlowEnd);
        addState(mStateFlowFail);

        // Ready stage
        mStateReady.addStateTransmission(MSG_RECVED_POS, mStateJudgeFetchServer);

        // Judge if need to fetch from server stage.
        mStateJudgeFetchServer.addStateTransmission(MSG_NEED_FETCH, mStateServerFetch);
        mStateJudgeFetchServer.addStateTransmission(MSG_NOT_NEED_FETCH, mStateRemoteUuidGet);

        // Fetch from server stage.
        mStateServerFetch.addStateTransmission(MSG_SERVER_FETCH_COMPLETED, mStateRemoteUuidGet);
        // A failed fetch waits in StateServerFetchFail; a new position there retries the fetch,
        // and MSG_RECOVER abandons it.
        mStateServerFetch.addStateTransmission(MSG_SERVER_FETCH_FAIL, mStateServerFetchFail);
        // A successful fetch while the remote is not connected parks in StateFetchCmpltWait, which
        // leaves only on MSG_RECOVER, so no last-check position is recorded for that pass.
        mStateServerFetch.addStateTransmission(MSG_FETCHED_WITHOUT_REMOTE, mStateFetchCmpltWait);

        // Fetch fail stage.
        mStateServerFetchFail.addStateTransmission(MSG_RECVED_POS, mStateServerFetch);
        mStateServerFetchFail.addStateTransmission(MSG_RECOVER, mStateReady);

        // Fetch completed wait stage.
        mStateFetchCmpltWait.addStateTransmission(MSG_RECOVER, mStateReady);

        // Get UUID stage.
        mStateRemoteUuidGet.addStateTransmission(MSG_REMOTE_NEED_TO_UPDATE, mStateRemoteUpload);
        mStateRemoteUuidGet.addStateTransmission(MSG_STEP_FAIL, mStateFlowFail);
        mStateRemoteUuidGet.addStateTransmission(MSG_STEP_COMPLETE, mStateFlowEnd);

        // Upload stage.
        mStateRemoteUpload.addStateTransmission(MSG_UPLOAD_COMPLETED, mStateFlowEnd);
        mStateRemoteUpload.addStateTransmission(MSG_STEP_FAIL, mStateFlowFail);

        // Flow fail state.
        mStateFlowFail.addStateTransmission(MSG_RECOVER, mStateReady);

    }

    /**
     * True only when the stored position reports itself available and the manager is still
     * reachable; when false, the enter() methods post no message and the flow stays in the entered
     * state until another message arrives.
     */
    private boolean showOperationContinue() {
        return mCurProcessPos.isAvailable() && mWrUpdateManager.get() != null;
    }

    class StateFlowComplete extends FlyforbidUpdateBaseState {

        public StateFlowComplete(StateMachineDecorator m) {
            super(m);
        }

        @Override
        public void enter() {
            super.enter();
            // Records the processed position with the manager as the point of the last completed
            // check; only this state calls setLastCheckFlag.
            if (showOperationContinue()) {
                mWrUpdateManager.get().setLastCheckFlag(mCurProcessPos.latitude,
                        mCurProcessPos.longitude);
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            boolean consumed = false;

            // MSG_RECOVER switches to Ready directly; any other message falls back to the base
            // state's handling.
            if (msg.what == MSG_RECOVER) {
                transitionTo(mStateReady);
                consumed = true;
            } else {
                consumed = super.processMessage(msg);
            }
            return consumed;
        }
    }

    class StateFlowFail extends FlyforbidUpdateBaseState {

        public StateFlowFail(StateMachineDecorator m) {
            super(m);
        }

        @Override
        public boolean processMessage(Message msg) {
            boolean consumed = false;

            if (msg.what == MSG_RECOVER) {
                transitionTo(mStateReady);
                consumed = true;
            } else {
                consumed = super.processMessage(msg);
            }
            return consumed;
        }
    }

    class StateRemoteUpload extends FlyforbidUpdateBaseState {

        public StateRemoteUpload(StateMachineDecorator m) {
            super(m);
        }

        @Override
        public void enter() {
            super.enter();
            if (showOperationContinue()) {
                // The upload result picks the next state: success ends the flow, failure goes to
                // StateFlowFail.
                mWrUpdateManager.get().uploadRemoteData(new FlyforbidDataUpdateBaseCallback() {

                    @Override
                    public void onSuccess() {
                        sendMessage(MSG_UPLOAD_COMPLETED);
                    }

                    @Override
                    public void onFailed() {
                        sendMessage(MSG_STEP_FAIL);
                    }
                });
            }
        }
    }

    class StateRemoteUuidGet extends FlyforbidUpdateBaseState {

        public StateRemoteUuidGet(StateMachineDecorator m) {
            super(m);
        }

        @Override
        public void enter() {
            super.enter();
            if (showOperationContinue()) {
                // Without a working remote link the comparison cannot run, so the flow fails at
                // once.
                if (!ServiceManager.getInstance().isRemoteOK()) {
                    sendMessage(MSG_STEP_FAIL);
                } else {
                    // onSuccess means the remote needs new data and leads to the upload;
                    // notNeedToUpdate and notSupport both finish the flow without one.
                    mWrUpdateManager.get().compareUuid(new PolygonUpdateCmpUuidCallback() {

                        @Override
                        public void onSuccess() {
                            sendMessage(MSG_REMOTE_NEED_TO_UPDATE);
                        }

                        @Override
                        public void onFailed() {
                            sendMessage(MSG_STEP_FAIL);
                        }

                        @Override
                        public void notNeedToUpdate() {
                            sendMessage(MSG_STEP_COMPLETE);
                        }

                        @Override
                        public void notSupport() {
                            sendMessage(MSG_STEP_COMPLETE);
                        }
                    });
                }
            }
        }
    }

    class StateServerFetchFail extends FlyforbidUpdateBaseState {

        public StateServerFetchFail(StateMachineDecorator m) {
            super(m);
        }

        @Override
        public boolean processMessage(Message msg) {

            // The new position is stored before the base handling, whose transition for this code
            // leads back to StateServerFetch, so the retry uses the newest position.
            if (msg.what == MSG_RECVED_POS) {
                mCurProcessPos = FlyforbidUtils.convertMsgObjToLatLng(msg.obj);
            }
            return super.processMessage(msg);
        }
    }

    /**
     * Has no behaviour of its own; it holds the flow after a fetch without a remote link until
     * MSG_RECOVER sends it back to Ready.
     */
    class StateFetchCmpltWait extends FlyforbidUpdateBaseState {

        public StateFetchCmpltWait(StateMachineDecorator m) {
            super(m);
        }
    }

    class StateServerFetch extends FlyforbidUpdateBaseState {

        public StateServerFetch(StateMachineDecorator m) {
            super(m);
        }

        @Override
        public void enter() {
            super.enter();
            if (showOperationContinue()) {
                // Fetches polygon data for the stored position; on success, the remote link state
                // decides whether the remote step follows now or the flow waits.
                mWrUpdateManager.get().fetchPolygonTfrs(mCurProcessPos.latitude,
                        mCurProcessPos.longitude, new FlyforbidDataUpdateBaseCallback() {

                            @Override
                            public void onSuccess() {
                                if (ServiceManager.getInstance().isRemoteOK()) {
                                    sendMessage(MSG_SERVER_FETCH_COMPLETED);
                                } else {
                                    sendMessage(MSG_FETCHED_WITHOUT_REMOTE);
                                }
                            }

                            @Override
                            public void onFailed() {
                                sendMessage(MSG_SERVER_FETCH_FAIL);
                            }
                        });
            }
        }
    }

    class StateJudgeFetchServer extends FlyforbidUpdateBaseState {

        public StateJudgeFetchServer(StateMachineDecorator m) {
            super(m);
        }

        @Override
        public void enter() {
            super.enter();
            if (showOperationContinue()) {
                // The manager decides from the stored position whether dynamic data must be
                // fetched again; the answer becomes NEED_FETCH or NOT_NEED_FETCH.
                if (mWrUpdateManager.get()
                        .needUpdateDynamicData(mCurProcessPos.latitude,
                                mCurProcessPos.longitude)) {
                    sendMessage(MSG_NEED_FETCH);
                } else {
                    sendMessage(MSG_NOT_NEED_FETCH);
                }
            }
        }
    }

    class StateReady extends FlyforbidUpdateBaseState {
        public StateReady(StateMachineDecorator m) {
            super(m);
        }

        @Override
        public boolean processMessage(Message msg) {
            // The position from msg.obj is stored before the base handling so that
            // StateJudgeFetchServer, entered next, judges that position.
            if (msg.what == MSG_RECVED_POS) {
                mCurProcessPos = FlyforbidUtils.convertMsgObjToLatLng(msg.obj);
            }
            return super.processMessage(msg);
        }
    }
}
