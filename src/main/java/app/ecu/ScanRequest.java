/*
 * Encodes a 3-byte little-endian request: the operation id, then the 16-bit scan index, so index
 * 258 (0x0102) follows the id as 0x02, 0x01.
 */
package app.ecu;

import app.scan.op.Request;
import app.scanner.protocol.PacketUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class ScanRequest implements Request<Byte> {
    byte operationId;
    private short scanIndex;

    public ScanRequest(byte operationId, short scanIndex) {
        this.operationId = operationId;
        this.scanIndex = scanIndex;
    }

    @Override
    public final byte[] toBytes() {
        // flip sets the limit to 3 and the position to 0 before the buffer goes to
        // PacketUtils.toBytes.
        ByteBuffer rawBuffer = ByteBuffer.allocate(3)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(this.operationId)
                .putShort(this.scanIndex)
                .flip();
        return PacketUtils.toBytes(rawBuffer);
    }
}
