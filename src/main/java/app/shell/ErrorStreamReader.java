package app.shell;

import android.util.Log;

import java.io.BufferedReader;
import java.util.concurrent.locks.Lock;

/**
 * Copies stderr (or the stream it is given) into shell.output line by line, adding back the
 * newline readLine strips. Closes the stream when it ends or fails.
 */
public class ErrorStreamReader implements Runnable {
    public final ShellCommand shell;
    public final BufferedReader stream;
    public final String streamName;

    public ErrorStreamReader(ShellCommand shell) {
        this(shell, shell.stderr, "ErrorStream");
    }

    public ErrorStreamReader(ShellCommand shell, BufferedReader stream, String streamName) {
        this.shell = shell;
        this.stream = stream;
        this.streamName = streamName;
    }

    @Override
    public void run() {
        String temp;
        Lock lock = shell.lock.writeLock();

        try {
            while ((temp = stream.readLine()) != null) {
                temp += "\n";
                // The write lock keeps each appended line whole for holders of the read lock.
                lock.lock();
                shell.output.append(temp);
                lock.unlock();
            }
        } catch (Exception e) {
            Log.i("auto", "read " + streamName + " exception:" + e.toString());
        } finally {
            try {
                stream.close();
                Log.i("auto", "read " + streamName + " over");
            } catch (Exception e) {
                Log.i("auto", "read " + streamName + " exception:" + e.toString());
            }
        }
    }
}
