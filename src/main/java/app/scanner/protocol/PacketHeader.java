package app.scanner.protocol;

import java.nio.ByteBuffer;

// Service Type    [1 Byte]
// Payload Size    [2 Byte]
// Payload Offset  [4 Byte]
// Payload Data    [n Byte]

public final class PacketHeader {
    public ByteBuffer buffer;
    public int type;
    public int size;
    public int offset;

    @SuppressWarnings("ReassignedVariable")
    PacketHeader(ByteBuffer buffer) {
        type = Byte.toUnsignedInt(buffer.get());
        size = Short.toUnsignedInt(buffer.getShort());
        offset = buffer.getInt();
        this.buffer = buffer;
    }
}
