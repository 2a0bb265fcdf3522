/*
 * Base for single-packet receivers, which register with the router as soon as they are constructed
 * and stay registered until unregister() is called. parseLength records the header type as status
 * and, when it is 0, hands the payload size to computeLength. Subclasses set result themselves.
 * There is no latch or execute, so nothing here waits for a reply.
 */
package app.scan.op;

import app.scanner.protocol.PacketHeader;
import app.scanner.protocol.Protocol.OperationId;
import app.scanner.protocol.Protocol.SerialError;
import app.scanner.protocol.ResponseReceiver;
import app.scanner.protocol.ResponseRouter;

public abstract class SimpleOperation<V> implements ResponseReceiver<V> {
    private ResponseRouter serviceHandler;
    private OperationId operationId;
    protected V result;
    private int status;
    private int payloadLength;

    protected SimpleOperation(ResponseRouter serviceHandler, OperationId operationId) {
        this.serviceHandler = serviceHandler;
        this.operationId = operationId;
        this.serviceHandler.registerReceiver(this);
    }

    @Override
    public int parseLength(PacketHeader preamble) {
        this.status = preamble.type;
        if (this.status == 0) {
            this.payloadLength = preamble.size;
            // The cast keeps only 16 bits, so a size of 40000 reaches computeLength as -25536.
            return computeLength((short) this.payloadLength);
        } else
            return 0;
    }

    @Override
    public final OperationId getOperation() {
        return operationId;
    }

    protected abstract int computeLength(short payloadLength);

    @Override
    public final boolean isSinglePacket() {
        return true;
    }

    @Override
    public final void onError(SerialError error) {
        // Every error sets 404; there are no per-error codes.
        this.status = 404;
        this.result = null;
    }

    public final void unregister() {
        serviceHandler.unregisterReceiver(this);
    }

}
