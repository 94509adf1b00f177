/*
 * A TimerTask that reads a zip4j ProgressMonitor on each tick and sends the reading through
 * CompressProgressHandler, so the listener hears it on the main thread.
 */
package common.compress;

import net.lingala.zip4j.progress.ProgressMonitor;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls a running zip4j compression: reports its percent while busy, then its result once, and
 * cancels the timer.
 */
public class CompressProgressTask extends TimerTask {
    public final ProgressMonitor monitor;
    public final CompressListener callback;
    public final Timer timer;

    public CompressProgressTask(ProgressMonitor monitor, CompressListener callback, Timer timer) {
        this.monitor = monitor;
        this.callback = callback;
        this.timer = timer;
    }

    @Override
    public void run() {
        // While the monitor is busy, each tick posts code 101 with getPercentDone in arg1 and
        // returns to wait for the next tick.
        if (monitor.getState() == ProgressMonitor.STATE_BUSY) {
            CompressProgressHandler.handler.obtainMessage(101, monitor.getPercentDone(), 0, callback).sendToTarget();
            return;
        }
        boolean success = monitor.getResult() == ProgressMonitor.RESULT_SUCCESS;
        CompressProgressHandler.handler.obtainMessage(102, success ? 1 : 0, 0, callback).sendToTarget();
        // Cancelling the timer stops the ticks, so the 102 result is posted only once.
        timer.cancel();
    }
}
