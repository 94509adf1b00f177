/*
 * Orders File objects by last-modified time, newest first; equal times compare as equal, and
 * arguments that are not File objects fail the cast.
 */
package app.shell;

import java.io.File;
import java.util.Comparator;

public class FileTimeComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        File file1 = (File) o1;
        File file2 = (File) o2;
        if (file1.lastModified() < file2.lastModified()) {
            return 1;
        } else if (file1.lastModified() == file2.lastModified()) {
            return 0;
        } else {
            return -1;
        }
    }
}
