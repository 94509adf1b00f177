/*
 * header is the two-byte frame start FrameReader matches and heartbeat the byte HeartBeatTask
 * sends; reverseTable stays zeroed until ReadoutState fills it from permutation.
 */
package app.socket;

public class ProtocolTables {
    static public int[] permutation = {62, 60, 50, 56, 48, 46, 43, 40, 51, 59, 53, 39, 61, 37, 34, 33, 1, 28, 32,
            29, 12, 4, 25, 5, 23, 21, 17, 10, 2, 9, 7, 15, 58, 54, 52, 63, 47, 45, 44, 42, 41, 55, 57, 49,
            38, 64, 36, 35, 31, 30, 26, 27, 16, 8, 24, 14, 22, 20, 18, 19, 6, 13, 11, 3};
    static public int[] reverseTable = new int[permutation.length];
    static public final byte[] header = {0x12, 0x34};
    static public final byte[] heartbeat = {0x00};
}
