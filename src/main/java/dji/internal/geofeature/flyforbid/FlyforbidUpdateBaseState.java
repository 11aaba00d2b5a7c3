/*
 * A state whose transitions come from a table: each message code maps to a target state, and a
 * matching message switches states through the decorator instead of being handled here.
 */
package dji.internal.geofeature.flyforbid;

import android.os.Message;

import dji.tools.sm.State;

import java.util.HashMap;
import java.util.Map;

class FlyforbidUpdateBaseState extends State {
    private final String TAG = "FlyforbidUpdateBaseState";
    private Map<Integer, State> mStateTransmMap = new HashMap();
    private StateMachineDecorator mStateMachine;

    public FlyforbidUpdateBaseState(StateMachineDecorator stateMachine) {
        this.mStateMachine = stateMachine;
    }

    public void addStateTransmission(int i, State state) {
        this.mStateTransmMap.put(Integer.valueOf(i), state);
    }

    /**
     * Returns true once a mapped transition is requested. Unmapped codes, or a null decorator,
     * fall back to State's default handling.
     */
    public boolean processMessage(Message message) {
        if (this.mStateMachine == null) {
            return super.processMessage(message);
        }
        State state = (State) this.mStateTransmMap.get(Integer.valueOf(message.what));
        if (state != null) {
            this.mStateMachine.transitionDecorator(state);
            return true;
        }
        return super.processMessage(message);
    }
}
