/*
 * Holds the styleable attribute id arrays used by the matrix view and the battery view.
 */
package app.resources;

public final class ResourceIds {
    public static final int[] matrixViewAttrs = { 0x7f010247 };

    public static final int[] batteryViewAttrs = { 0x7f01004e, 0x7f01004f, 0x7f010050 };
}
