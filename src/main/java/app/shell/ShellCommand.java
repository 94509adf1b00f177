/*
 * Shared state for one shell process: its streams, a running flag, and an output buffer that
 * reader threads append to under the write lock of lock.
 */
package app.shell;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ShellCommand {
    public Process process;
    public DataOutputStream stdin;
    public BufferedReader stdout, stderr;
    public boolean running = false;
    public ReadWriteLock lock = new ReentrantReadWriteLock();
    public StringBuffer output = new StringBuffer();// 线程安全
    public boolean debug;

    public ShellCommand(boolean debug) {
        this.debug = debug;
    }
}
