/*
 * Makes StateMachine's quitNow and transitionTo callable from outside the subclass, which is how
 * MediaManagerBaseState triggers its transitions.
 */
package dji.internal.fsm;

import dji.tools.sm.IState;
import dji.tools.sm.StateMachine;

public class MediaManagerSMDecorator extends StateMachine {
    protected MediaManagerSMDecorator(String name) {
        super(name);
    }

    public void quiteNowDecorator() {
        quitNow();
    }

    public void transitionDecorator(IState state) {
        transitionTo(state);
    }
}
