/*
 * Encodes a 5-byte little-endian request: the boxed operationId byte, then intArg, so an intArg of
 * 1 follows the id as 01 00 00 00.
 */
package app.ecu;

import app.scan.op.Request;
import app.scanner.protocol.PacketUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class ValueRequest implements Request<Byte> {
    Byte operationId;
    private Integer intArg;

    public ValueRequest(Integer intArg) {
        this.intArg = intArg;
    }

    @Override
    public final byte[] toBytes() {
        // flip leaves the position at 0 and the limit at 5.
        ByteBuffer rawBuffer = ByteBuffer.allocate(5)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(this.operationId)
                .putInt(this.intArg)
                .flip();
        return PacketUtils.toBytes(rawBuffer);
    }
}
