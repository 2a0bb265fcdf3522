/*
 * Encodes one int as 4 little-endian bytes, so 0x01020304 becomes 04 03 02 01; the constructor's
 * value is sent as it is, with no separate id byte.
 */
package app.scan.op;

import app.scanner.protocol.PacketUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class IntRequest implements Request<Integer> {
    private int value;

    public IntRequest(int operationId) {
        this.value = operationId;
    }

    @Override
    public final byte[] toBytes() {
        return PacketUtils.toBytes(ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(this.value)
                .flip());
    }
}
