/*
 * Holds the decoded-frame count; each construction also rewrites ProtocolTables.reverseTable as
 * permutation in reverse order.
 */
package app.socket;

public class ReadoutState {
    public int readCount;

    public ReadoutState() {
        readCount = 0;
        // 构造反映射表
        int len = ProtocolTables.permutation.length;
        for (int i = 0, j = len - 1; i < len; i++, j--)
            ProtocolTables.reverseTable[j] = ProtocolTables.permutation[i];
    }
}
