/*
 * Wraps a java.util.Timer that runs one TimerTask repeatedly: start schedules it after a fixed
 * 10-second delay and then every period milliseconds, and stop cancels both the timer and the
 * task.
 */
package com.valroto.tools.utils;

import java.util.Timer;
import java.util.TimerTask;

public class RepeatTimer {
    private Timer timer;
    private long period;
    private TimerTask task;
    public static boolean running;

    public RepeatTimer(long period, TimerTask task) {
        this.task = task;
        this.period = period;
        if (timer == null) {
            timer = new Timer();
        }
    }

    /**
     * A TimerTask can be scheduled only once, and a cancelled Timer cannot schedule again, so
     * start works once per instance.
     */
    public void start() {
        timer.schedule(task, 10000, period);
    }

    public void stop() {
        if (timer != null) {
            // 停止计时器
            timer.cancel();
            if (task != null) {
                task.cancel();
            }
        }
    }


}
