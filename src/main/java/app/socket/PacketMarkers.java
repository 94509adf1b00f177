/*
 * Fixed byte sequences; as interface fields they are implicitly public, static and final.
 */
package app.socket;

public interface PacketMarkers {

    byte[] crlf = {'\r', '\n'};
    byte[] ackMarker = {-1, 0x00};
    byte[] dataMarker = {-1, 0x01, 0x01, '\r', '\n'};
    byte[] statusMarker = {-1, 0x01, 0x00, '\r', '\n'};
}
