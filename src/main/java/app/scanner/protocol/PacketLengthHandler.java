package app.scanner.protocol;

import app.scanner.protocol.Protocol.SerialError;
import app.scanner.protocol.Protocol.ServiceType;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Consumer;

/**
 * Counts down the bytes being waited for from the lengths reported by the scanner
 * and reports through the callback when all of them have arrived or an error occurred.
 */
public final class PacketLengthHandler implements ServiceHandler {
    /**
     * Null when not waiting. completionCallback is only called while this is set.
     */
    Integer remainingBytes; // Currently waiting.
    Consumer<Boolean> completionCallback;

    public PacketLengthHandler() {
    }

    @Override
    public final ServiceType getServiceType() {
        return ServiceType.P3_PACKET_LENGTH_SERVICE;
    }

    @Override
    public final void handleData(byte[] incomingMessage) {
        if (remainingBytes == null) {
            System.err.println("Received length packet without waiting for it");
            return;
        }

        // One little-endian 16-bit count per packet, read as signed. Example: waiting 100, reports
        // of 60 and 40 leave 40 and then 0.
        remainingBytes -= ByteBuffer.wrap(incomingMessage).order(ByteOrder.LITTLE_ENDIAN).getShort();
        if (remainingBytes == 0) {
            completionCallback.accept(true);
            // Cleared after the callback, so a length packet that arrives without a new wait is
            // reported and ignored.
            remainingBytes = null;
        } else if (remainingBytes < 0) {
            System.err.println("More than waiting bytes received");
            throw new NullPointerException();
        }
    }

    @Override
    public final boolean wantsPacket(byte[] requestPacket) {
        return false;
    }

    @Override
    public final Integer getPacketLength() {
        // Length packets are always two bytes.
        return 2;
    }

    @Override
    public final void close() throws IOException {
        // noop
    }

    @Override
    public final void onError(SerialError serialError) {
        // Reports failure and stops waiting, so later length packets report nothing more.
        if (remainingBytes != null) {
            completionCallback.accept(false);
            remainingBytes = null;
        }
    }
}
