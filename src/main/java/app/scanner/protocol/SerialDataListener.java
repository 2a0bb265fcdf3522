/*
 * Takes each message from jSerialComm's data-received events, parses it with the manager's
 * delimiter and passes the packet to the SerialManager given at construction.
 */
package app.scanner.protocol;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortMessageListener;

public final class SerialDataListener implements SerialPortMessageListener {
    private SerialManager manager;
    public SerialDataListener(SerialManager manager) {
        this.manager = manager;
    }

    @Override
    public final byte[] getMessageDelimiter() {
        return manager.delimiter;
    }

    @Override
    public final boolean delimiterIndicatesEndOfMessage() {
        return true;
    }

    @Override
    public final int getListeningEvents() { return SerialPort.LISTENING_EVENT_DATA_RECEIVED; }

    @Override
    public final void serialEvent(SerialPortEvent event) {
        byte[] incomingBytes = event.getReceivedData();

        // Runs on jSerialComm's event thread.
        var message = PacketUtils.parsePacket(incomingBytes, manager.delimiter);
        manager.onPacketReceived(message);
    }
}
