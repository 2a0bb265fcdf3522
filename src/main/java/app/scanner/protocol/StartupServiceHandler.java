/*
 * Registers itself with a SerialManager for startup packets. It runs each added callback when a
 * payload equals the expected startup message. Callbacks are kept on a stack, so removeCallback
 * drops the one added last.
 */
package app.scanner.protocol;

import app.scanner.constants.ProtocolConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.Stack;
import java.util.function.Consumer;

public final class StartupServiceHandler implements ServiceHandler {
    private Stack<Consumer<Void>> callbacks = new Stack<>();

    public StartupServiceHandler (SerialManager serialManager) {
        serialManager.registerService(this);
    }

    @Override
    public final Protocol.ServiceType getServiceType () {
        return Protocol.ServiceType.P3_STARTUP_SERVICE;
    }

    @Override
    public final void handleData (byte[] incomingMessage) {
        if (Arrays.equals(incomingMessage, ProtocolConstants.STARTUP_MESSAGE)) {
            // Iterating a Stack visits callbacks in the order they were pushed.
            for (var callback : callbacks) {
                callback.accept(null);
            }
        }
    }

    @Override
    public final void onError (Protocol.SerialError error) {

    }

    public final void addCallback(Consumer<Void> callback) {
        callbacks.push(callback);
    }

    public final void removeCallback() {
        // Throws EmptyStackException when no callback is left.
        callbacks.pop();
    }

    @Override
    public final boolean wantsPacket (byte[] requestPacket) {
        return false;
    }

    @Override
    public final Integer getPacketLength () { return 1; }

    @Override
    public final void close () throws IOException { }
}
