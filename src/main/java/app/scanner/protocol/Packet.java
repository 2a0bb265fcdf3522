/*
 * Holds one parsed serial message: its service type and payload bytes.
 */
package app.scanner.protocol;

public final class Packet {
    byte[] data;
    Protocol.ServiceType type;
}
