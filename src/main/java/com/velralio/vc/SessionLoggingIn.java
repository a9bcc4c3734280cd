package com.velralio.vc;

/**
 * Class to define actions of session in this state when during log in.
 */
public abstract class SessionLoggingIn extends SessionState {

    /**
     * All login sub-states report the same LoggingIn user state.
     */
    @Override
    public State getUserState(SessionContext context) {
        return State.LoggingIn;
    }

    /**
     * Any login sub-state can be closed and goes straight to SessionClose.
     */
    @Override
    public void close(SessionContext context) {
        context.setState(SessionClose.getInstance());
    }
}
