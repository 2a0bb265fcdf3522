package app.scanner.protocol;

import java.nio.ByteBuffer;

/**
 * Receiver whose payload after the header is gathered into one buffer and handed over whole.
 */
public interface ResponseReceiver<V> extends MessageReceiver {
    /**
     * Called once all bytes announced by the header have been received.
     *
     * @param response buffer containing the response packet
     */
    void onDataComplete(ByteBuffer response);
}
