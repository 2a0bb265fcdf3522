/*
 * Parses the additional-coefficients reply. It skips a header int, reads a count (expected to be
 * 18) and reads that many doubles. It then splits them into a 2 × 9 matrix: even positions go to
 * row 0 and odd positions to row 1.
 */
package app.ecu;

import java.nio.ByteBuffer;

final class AdditionalCalibrationResponse {
  public double[][] matrix;

  public AdditionalCalibrationResponse(ByteBuffer buffer) {
    buffer.getInt();
    int actualDataLength = buffer.getShort();

    assert (actualDataLength == 18);
    double[] flattenedMatrix = new double[actualDataLength];
    buffer.asDoubleBuffer().get(flattenedMatrix);

    matrix = new double[2][9];

    for (int i = 0; i < flattenedMatrix.length / 2; ++i) {
      matrix[0][i] = flattenedMatrix[i << 1];
      matrix[1][i] = flattenedMatrix[(i << 1) + 1];
    }
  }
}
