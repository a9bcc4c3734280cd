/*
 * Static helpers that start one-shot delayed tasks and cancel them. Each startTimer call returns
 * its own Timer, which the caller keeps and later hands to stopTimer.
 */
package jp.co.velralio.ucs.UcsClient.timer;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本クラスはアプリケーション上で使用されるTimerを一元管理します。
 * 
 */
public class TimerManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(TimerManager.class);

    private TimerManager() {
    }

    /**
     * 指定時間後にTimerを動作させます。
     * 
     * @param delaySec 時間(Second)
     * @param task
     * @return timer
     */
    public static Timer startTimer(long delaySec, TimerTask task) {
        LOGGER.info("start timer.");
        // true makes the timer thread a daemon, so a pending task does not keep the JVM running.
        Timer timer = new Timer(true);
        // For example, a delaySec of 5 becomes 5000 ms. toMillis saturates at Long.MAX_VALUE
        // instead of overflowing.
        long delayMilliSec = TimeUnit.SECONDS.toMillis(delaySec);
        // The task runs once. A negative delay makes schedule throw IllegalArgumentException.
        timer.schedule(task, delayMilliSec);
        return timer;
    }

    /**
     * 引数のTimerを停止します。
     * 
     * @param timer
     */
    public static void stopTimer(Timer timer) {
        if (timer == null) {
            return;
        }
        LOGGER.info("stop timer.");
        // cancel drops pending tasks, but a task already running is allowed to finish.
        timer.cancel();
    }
}
