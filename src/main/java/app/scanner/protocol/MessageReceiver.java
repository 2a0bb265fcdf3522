package app.scanner.protocol;

/**
 * Handles the header of one operation's response; ResponseRouter looks it up by operation ID
 * within its own service.
 */
public interface MessageReceiver {
    /**
     * Reads the header of a response.
     *
     * @return the number of payload bytes still to come, or 0 if none
     */
    int parseLength(PacketHeader preamble);

    Protocol.OperationId getOperation();

    /**
     * @return true to be kept as the only receiver of its operation,
     * false to be queued with other receivers of the same operation
     */
    boolean isSinglePacket();

    /**
     * Notifies the receiver that an error was encountered.
     */
    void onError(Protocol.SerialError type);
}
