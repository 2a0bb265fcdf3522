/*
 * Runs one request/response exchange through the router. execute lets the subclass adjust the
 * request, registers this receiver, sends the bytes and blocks on a one-count latch. For a reply
 * header, parseLength asks resolveLength for the payload size when the type is 0 and otherwise
 * releases the latch. onDataComplete unregisters, stores generateResult's value and releases the
 * latch, and onError may set a status code before releasing it. Callers then read status and
 * result through the getters.
 */
package app.scan.op;

import app.scanner.protocol.PacketHeader;
import app.scanner.protocol.Protocol.OperationId;
import app.scanner.protocol.Protocol.SerialError;
import app.scanner.protocol.ResponseReceiver;
import app.scanner.protocol.ResponseRouter;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

public abstract class AbstractOperation<T extends Request<?>, V> implements ResponseReceiver<V> {
    private int status;
    private V result;
    private final ResponseRouter serviceHandler;
    private final OperationId operationId;
    /**
     * Each execute call creates a fresh latch, and it is null before the first call; the callbacks
     * check for null so they can run when nothing is waiting.
     */
    private CountDownLatch completionLatch;

    protected boolean lengthPrefixed = false;

    protected abstract int resolveLength(int inputLength);

    protected abstract V generateResult(ByteBuffer byteBuffer);

    protected abstract T modifyInput(T inputParameter);

    public AbstractOperation(ResponseRouter serviceHandler, OperationId operationId) {
        this.serviceHandler = serviceHandler;
        this.operationId = operationId;
    }

    public final int getStatus() {
        return this.status;
    }

    public final V getResult() {
        return this.result;
    }

    // sends the request and blocks until the response or an error arrives
    public final boolean execute(T inputParameter) throws InterruptedException {
        completionLatch = new CountDownLatch(1);
        boolean success;
        T input = modifyInput(inputParameter);
        this.serviceHandler.registerReceiver(this);
        success = this.serviceHandler.sendPacket(input.toBytes(), lengthPrefixed);
        if (!success) {
            this.serviceHandler.unregisterReceiver(this);
        }
        if (success) {
            // Waits with no timeout; true means only that the packet was sent and a callback
            // fired, so callers must check getStatus and getResult for the outcome.
            this.completionLatch.await();
            return true;
        }
        this.completionLatch.countDown();
        this.completionLatch = null;
        return false;
    }

    @Override
    public final void onDataComplete(ByteBuffer fullMessage) {
        this.serviceHandler.unregisterReceiver(this);
        result = generateResult(fullMessage);
        if (this.completionLatch != null)
            this.completionLatch.countDown();
    }

    @Override
    public final void onError(SerialError error) {
        this.result = null;
        // Only these three errors set a status (404, 405 or 406); any other error leaves status at
        // its previous value.
        switch (error) {
            case P3_UNEXPECTED_RESET:
                this.status = 404;
                break;
            case P3_UART_FIFO_OVERFLOW:
                this.status = 405;
                break;
            case P3_UART_TIMEOUT:
                this.status = 406;
                break;
            default:
                break;
        }
        if (this.completionLatch != null)
            this.completionLatch.countDown();
    }

    @Override
    public final int parseLength(PacketHeader preamble) {
        this.status = preamble.type;
        if (this.status == 0) {
            return resolveLength(preamble.size);
        }
        // A nonzero type ends the exchange: status keeps that type, result is left as it was, and
        // 0 is returned instead of a payload length.
        if (this.completionLatch != null)
            this.completionLatch.countDown();
        this.serviceHandler.unregisterReceiver(this);
        return 0;
    }

    @Override
    public final OperationId getOperation() {
        return this.operationId;
    }
}
