package app.shell;

import android.util.Log;

import java.util.concurrent.locks.Lock;

/**
 * Copies stderr into shell.output line by line, adding back the newline readLine strips. Closes
 * stderr when the stream ends or fails.
 */
public class ErrorStreamReader implements Runnable {
    public final ShellCommand shell;

    public ErrorStreamReader(ShellCommand shell) {
        this.shell = shell;
    }

    @Override
    public void run() {
        String temp;
        Lock lock = shell.lock.writeLock();

        try {
            while ((temp = shell.stderr.readLine()) != null) {
                temp += "\n";
                // The write lock keeps each appended line whole for holders of the read lock.
                lock.lock();
                shell.output.append(temp);
                lock.unlock();
            }
        } catch (Exception e) {
            Log.i("auto", "read ErrorStream exception:" + e.toString());
        } finally {
            try {
                shell.stderr.close();
                Log.i("auto", "read ErrorStream over");
            } catch (Exception e) {
                Log.i("auto", "read ErrorStream exception:" + e.toString());
            }
        }
    }
}
