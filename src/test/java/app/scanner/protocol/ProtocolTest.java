/*
 * Tests the serial protocol layers with no device by feeding byte arrays in directly. parsePacket
 * splits a CR LF-ended line into a service and data. A ResponseRouter built on a SerialManager
 * joins a header with its payload chunks and hands the result to the registered operation.
 * PacketLengthHandler counts bytes against an announced total. The helpers build the inputs:
 * header gives a 20-byte header chunk, and line frames data with a service id and CR LF.
 */
package app.scanner.protocol;

import static app.scanner.protocol.Protocol.OperationId.P3_BATTERY_INFO_OPERATION_ID;
import static app.scanner.protocol.Protocol.OperationId.P3_BATTERY_SELF_TEST_OPERATION_ID;
import static app.scanner.protocol.Protocol.OperationId.P3_READ_SENSOR_ID_OPERATION_ID;
import static app.scanner.protocol.Protocol.ServiceType.P3_DEBUG_SERVICE;
import static app.scanner.protocol.Protocol.ServiceType.P3_MEMORY_SERVICE;
import static app.scanner.protocol.Protocol.ServiceType.P3_SYSTEM_SERVICE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.scan.op.ByteRequest;
import app.scan.op.FunctionOperation;
import app.scan.op.FunctionSimpleOperation;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The framing, routing and flow control rules that every job rests on.
 */
