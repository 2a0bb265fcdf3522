/*
 * Serializes the thermal compensation state as five little-endian bytes: the opcode byte, which
 * the caller sets before sending, then the short state widened to an int.
 */
package app.ecu;

import app.scan.op.Request;
import app.scanner.protocol.PacketUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class ThermalStateRequest implements Request<Integer> {
  byte opCode;
  private short thermalState;

  public ThermalStateRequest(short thermalState) {
    this.thermalState = thermalState;
  }

  @Override
  public byte[] toBytes() {
    final ByteBuffer buffer = ByteBuffer
        .allocate(Byte.BYTES + Integer.BYTES)
        .order(ByteOrder.LITTLE_ENDIAN)
        .put(opCode)
        .putInt(thermalState)
        .flip();

    return PacketUtils.toBytes(buffer);
  }
}
