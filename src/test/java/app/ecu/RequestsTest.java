/*
 * Checks the byte layouts of PSD requests, PSD replies and injection requests directly, with no
 * device. It covers little-endian fields, a three-byte scan time, listed against start-and-step
 * wavenumbers, and one byte that packs an injection's type and chunk.
 */
package app.ecu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.scan.op.PsdOperation.PsdRequest;
import app.scan.op.PsdOperation.PsdResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.jupiter.api.Test;

/**
 * How the PSD requests and replies are laid out on the wire.
 */
class RequestsTest {

  @Test
  void psdRequestPacksScanTimeInThreeBytesAndReadsBackFromTheSettingsBlock() {
    PsdRequest request = new PsdRequest(0x123456, (byte) 7, (byte) 2, (byte) 3, (byte) 4, (byte) 5);
    request.withOperationId((byte) 3);

    byte[] bytes = request.toBytes();

    // Operation id 3 comes first, then scan time 0x123456 as three bytes with the low byte first,
    // then the five settings bytes in order.
    assertArrayEquals(new byte[] {3, 0x56, 0x34, 0x12, 7, 2, 3, 4, 5}, bytes);
    // Offset 1 skips the operation id; the settings block takes 8 bytes.
    PsdRequest read = new PsdRequest(ByteBuffer.wrap(bytes, 1, 8));
    assertEquals(0x123456, read.scanTime);
    assertEquals(7, read.commonWaveNum);
    assertEquals(5, read.mode);
  }

  @Test
  void psdResponseReadsListedOrFixedPointWavenumbers() {
    // With commonWaveNum 0, two intensities are followed by two listed wavenumbers, all
    // little-endian doubles.
    ByteBuffer listed = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
        .putDouble(1.0).putDouble(2.0).putDouble(4000.0).putDouble(4100.0).flip();
    PsdResponse fromList = new PsdResponse((byte) 0, listed, 2, (byte) 0);
    assertArrayEquals(new double[] {1.0, 2.0}, fromList.intensities);
    assertArrayEquals(new double[] {4000.0, 4100.0}, fromList.wavenumbers);

    // Each wavenumber is ((x >> 3) * 10000) / 2^30, with x = x0 + i * step: 2^29 gives 625.
    ByteBuffer fixed = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN)
        .putDouble(1.0).putDouble(2.0).putDouble(3.0).putLong(1L << 29).putLong(1L << 30).flip();
    // Start is 2^29 and step is 2^30, so x is 2^29, 3 * 2^29 and 5 * 2^29, which give 625, 1875
    // and 3125.
    PsdResponse fromSteps = new PsdResponse((byte) 0, fixed, 3, (byte) 1);
    assertArrayEquals(new double[] {1.0, 2.0, 3.0}, fromSteps.intensities);
    assertArrayEquals(new double[] {625.0, 1875.0, 3125.0}, fromSteps.wavenumbers);
  }

  @Test
  void injectionPutsTypeInTheLowAndChunkInTheHighBitsAfterTheSettings() {
    PsdRequest settings = new PsdRequest(1000, (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 0);
    InjectionRequest request =
        new InjectionRequest((byte) 3, (byte) 0, settings, (short) 257, (byte) 28, 25.0);
    request.chunkIndex = 2;
    request.spectrum = new double[] {1.5, 2.5};

    ByteBuffer bytes = ByteBuffer.wrap(request.toBytes()).order(ByteOrder.LITTLE_ENDIAN);

    // 36 bytes: 1 leading byte, 8 of settings, 8 of temperature, 2 of point count, 1 of type and
    // chunk, and 16 for two doubles.
    assertEquals(36, bytes.limit());
    assertEquals(28, bytes.get(0));
    assertEquals(25.0, bytes.getDouble(9));
    assertEquals(257, bytes.getShort(17));
    // 0x23 is chunk 2 in the high four bits and type 3 in the low four.
    assertEquals(0x23, bytes.get(19));
    assertEquals(1.5, bytes.getDouble(20));
    assertEquals(2.5, bytes.getDouble(28));
  }
}
