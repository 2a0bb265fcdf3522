package app.scanner.protocol;

import app.scanner.protocol.Protocol.SerialError;
import app.scanner.protocol.Protocol.ServiceType;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

/**
 * Parses preambles and forwards serial packet messages to registered receivers.
 */
@SuppressWarnings({"unused", "rawtypes"})
public final class ResponseRouter implements ServiceHandler {
    private final SerialManager manager;
    private final int defaultChunkSize = 20;
    private final ServiceType service;

    // Receivers:
    private HashMap<Integer, Queue<MessageReceiver>> queuedReceivers = new HashMap<>();
    private HashMap<Integer, MessageReceiver> singleReceivers = new HashMap<>();

    // Multi-packet maintained state:
    private ResponseReceiver<?> activeReceiver;
    private ByteBuffer payloadBuffer;
    // activeReceiver non-null marks a transfer in progress; remainingLength and payloadBuffer are
    // non-null exactly while it is.
    private Integer remainingLength;
    private Integer chunkSize;
    // Counted down when a transfer ends, so sendPacket can wait for it. It stays in place, already
    // at zero, afterwards.
    private CountDownLatch completionLatch;

    public ResponseRouter(SerialManager manager, ServiceType serviceType) {
        this.service = serviceType;
        this.manager = manager;
        manager.registerService(this);
        chunkSize = defaultChunkSize;
    }

    @Override
    public final ServiceType getServiceType() {
        return service;
    }

    @Override
    public final void handleData(byte[] incomingMessage) {
        // While a transfer is active, every packet is raw payload with no header.
        if (activeReceiver != null) { // Route multiple packets.
            payloadBuffer.put(incomingMessage);
            // Example: 50 announced bytes arriving as packets of 20, 20 and 10 leave 30, 10 and
            // then 0.
            remainingLength -= incomingMessage.length;

            if (remainingLength <= 0) {
                // Flip so the receiver reads from position 0 up to the last byte written.
                payloadBuffer.flip();
                activeReceiver.onDataComplete(payloadBuffer);
                // Reset comes after the callback, so the latch is released only once
                // onDataComplete has returned.
                resetMultiPacket();
            } else {
                // The last chunk holds only what is left: 10 bytes of 50.
                chunkSize = Math.min(defaultChunkSize, remainingLength);
            }
            return;
        }

        // Otherwise this packet starts with a header: look up the receiver of its operation ID.
        ByteBuffer messageBuffer = ByteBuffer.wrap(incomingMessage).order(ByteOrder.LITTLE_ENDIAN);
        // This is the first packet. Note: multi packets can follow the header packet.
        PacketHeader preamble = new PacketHeader(messageBuffer);

        // The header field named offset carries the operation ID here.
        int operationId = preamble.offset;
        if (queuedReceivers.containsKey(operationId)) {
            // Queued receivers win over a single receiver with the same ID. Only the head is used,
            // and it stays queued until unregisterReceiver removes it.
            beginMultiPacket(Objects.requireNonNull(queuedReceivers.get(operationId).peek()), preamble);
        } else if (singleReceivers.containsKey(operationId)) {
            beginMultiPacket(singleReceivers.get(operationId), preamble);
        } else {
            System.err.format("Operation %d not found with service %s and packet size %d\n",
                    operationId, service.toString(), incomingMessage.length);
            // getPacketLength then returns null until a later transfer sets chunkSize again.
            chunkSize = null;
        }
    }

    /**
     * Fails all queued receivers with an unexpected reset and drops any multi-packet
     * transfer in progress.
     */
    public final void cancelPending() {
        // Only queued receivers are failed and dropped; singleReceivers keep their registration.
        // activeReceiver is not notified. The reset still releases any sendPacket waiting on the
        // latch. The queue is cleared before the receivers hear of the reset, as in onError.
        onError(SerialError.P3_UNEXPECTED_RESET);
    }

    /**
     * @param responseReceiver the receiver to hold until complete
     * @param preamble         the header packet
     */
    private void beginMultiPacket(MessageReceiver responseReceiver, PacketHeader preamble) {
        // Runs for every matched header, so a receiver may take what it needs from the header
        // here; SafetyStatusOperation sets its result this way.
        int length = responseReceiver.parseLength(preamble);
        // A length of 0 means the header was the whole response, and no transfer state is kept.
        if (length != 0 && activeReceiver == null) {
            // registerReceiver only accepts ResponseReceivers, so this cast holds for every
            // registered receiver.
            activeReceiver = (ResponseReceiver<?>) responseReceiver;
            remainingLength = length;
            payloadBuffer = ByteBuffer.allocate(remainingLength).order(ByteOrder.LITTLE_ENDIAN);
            // Example: 50 announced bytes give chunks of 20, while 8 give a single chunk of 8.
            chunkSize = Math.min(defaultChunkSize, remainingLength);
            completionLatch = new CountDownLatch(1);
        }
    }

