package app.scanner.protocol;

import app.scanner.constants.ProtocolConstants;
import com.fazecast.jSerialComm.SerialPort;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns the scanner's serial port. It routes each incoming packet to the handler registered for its
 * service type and sends a scan request as a keep-alive every five seconds.
 */
@SuppressWarnings("SpellCheckingInspection")
public class SerialManager implements Closeable {
    private final byte[] scanRequest  = { (byte)0x53, (byte)0xA1 };
    private final byte[] resetRequest = { (byte)0x50, (byte)0xA1 };
    private final int baudRate = 1228800;
    private final int dataBits = 8;
    private final int stopBits = 1;
    private final int parity = SerialPort.NO_PARITY;
    public final byte[] delimiter = { (byte)'\r', (byte)'\n' }; // end of message

    /**
     * Holds one handler per service type. Registering a second handler with the same type replaces
     * the first.
     */
    private final HashMap<Protocol.ServiceType, ServiceHandler> serviceHandlers = new HashMap<>();

    private SerialPort port;
    private OutputStream outputStream;
    private ScheduledExecutorService scheduler;

    private final PacketLengthHandler lengthService = new PacketLengthHandler();
    private static ArrayList<Packet> receivedPackets = new ArrayList<>();

    private Packet partialPackage;
    private SerialPort txPort;
    private static int writeInProgress = 0;

    @SuppressWarnings("ReassignedVariable")
    public SerialManager() {
        // Registered up front so that the device's replies to length headers reach lengthService.
        serviceHandlers.put(Protocol.ServiceType.P3_PACKET_LENGTH_SERVICE, lengthService);
    }

