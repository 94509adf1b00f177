/*
 * Waits timeoutMs, then kills the shell's process if it has not exited. exitValue throws
 * IllegalThreadStateException while the process runs, which selects destroy; an interrupted sleep
 * is ignored and checks early.
 */
package app.shell;

import android.util.Log;

public class ProcessKiller implements Runnable {

    public final ShellCommand process;
    public final int timeoutMs;

    public ProcessKiller(ShellCommand process, int timeoutMs) {
        this.process = process;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(timeoutMs);
        } catch (Exception e) {
        }
        try {
            Log.i("auto", "exitValue Stream over" + process.process.exitValue());
        } catch (IllegalThreadStateException e) {
            // timeout, kill
            Log.i("auto", "take maxTime,forced to destroy process");
            process.process.destroy();
        }
    }
}
