package com.velralio.util;

/**
 * Timer type interface.
 * Timeout value should be define in each action respectively.
 * Timeout value is used instead of timer value that obtained in connection selecting response.
 */
public interface TimerType {
    /**
     * Timer value (in ms) of the type.
     * @return timer value
     */
    public long getTimeout();
}