class ProtocolTest {
    private static final byte[] CRLF = { 13, 10 };

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    /**
     * Status byte, two-byte size and four-byte operation id, little-endian, zero-padded to a
     * 20-byte chunk. For example, header(0, 20, 131) starts 00 14 00 83 00 00 00.
     */
    private static byte[] header(int status, int size, int operationId) {
        return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) status).putShort((short) size).putInt(operationId).array();
    }

    /**
     * An empty service id gives a piece that continues the previous one, with no prefix.
     */
    private static byte[] line(byte[] serviceId, byte[] data) {
        byte[] packet = Arrays.copyOf(serviceId, serviceId.length + data.length + 2);
        System.arraycopy(data, 0, packet, serviceId.length, data.length);
        System.arraycopy(CRLF, 0, packet, packet.length - 2, 2);
        return packet;
    }

    /** As the serial listener hands each CR LF-ended piece to the manager. */
    private static void receive(SerialManager manager, byte[] piece) {
        manager.onPacketReceived(PacketUtils.parsePacket(piece, manager.delimiter));
    }

    private static FunctionOperation<ByteRequest, byte[]> operation(ResponseRouter router,
            Protocol.OperationId operationId) {
        // The final identity function leaves getResult as the reply's payload bytes, which the
        // tests compare directly.
        return new FunctionOperation<>(router, operationId, Integer::valueOf, PacketUtils::toBytes,
                (in) -> in);
    }

    @Test
    void parsePacketStripsServiceIdAndDelimiterButKeepsDebugText() {
        // For a known service, both the service id prefix and the ending CR LF are removed.
        Packet reply = PacketUtils.parsePacket(line(P3_SYSTEM_SERVICE.serviceId, bytes(1, 2, 3)), CRLF);
        assertEquals(P3_SYSTEM_SERVICE, reply.type);
        assertArrayEquals(bytes(1, 2, 3), reply.data);

        byte[] text = "ECU: hello\r\n".getBytes();
        // Text with no known service id falls to the debug service and keeps all its bytes, CR LF
        // included.
        Packet debug = PacketUtils.parsePacket(text, CRLF);
        assertEquals(P3_DEBUG_SERVICE, debug.type);
        assertArrayEquals(text, debug.data);
    }

    @Test
    void alignToChunkRoundsUpOnlyPastOneChunk() {
        // Sizes up to one chunk stay as they are; larger sizes round up to a multiple of the
        // chunk, so 45 becomes 60 and 40 stays 40.
        assertEquals(8, PacketUtils.alignToChunk(8, 20));
        assertEquals(20, PacketUtils.alignToChunk(20, 20));
        assertEquals(40, PacketUtils.alignToChunk(40, 20));
        assertEquals(60, PacketUtils.alignToChunk(45, 20));
    }

    @Test
    void serviceIdsAreLittleEndianAndUnknownOnesFallToDebug() {
        // The two id bytes read little-endian, so 00 C1 is 0xC100; the reversed order matches no
        // service.
        assertEquals(P3_MEMORY_SERVICE, Protocol.ServiceType.fromServiceId(bytes(0x00, 0xC1)));
        assertEquals(P3_DEBUG_SERVICE, Protocol.ServiceType.fromServiceId(bytes(0xC1, 0x00)));
    }

    @Test
    void payloadCutAtItsCrLfIsJoinedAndAPartThatDoesNotFitIsDropped() {
        SerialManager manager = new SerialManager();
        ResponseRouter router = new ResponseRouter(manager, P3_SYSTEM_SERVICE);
        FunctionOperation<ByteRequest, byte[]> selfTest =
                operation(router, P3_BATTERY_SELF_TEST_OPERATION_ID);
        router.registerReceiver(selfTest);
        // The 20-byte payload has CR LF at bytes 8 and 9, where a listener splitting on CR LF
        // would cut it.
        byte[] payload = bytes(131, 0, 0, 0, 0, 0, 0, 0, 13, 10, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7);

        receive(manager, line(P3_SYSTEM_SERVICE.serviceId, header(0, 20, 131)));
        // The listener cuts the chunk at the CR LF inside it.
        receive(manager, Arrays.copyOfRange(line(P3_SYSTEM_SERVICE.serviceId, payload), 0, 12));
        // The remaining 10 bytes arrive with no service id, as the listener passes on text after a
        // cut.
        receive(manager, line(new byte[0], Arrays.copyOfRange(payload, 10, 20)));

        assertArrayEquals(payload, selfTest.getResult());

        // Two parts that do not add up to a chunk are dropped, and the next reply is served.
        router.registerReceiver(selfTest);
        receive(manager, line(P3_SYSTEM_SERVICE.serviceId, bytes(1, 2, 3)));
        receive(manager, line(new byte[0], bytes(4, 5, 6)));
        // This header is still read as a header after the short parts are dropped, and its 4-byte
        // payload completes selfTest.
        receive(manager, line(P3_SYSTEM_SERVICE.serviceId, header(0, 4, 131)));
        receive(manager, line(P3_SYSTEM_SERVICE.serviceId, bytes(131, 0, 0, 0)));
        assertArrayEquals(bytes(131, 0, 0, 0), selfTest.getResult());
    }

    @Test
    void replyOfFiftyBytesArrivesInChunksOfTwentyTwentyAndTen() {
        SerialManager manager = new SerialManager();
        ResponseRouter router = new ResponseRouter(manager, P3_SYSTEM_SERVICE);
        FunctionOperation<ByteRequest, byte[]> info = operation(router, P3_BATTERY_INFO_OPERATION_ID);
        router.registerReceiver(info);
        byte[] payload = new byte[50];
        Arrays.fill(payload, (byte) 7);

        // The header announces 50 bytes, which then arrive as chunks of 20, 20 and 10; the short
        // last chunk completes the count.
        receive(manager, line(P3_SYSTEM_SERVICE.serviceId, header(0, 50, 0)));
        for (int from = 0; from < payload.length; from += 20) {
            receive(manager, line(P3_SYSTEM_SERVICE.serviceId,
                    Arrays.copyOfRange(payload, from, Math.min(from + 20, payload.length))));
        }
        assertArrayEquals(payload, info.getResult());
    }

    @Test
    void flowControlCodesFailPendingOperationsWith405And406() {
        SerialManager manager = new SerialManager();
        ResponseRouter router = new ResponseRouter(manager, P3_SYSTEM_SERVICE);
        FunctionOperation<ByteRequest, byte[]> pending = operation(router, P3_BATTERY_INFO_OPERATION_ID);

        router.registerReceiver(pending);
        // A packet with service bytes 0x8B 0x14 and code 1 ends the pending operation with status
        // 405; code 2 gives 406.
        receive(manager, bytes(0x8B, 0x14, 1, 0, 13, 10));
        assertEquals(405, pending.getStatus());

        router.registerReceiver(pending);
        receive(manager, bytes(0x8B, 0x14, 2, 0, 13, 10));
        assertEquals(406, pending.getStatus());
    }

    @Test
    void lengthHandlerReportsOnceAllAnnouncedBytesAreCounted() {
        PacketLengthHandler handler = new PacketLengthHandler();
        List<Boolean> reports = new ArrayList<>();
        // Counts arrive as little-endian shorts: 60 leaves 40, and 40 more reaches zero, which
        // reports true once and resets remainingBytes to null.
        handler.remainingBytes = 100;
        handler.completionCallback = reports::add;

        handler.handleData(bytes(60, 0));
        assertEquals(40, handler.remainingBytes);
        assertTrue(reports.isEmpty());

        handler.handleData(bytes(40, 0));
        assertEquals(List.of(true), reports);
        assertNull(handler.remainingBytes);

        // After a serial error has reported failure, late counts report nothing more.
        handler.remainingBytes = 100;
        // The error reports false, and the late count of 100 adds no report, so the list ends
        // true, false.
        handler.onError(Protocol.SerialError.P3_UART_TIMEOUT);
        handler.handleData(bytes(100, 0));
        assertEquals(List.of(true, false), reports);
    }

    @Test
    void queuedReceiverWinsOverTheSingleOneAndNonzeroStatusEndsAnOperation() {
        ResponseRouter router = new ResponseRouter(new SerialManager(), P3_SYSTEM_SERVICE);
        List<String> served = new ArrayList<>();
        // Constructing this operation with the router makes it the single receiver for the id; it
        // is not added through registerReceiver.
        new FunctionSimpleOperation<>(router, P3_BATTERY_INFO_OPERATION_ID, Integer::valueOf,
                (b) -> served.add("single"));
        FunctionOperation<ByteRequest, byte[]> queued = operation(router, P3_BATTERY_INFO_OPERATION_ID);
        router.registerReceiver(queued);

        // Header and payload go straight to handleData, skipping parsePacket and the manager.
        router.handleData(header(0, 4, 0));
        router.handleData(bytes(9, 0, 0, 0));
        assertArrayEquals(bytes(9, 0, 0, 0), queued.getResult());
        assertTrue(served.isEmpty());
        // Done, the queued receiver is dropped and the single one takes the next reply.
        router.handleData(header(0, 4, 0));
        router.handleData(bytes(8, 0, 0, 0));
        assertEquals(List.of("single"), served);

        FunctionOperation<ByteRequest, byte[]> refused = operation(router, P3_READ_SENSOR_ID_OPERATION_ID);
        router.registerReceiver(refused);
        // A nonzero status in the header ends the operation with that status and no result,
        // without waiting for the 12 announced bytes.
        router.handleData(header(3, 12, 128));
        assertEquals(3, refused.getStatus());
        assertNull(refused.getResult());
        // Its receiver is gone: a later header for its id finds no one.
        router.handleData(header(0, 12, 128));
        // No receiver took this header, so no packet length is set.
        assertNull(router.getPacketLength());
    }
}
