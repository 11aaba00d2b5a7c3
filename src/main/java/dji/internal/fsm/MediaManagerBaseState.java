/*
 * Provides one node of the media manager state machine, driven by a table that maps message codes
 * to target states. processMessage looks up msg.what in that table and, on a hit, asks the owning
 * MediaManagerSMDecorator to transition. On entry, each state tells every callback in the list it
 * shares with its machine.
 */
package dji.internal.fsm;

import android.os.Message;

import dji.tools.sm.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MediaManagerBaseState extends State {
    private final String TAG = "MediaManagerBaseState";
    private ArrayList<MediaManagerStateMachine.Callback> callback;
    /**
     * One target per message code; registering the same code again replaces the earlier target.
     */
    private Map<Integer, State> mStateTransmMap = new HashMap();
    private MediaManagerSMDecorator mStateMachine;

    public MediaManagerBaseState(MediaManagerSMDecorator context, ArrayList<MediaManagerStateMachine.Callback> callback) {
        this.mStateMachine = context;
        this.callback = callback;
    }

    public void addStateTransmission(int msgWhat, State targetState) {
        this.mStateTransmMap.put(Integer.valueOf(msgWhat), targetState);
    }

    public void enter() {
        super.enter();
        // The list is shared by reference with the owning machine, so callbacks added after the
        // state was built are still notified here.
        if (this.callback != null) {
            Iterator<MediaManagerStateMachine.Callback> it = this.callback.iterator();
            while (it.hasNext()) {
                it.next().onStateChange(this);
            }
        }
    }

    public void exit() {
        super.exit();
    }

    /**
     * Returns true when the message causes a transition. With no machine, or no entry for
     * msg.what, the message goes to the base State handling instead.
     */
    public boolean processMessage(Message msg) {
        if (this.mStateMachine == null) {
            return super.processMessage(msg);
        }
        State targetState = this.mStateTransmMap.get(Integer.valueOf(msg.what));
        if (targetState != null) {
            this.mStateMachine.transitionDecorator(targetState);
            return true;
        }
        return super.processMessage(msg);
    }
}
