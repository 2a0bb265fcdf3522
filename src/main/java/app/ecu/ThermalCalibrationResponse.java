/*
 * Parses a thermal-matrix reply: skips the header int, reads an unsigned short count (expected to
 * be 1028) and reads that many doubles. It publishes the flat array to the client's tempData and
 * splits each group of four into one column of a 4 × 257 matrix.
 */
package app.ecu;

import java.nio.ByteBuffer;

final class ThermalCalibrationResponse {
  public double[][] matrix;
  private double[] flattenedMatrix;

  public ThermalCalibrationResponse(EcuClient client, ByteBuffer buffer) {
    buffer.getInt();

    int actualDataLength = Short.toUnsignedInt(buffer.getShort());
    assert (actualDataLength == (257 * 4));

    flattenedMatrix = new double[actualDataLength];
    buffer.asDoubleBuffer().get(flattenedMatrix);

    client.tempData = flattenedMatrix;

    matrix = new double[4][257];

    for (int i = 0; i < flattenedMatrix.length / 4; ++i) {
      matrix[0][i] = flattenedMatrix[i << 2];
      matrix[1][i] = flattenedMatrix[(i << 2) + 1];
      matrix[2][i] = flattenedMatrix[(i << 2) + 2];
      matrix[3][i] = flattenedMatrix[(i << 2) + 3];
    }
  }
}