    private void resetMultiPacket() {
        activeReceiver = null;
        remainingLength = null;
        payloadBuffer = null;
        chunkSize = defaultChunkSize;
        completionLatch.countDown();
    }

    @Override
    public final boolean wantsPacket(byte[] requestPacket) {
        return sendPacket(requestPacket, false);
    }

    public final boolean sendPacket(byte[] requestPacket, boolean withLength) {
        // Wait for the previous multi-packet response to be completely received.
        try {
            // Null before the first transfer. After a transfer the latch is at zero and await
            // returns at once.
            if (completionLatch != null) {
                completionLatch.await();
            }
        } catch (InterruptedException e) {
            // On interrupt the request is not sent, and the thread keeps its interrupt.
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return false;
        }

        // Prefix the request with the service ID.
        ByteBuffer buffer = ByteBuffer.allocate(requestPacket.length + 2);
        buffer.order(ByteOrder.LITTLE_ENDIAN)
                .put(service.serviceId)
                .put(requestPacket)
                .flip();
        // Copied into an exact-size array; after the flip, remaining() is the request length plus
        // 2.
        requestPacket = new byte[buffer.remaining()];
        buffer.get(requestPacket);
        if (withLength) {
            return manager.sendPacketWithLength(requestPacket);
        } else {
            return manager.sendPacket(requestPacket);
        }
    }

    @Override
    public final Integer getPacketLength() {
        return chunkSize;
    }

    @Override
    public final void onError(SerialError serialError) {
        // Manager encountered an error, such as a UART overflow. The receivers are cleared before
        // they hear of it, since sendAndWait registers a failed operation again at once.
        var failedReceivers = new HashMap<>(queuedReceivers);
        queuedReceivers.clear();
        for (Integer operationId : failedReceivers.keySet()) {
            for (MessageReceiver queuedReceiver: failedReceivers.get(operationId)) {
                queuedReceiver.onError(serialError);
            }
        }

        if (activeReceiver != null) {
            resetMultiPacket();
        }
    }

    /**
     * Registers a receiver for the responses of its operation.
     * Receivers that are not single packet are queued per operation ID; a single packet
     * receiver replaces any earlier one. Receivers of another service are ignored.
     *
     * @param responseReceiver a receiver's id and callback
     */
    public final void registerReceiver(ResponseReceiver<?> responseReceiver) {
        if (responseReceiver.getOperation().serviceType != service) {
            return;
        }

        if (!responseReceiver.isSinglePacket()) {
            // Queues keep registration order, and responses go to the head.
            if (!queuedReceivers.containsKey(responseReceiver.getOperation().operationId)) {
                queuedReceivers.put(responseReceiver.getOperation().operationId,
                        new ConcurrentLinkedQueue<>());
            }
            queuedReceivers.get(responseReceiver.getOperation().operationId)
                    .add(responseReceiver);
        } else {
            // Replaces any earlier receiver for this ID without notifying it.
            singleReceivers.put(responseReceiver.getOperation().operationId,
                    responseReceiver);
        }
    }

    public final void unregisterReceiver(ResponseReceiver<?> responseReceiver) {
        if (responseReceiver.getOperation().serviceType != service) {
            return;
        }

        if (responseReceiver.isSinglePacket()) {
            // Unregistering a single receiver that is not registered throws NullPointerException.
            if (singleReceivers.remove(responseReceiver.getOperation().operationId) == null) {
                throw new NullPointerException();
            }
        } else {
            // The head is removed before the check, so only the head can be unregistered. With no
            // queue for the ID, get returns null and this throws.
            MessageReceiver receiver =
                    queuedReceivers.get(responseReceiver.getOperation().operationId).remove();
            if (receiver != responseReceiver) {
                throw new NullPointerException();
            } else if (queuedReceivers.get(responseReceiver.getOperation().operationId).isEmpty()) {
                // Empty queues are removed so that handleData never peeks into an empty queue.
                queuedReceivers.remove(responseReceiver.getOperation().operationId);
            }
        }
    }

    @Override
    public final void close() throws IOException {
        // no-op
    }
}
