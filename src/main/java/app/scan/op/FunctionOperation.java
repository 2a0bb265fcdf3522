/*
 * Builds an AbstractOperation from three functions instead of a subclass. The first maps the
 * header size to the number of bytes to read, the second turns the received buffer into the
 * result, and the third adjusts the request before it is sent. The six-argument constructor also
 * sets lengthPrefixed, which execute passes to sendPacket.
 */
package app.scan.op;

import app.scanner.protocol.Protocol.OperationId;
import app.scanner.protocol.ResponseRouter;

import java.nio.ByteBuffer;
import java.util.function.Function;

public final class FunctionOperation<T extends Request<?>, V> extends AbstractOperation<T, V> {
    private final Function<Integer, Integer> lengthFunction;
    private final Function<ByteBuffer, V> resultFunction;
    private final Function<T, T> inputFunction;

    public FunctionOperation(ResponseRouter serviceHandler, OperationId operationId, Function<Integer, Integer> resultLengthModifier, Function<ByteBuffer, V> resultGenerator, Function<T, T> inputParamsModifier) {
        super(serviceHandler, operationId);
        this.lengthFunction = resultLengthModifier;
        this.resultFunction = resultGenerator;
        this.inputFunction = inputParamsModifier;
    }

    public FunctionOperation(ResponseRouter serviceHandler, OperationId operationId, Function<Integer, Integer> resultLengthModifier, Function<ByteBuffer, V> resultGenerator, Function<T, T> inputParamsModifier, boolean withLength) {
        this(serviceHandler, operationId, resultLengthModifier, resultGenerator, inputParamsModifier);
        this.lengthPrefixed = withLength;
    }

    @Override
    protected final int resolveLength(int inputLength) {
        return lengthFunction.apply(inputLength);
    }

    @Override
    protected final V generateResult(ByteBuffer byteBuffer) {
        return resultFunction.apply(byteBuffer);
    }

    /**
     * What this returns, not the argument, is what execute registers for and sends.
     */
    @Override
    protected final T modifyInput(T inputParameter) {
        return inputFunction.apply(inputParameter);
    }

    /**
     * Reports multi-packet, as PsdOperation does and SimpleOperation does not.
     */
    @Override
    public final boolean isSinglePacket() {
        return false;
    }

}
