package b.c.a;

import net.lingala.zip4j.progress.ProgressMonitor;

import common.compress.CompressListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls a running zip4j compression: reports its percent while busy, then its result once, and
 * cancels the timer.
 */
public class c_2 extends TimerTask {
    public final ProgressMonitor monitor;
    public final CompressListener callback;
    public final Timer timer;

    public c_2(ProgressMonitor monitor, CompressListener callback, Timer timer) {
        this.monitor = monitor;
        this.callback = callback;
        this.timer = timer;
    }

    @Override
    public void run() {
        if (monitor.getState() == ProgressMonitor.STATE_BUSY) {
            b_2.a.obtainMessage(101, monitor.getPercentDone(), 0, callback).sendToTarget();
            return;
        }
        boolean success = monitor.getResult() == ProgressMonitor.RESULT_SUCCESS;
        b_2.a.obtainMessage(102, success ? 1 : 0, 0, callback).sendToTarget();
        timer.cancel();
    }
}
