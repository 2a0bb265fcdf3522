/*
 * Serializes the coefficients as a little-endian packet: an opcode byte, a short count, zero
 * padding up to offset 20, then each coefficient as a double.
 */
package app.ecu;

import app.scan.op.Request;
import app.scanner.protocol.PacketUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Request carrying the additional calibration coefficients.
 */
final class AdditionalCoefficientsRequest implements Request<Byte> {
  /**
   * Set by the caller after construction; writeAdditionalCalibration assigns it before the request
   * is sent.
   */
  byte opCode;
  private double[] coefficients;

  AdditionalCoefficientsRequest(double[] data) {
    coefficients = data;
  }

  @Override
  public byte[] toBytes() {
    final ByteBuffer buffer = ByteBuffer
        .allocate(20 + coefficients.length * Double.BYTES)
        .order(ByteOrder.LITTLE_ENDIAN)
        .put(opCode)
        .putShort((short) coefficients.length);

    // allocate leaves bytes 3 to 19 at zero, so the doubles start at offset 20; 18 coefficients
    // make a 20 + 144 = 164-byte packet.
    buffer.position(20);
    for (double dataItem : coefficients) {
      buffer.putDouble(dataItem);
    }
    buffer.flip();

    return PacketUtils.toBytes(buffer);
  }
}
