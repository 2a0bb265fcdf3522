/*
 * Extends the PSD settings with one spectrum-injection chunk. toBytes writes the parent's settings
 * bytes, the temperature double and the total PSD length. It then writes one byte packing the
 * injection type (low nibble) with the chunk index (high nibble), followed by the chunk's doubles
 * from offset 20.
 */
package app.ecu;

import app.scan.op.PsdOperation.PsdRequest;
import app.scan.op.Request;
import app.scanner.protocol.PacketUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class InjectionRequest extends PsdRequest {
  private byte injectionType;
  byte chunkIndex;
  private Short psdLength;
  private Double temperature;

  double[] spectrum;

  public InjectionRequest(
      byte injectionType,
      byte injectionStep,
      PsdRequest settings,
      Short psdLength,
      byte operationId,
      double temperature) {
    super(settings.scanTime, settings.commonWaveNum, settings.opticalGain, settings.apodizationSel,
        settings.zeroPadding, settings.mode);
    this.injectionType = injectionType;
    chunkIndex = 0;
    this.operationId = operationId;
    this.psdLength = psdLength;
    this.temperature = temperature;
  }

  @Override
  public final Request<Byte> withOperationId(Byte operationID) {
    operationId = operationID;
    return this;
  }

  @Override
  public byte[] toBytes() {
    byte[] settingsBytes = super.toBytes();
    final ByteBuffer buffer = ByteBuffer
        .allocate(20 + spectrum.length * Double.BYTES)
        .order(ByteOrder.LITTLE_ENDIAN);

    buffer.put(settingsBytes)
        .putDouble(temperature)
        .putShort(psdLength)
        .put((byte) (this.injectionType | (this.chunkIndex << 4)));
    // The header must end by offset 20, so super.toBytes may yield at most 9 bytes. The double
    // view does not move this buffer's position, which is why it is moved past the spectrum before
    // flip.
    buffer.position(20);
    buffer.asDoubleBuffer().put(spectrum);
    buffer.position(20 + spectrum.length * Double.BYTES);

    return PacketUtils.toBytes(buffer.flip());
  }
}
