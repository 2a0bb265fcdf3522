/*
 * Contract for the handlers to which SerialManager routes parsed packets, expected lengths and
 * UART errors.
 */
package app.scanner.protocol;

import java.io.Closeable;

public interface ServiceHandler extends Closeable {
    Protocol.ServiceType getServiceType();
    void handleData(byte[] incomingMessage);
    boolean wantsPacket(byte[] requestPacket);
    Integer getPacketLength();
    void onError(Protocol.SerialError error);
}
