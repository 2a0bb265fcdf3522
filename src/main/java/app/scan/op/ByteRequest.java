/*
 * Wraps a single operation-id byte, sent as a one-byte request with no parameters.
 */
package app.scan.op;

public final class ByteRequest implements Request<Byte> {
    private byte operationId;

    @Override
    public final byte[] toBytes() {
        return new byte[]{this.operationId};
    }

    public ByteRequest(byte operationId) {
        this.operationId = operationId;
    }
}
