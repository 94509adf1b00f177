/*
 * Small string helpers; joinPath lets java.io.File merge separators, so "a/" and "b" give "a/b".
 */
package common.text;

import java.io.File;

public class StringUtils {

    /**
     * Joins a folder and a file name with exactly one separator between them.
     */
    public static String joinPath(String dir, String name) {
        return new File(dir, name).getPath();
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }
}
