package app.matrix.core.shell;

import android.util.Log;

import java.util.concurrent.locks.Lock;

import app.shell.ShellCommand;

/**
 * Copies stdout into shell.output line by line, adding back the newline readLine strips. Closes
 * stdout when the stream ends or fails.
 */
public class OutputReader implements Runnable {
    public final ShellCommand shell;

    public OutputReader(ShellCommand shell) {
        this.shell = shell;
    }

    @Override
    public void run() {
        String temp;
        Lock lock = shell.lock.writeLock();

        try {
            while ((temp = shell.stdout.readLine()) != null) {
                temp += "\n";
                lock.lock();
                shell.output.append(temp);
                lock.unlock();
            }
        } catch (Exception e) {
            Log.i("auto", "read InputStream exception:" + e.toString());
        } finally {
            try {
                shell.stdout.close();
                Log.i("auto", "read InputStream over");
            } catch (Exception e) {
                Log.i("auto", "read InputStream exception:" + e.toString());
            }
        }
    }
}
