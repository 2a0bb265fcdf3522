/*
 * Turns raw serial messages into packets and sizes outgoing data. parsePacket reads the service
 * type from the first two bytes and, except for debug messages, drops those bytes and a trailing
 * delimiter. alignToChunk rounds lengths up to multiples of 20, and toBytes drains a ByteBuffer.
 */
package app.scanner.protocol;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class PacketUtils {
    @SuppressWarnings("ReassignedVariable")
    public static Packet parsePacket(byte[] incomingBytes, byte[] delimiterPattern) {
        var message = new Packet();
        // Input shorter than two bytes throws here.
        message.type = Protocol.ServiceType.fromServiceId(new byte[] { incomingBytes[0], incomingBytes[1]  });

        int startIdx = 0;
        int endIdx = incomingBytes.length;

        // Debug messages keep all their bytes, the first two included.
        if (message.type != Protocol.ServiceType.P3_DEBUG_SERVICE) {
            startIdx = 2;

            // Search for the delimiter pattern backwards from the end of the array
            int d = 0;
            for (int i = incomingBytes.length - 1; i >= 0; i--) {
                if (d < delimiterPattern.length && incomingBytes[i] == delimiterPattern[d]) {
                    d++;
                    endIdx = i + 1;
                } else {
                    break;
                }
            }

            // Removes a final CR LF pair from the payload.
            if (incomingBytes[endIdx-2] == delimiterPattern[0] &&
                    incomingBytes[endIdx-1] == delimiterPattern[1]) {
                endIdx = endIdx - 2;
            }

        }

        message.data = Arrays.copyOfRange(incomingBytes, startIdx, endIdx);
        return message;
    }

    public static int alignToChunk(int length, int packetSize) {
        final int sbsMtu = 20;
        if (length <= sbsMtu) {
            return length;
        }
        if (length % sbsMtu == 0) {
            return length;
        }
        // Rounds up to the next multiple of 20, e.g. 45 gives (65 / 20) * 20 = 60.
        return ((length + sbsMtu) / sbsMtu) * sbsMtu;
    }

    public static byte[] toBytes(ByteBuffer byteBuffer) {
        var byteData = new byte[byteBuffer.remaining()];
        // Moves the buffer's position to its limit.
        byteBuffer.get(byteData);
        return byteData;
    }
}
