/*
 * Marks a ShellCommand as no longer running once both reader threads have finished and its process
 * has exited. running is cleared in finally, so an interrupted join or wait still clears it.
 */
package app.shell;

import android.util.Log;

public class ProcessWaiter implements Runnable {

    public final ShellCommand shell;
    public final Thread outThread, errThread;

    public ProcessWaiter(ShellCommand shell, Thread outThread, Thread errThread) {
        this.shell = shell;
        this.outThread = outThread;
        this.errThread = errThread;
    }

    @Override
    public void run() {
        try {
            // 先等输出流和错误流读完，再等待进程结束
            outThread.join();
            errThread.join();
            shell.process.waitFor();
        } catch (Exception e) {
        } finally {
            shell.running = false;
            Log.i("auto", "run command process end");
        }
    }
}
