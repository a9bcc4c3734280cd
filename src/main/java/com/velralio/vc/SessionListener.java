package com.velralio.vc;

/**
 * Interface of listeners for notifications of state changes and errors of {@link Session}.
 */
public interface SessionListener {

    /**
     * This method will be called when authentication succeeded.
     */
    void onAuthSuccess();

    /**
     * This method will be called when login was completed successfully.
     */
    void onLogin();

    /**
     * This method will be called when logout was completed successfully.
     * @param reason the logout reason
     */
    void onLogout(String reason);

    /**
     * This method will be called when {@link Session} got errors and exceptions.
     * It is recommended to take care that {@link SessionException} should be caught in this method.
     * Calling methods of {@link Session} in this method can cause infinite loop.
     *
     * @param e Exception occurred in {@link Session}.
     */
    void onError(SessionException e);
}
