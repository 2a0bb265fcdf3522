/*
 * Builds a SimpleOperation from two functions: one turns the 16-bit payload length into the byte
 * count to read, and the other turns the received buffer into the result.
 */
package app.scan.op;

import app.scanner.protocol.Protocol.OperationId;
import app.scanner.protocol.ResponseRouter;

import java.nio.ByteBuffer;
import java.util.function.Function;

public final class FunctionSimpleOperation<V> extends SimpleOperation<V> {
    private final Function<Short, Integer> lengthFunction;
    private final Function<ByteBuffer, V> resultFunction;

    public FunctionSimpleOperation(ResponseRouter serviceHandler, OperationId operationId, Function<Short, Integer> lengthModifier, Function<ByteBuffer, V> resultGenerator) {
        super(serviceHandler, operationId);
        this.lengthFunction = lengthModifier;
        this.resultFunction = resultGenerator;
    }

    @Override
    protected final int computeLength(short length) {
        return lengthFunction.apply(length);
    }

    /**
     * Only stores the result; the receiver stays registered until unregister() is called.
     */
    @Override
    public final void onDataComplete(ByteBuffer fullMessage) {
        this.result = resultFunction.apply(fullMessage);
    }

}
