/*
 * Reuses ErrorStreamReader's reading for a ShellCommand's stdout, handing the superclass that
 * stream and the name "InputStream".
 */
package app.matrix.core.shell;

import app.shell.ErrorStreamReader;
import app.shell.ShellCommand;

/**
 * Copies stdout into shell.output as ErrorStreamReader does for stderr.
 */
public class OutputReader extends ErrorStreamReader {

    public OutputReader(ShellCommand shell) {
        super(shell, shell.stdout, "InputStream");
    }
}