    public final void onPacketReceived(Packet incomingPackage)  {
        // Joining fragments reads and writes partialPackage, so callers are serialised on this
        // lock.
        synchronized (serviceHandlers) {
            // Holds the pieces of the message in progress; a packet that starts a message drops
            // the earlier ones.
            if (partialPackage == null) {
                receivedPackets.clear();
            }
            // flow control packets are only used to notify the handlers about UART errors
            receivedPackets.add(incomingPackage);
            if (incomingPackage.type == Protocol.ServiceType.P3_FLOW_CONTROL_PACKET) {
                    // The first two payload bytes are a little-endian code: 1 means FIFO overflow
                    // and 2 means timeout. Other codes notify no one. This runs outside the try,
                    // so a payload under two bytes throws BufferUnderflowException to the caller.
                    switch (ByteBuffer.wrap(incomingPackage.data).order(ByteOrder.LITTLE_ENDIAN).getShort()) {
                        case 1 -> serviceHandlers.values()
                                .forEach(item -> item.onError(Protocol.SerialError.P3_UART_FIFO_OVERFLOW));
                        case 2 -> serviceHandlers.values()
                                .forEach(item -> item.onError(Protocol.SerialError.P3_UART_TIMEOUT));
                    }

                    // After a flow-control packet, any half-received fragment is discarded.
                    if (partialPackage != null) {
                        partialPackage = null;
                    }
                    return;
            }

            try {
                if (partialPackage != null) {
                    // The listener splits messages at CR LF, so a payload that contains CR LF
                    // arrives in two parts. Debug packets keep their delimiter, so no extra bytes
                    // are counted for them. Example: expected length 10, first part 4 bytes,
                    // second part 4 bytes gives 4+2+4=10.
                    var delimiterSize = incomingPackage.type == Protocol.ServiceType.P3_DEBUG_SERVICE ? 0 : delimiter.length;
                    if (partialPackage.data.length + (delimiterSize + incomingPackage.data.length) == serviceHandlers.get(partialPackage.type).getPacketLength()) {
                        // fullPackageLength == partialPackage.length + delimiterBytes + incomingPackage.length
                        var byteList = new ArrayList<Byte>();
                        // copy data from partial package
                        for (var item : partialPackage.data) {
                            byteList.add(item);
                        }
                        // insert delimiter between two packets
                        for (var item : delimiter) {
                            byteList.add(item);
                        }
                        // copy data from current package
                        for (int i = 0; i < incomingPackage.data.length - (delimiter.length - delimiterSize); i++) {
                            byteList.add(incomingPackage.data[i]);
                        }
                        incomingPackage.data = new byte[byteList.size()];

                        for (int i = 0; i < byteList.size(); i++) {
                            incomingPackage.data[i] = byteList.get(i);
                        }
                        // The joined data goes to the handler of the first fragment's type.
                        serviceHandlers.get(partialPackage.type).handleData(incomingPackage.data);
                        partialPackage = null;
                    } else {
                        // A length mismatch lands in the catch below, which only logs it. Both
                        // parts are dropped, so the next packet is read on its own.
                        partialPackage = null;
                        throw new NullPointerException();
                    }
                } else if (serviceHandlers.containsKey(incomingPackage.type)) {
                    var currentServiceHandler = serviceHandlers.get(incomingPackage.type);
                    var wantedPackageLength = currentServiceHandler.getPacketLength();
                    // A null length means the handler takes payloads of any size.
                    if (wantedPackageLength == null) {
                        serviceHandlers.get(incomingPackage.type).handleData(incomingPackage.data);
                    } else if (incomingPackage.data.length == wantedPackageLength) {
                        currentServiceHandler.handleData(incomingPackage.data);
                    } else if (incomingPackage.data.length < wantedPackageLength) {
                        // A shorter payload is held as the first fragment. The next
                        // non-flow-control packet is joined to it.
                        partialPackage = incomingPackage;
                    } else {
                        throw new NullPointerException();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * reset partialPackage and the packetlength service
     */
    public final void reset() {
        // Releases a waiting sendPacketWithLength call with false, so it returns without sending
        // the payload.
        partialPackage = null;
        if (lengthService.completionCallback != null) {
            lengthService.completionCallback.accept(Boolean.FALSE);
        }
        lengthService.remainingBytes = null;
        lengthService.completionCallback = null;
    }

    public final void registerService (ServiceHandler serviceHandler) {
        serviceHandlers.put(serviceHandler.getServiceType(), serviceHandler);
    }

    public final boolean sendPacket(byte[] dataToSend) {
        // The lock is shared with sendPacketWithLength, so a keep-alive never lands between a
        // length header and its payload. outputStream is null until findAndOpenPort succeeds.
        synchronized (outputStream) {
            var retVal = writeRaw(dataToSend);
            // The assert is checked only with -ea. Returns false unless every byte was accepted.
            assert retVal;
            return retVal;
        }
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public final boolean sendPacketWithLength(byte[] dataToSend) {
        // The header is 3 bytes: the service type, then the payload length as a little-endian
        // short. Example: 300 bytes gives type, 0x2C, 0x01. Lengths above 65535 keep only their
        // low 16 bits.
        var typeLengthPackageBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                .put(Protocol.ServiceType.P3_PACKET_LENGTH_SERVICE.serviceId)
                .putShort((short)dataToSend.length)
                .flip();

        synchronized (outputStream) {
            try {
                var lengthHandlerResult = new AtomicBoolean();
                var packageReceivedWait = new CountDownLatch(1);
                // Set before the header is written, so an early reply still finds the callback.
                lengthService.remainingBytes = dataToSend.length;
                lengthService.completionCallback = aBoolean -> {
                    lengthHandlerResult.set(aBoolean);
                    packageReceivedWait.countDown();
                };

                var retVal = writeRaw(PacketUtils.toBytes(typeLengthPackageBuffer));
                assert retVal;

                // Waits at most one minute for the device's answer. On timeout the payload is not
                // sent.
                if (!packageReceivedWait.await(1, TimeUnit.MINUTES)) {
                    return false;
                }

                // The payload is sent only when the length service reported true.
                if (lengthHandlerResult.get()) {
                    retVal = writeRaw(dataToSend);
                    assert retVal;
                    return retVal;
                } else {
                    return false;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();

                // If the wait is interrupted, keep-alive stops and the port is closed.
                if (port != null) {
                    stopKeepAlive();
                    closePort();
                }
            }
        }

        return false;
    }

    private boolean writeRaw(byte[] dataToSend) {
        assert writeInProgress == 0;
        writeInProgress = 1;
        int retVal;

        // Spins until the driver's output buffer is empty, then writes. txPort is null until a
        // port has been found.
        synchronized (txPort) {
            while (txPort.bytesAwaitingWrite() > 0) {
                // wait until pending data has been written
            }
            retVal = txPort.writeBytes(dataToSend, dataToSend.length);
        }

        writeInProgress = 0;

        // Success means every byte was accepted.
        return retVal == dataToSend.length;
    }

    /**
     * Searches the serial ports for the scanner and opens it.
     * @return true if successful, false if no port answered with the startup packet.
     * @throws InterruptedException if we were interrupted while waiting for the device's response.
     */
    @SuppressWarnings({"UnnecessaryLocalVariable", "ReassignedVariable"})
    public final boolean findAndOpenPort() throws InterruptedException {
        // Each port is configured, reopened and probed with a reset, a 50 ms pause and a scan
        // request. The first port whose reply holds the startup message is kept and the search
        // stops.
        for (var comPort : SerialPort.getCommPorts()) {
            comPort.clearRTS();
            comPort.clearDTR();
            comPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
            comPort.setComPortParameters(baudRate, dataBits, stopBits, parity);
            // Each semi-blocking read returns once data arrives, or after one second with 0 bytes.
            comPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 1_000, 1_000);

            var isComPortScanner = false;

            comPort.closePort();

            if (comPort.openPort()) {
                comPort.writeBytes(resetRequest, resetRequest.length);
                Thread.sleep(50);
                comPort.writeBytes(scanRequest, scanRequest.length);

                int readBytes = 0;
                int currentIterationReadBytes;
                byte[] inputPackage = new byte[2048];
                do {
                    // Appends after the bytes already read. The loop ends on an empty read or when
                    // 2048 bytes are full.
                    currentIterationReadBytes = comPort.readBytes(inputPackage, inputPackage.length - readBytes, readBytes);
                    readBytes += currentIterationReadBytes;
                } while (currentIterationReadBytes != 0 && readBytes < inputPackage.length);

                if (readBytes != 0) {
                    //Processes the read data
                    //Create a list to store the processed data
                    var result = new ArrayList<byte[]>();

                    //If the delimiter is null there is no list, if it has a length of 0 the entire input array is the only entry
                    if (delimiter == null) {
                        result = null;
                    } else if (delimiter.length == 0) {
                        result.add(inputPackage);
                    } else {
                        //Initialize a variable to keep track of the current position in the input array
                        int position = 0;
                        //Initialize a variable to keep track of the current position in the delimiter array
                        int d = 0;

                        //Iterate through the input array
                        for (int i = 0; i < inputPackage.length; i++) {
                            //If the current byte in the input array matches the current byte in the delimiter array, increment the delimiter position
                            if (inputPackage[i] == delimiter[d]) {
                                d++;
                            } else {
                                // A CR that no LF follows starts no delimiter, unless it is the
                                // first byte of the next one.
                                d = inputPackage[i] == delimiter[0] ? 1 : 0;
                            }

                            //If the delimiter position is equal to the length of the delimiter array, add the current range of bytes to the result list
                            if (d == delimiter.length) {
                                // Each piece keeps its delimiter, and parsePacket strips it later.
                                result.add(Arrays.copyOfRange(inputPackage, position, i + 1));
                                //Update the position to the current position + 1
                                position = i + 1;
                                //Reset the delimiter position to 0
                                d = 0;
                            }
                        }

                        //Add the bytes after the last delimiter to the result list
                        if (position != delimiter.length) {
                            // The remaining bytes, including the unused zero-filled end of the
                            // buffer, form the last piece.
                            result.add(Arrays.copyOfRange(inputPackage, position, inputPackage.length));
                        }
                    }

                    //Parse each split packet
                    for (var item : result) {
                        var currentPackage = PacketUtils.parsePacket(item, this.delimiter);
                        switch (currentPackage.type) {
                            case P3_STARTUP_SERVICE -> {
                                if (Arrays.equals(currentPackage.data, ProtocolConstants.STARTUP_MESSAGE)) { // is valid scan package
                                    port = comPort;
                                    isComPortScanner = true;
                                }
                            }
                            case P3_DEBUG_SERVICE -> {
                                // Probing requires a debug handler to be registered, because a
                                // missing one throws NullPointerException here.
                                serviceHandlers.get(Protocol.ServiceType.P3_DEBUG_SERVICE).handleData(currentPackage.data);
                            }
                        }
                    }
                }

                if (isComPortScanner) {
                    // We found the actual device we were looking for
                    break;
                } else {
                    comPort.closePort();
                }
            }
        }


        // From here on, incoming data arrives through SerialDataListener. txPort and outputStream
        // are assigned only for the found port.
        if (port != null) {
            port.addDataListener(new SerialDataListener(this));

            txPort = port;
            outputStream = port.getOutputStream();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Each call creates a new scheduler. The first keep-alive is sent at once, then every five
     * seconds.
     */
    public final void startKeepAlive() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(this::sendKeepAlive, 0, 5, TimeUnit.SECONDS);
    }

    /**
     * Returns true when nothing is running. If the task has not ended within ten seconds, it
     * returns false and keeps the scheduler so a later call can wait again.
     */
    public final boolean stopKeepAlive() {
        if (scheduler == null) {
            return true;
        }

        try {
            scheduler.shutdown();
            boolean success;
            if (success = scheduler.awaitTermination(10, TimeUnit.SECONDS)) {
                scheduler = null;
            }

            return success;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void sendKeepAlive() {
        sendPacket(scanRequest);
    }

    /**
     * Unread input is drained before closing. Does nothing when no port is open.
     */
    private void closePort() {
        if (port == null) {
            return;
        }

        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        port.removeDataListener();
        // flush incoming packets
        if (port.bytesAvailable() > 0) {
            byte[] readBuffer = new byte[port.bytesAvailable()];
            port.readBytes(readBuffer, readBuffer.length);
        }
        port.closePort();

        outputStream = null;
        port = null;
    }

    /**
     * Close device.
     */
    @Override
    public void close() {
        // Keep-alive stops first so that none is sent after the reset request.
        stopKeepAlive();

        if (port != null) {
            sendPacket(resetRequest);
        }

        closePort();
    }
}
