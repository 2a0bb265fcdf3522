/*
 * Runs a PSD operation whose reply decodes as a CalibrationResult: the PSD spectrum, then a
 * calibration block holding an echoed request and two raw coefficients, which averageAtTemperature
 * converts and averages.
 */
package app.scan.op;

import app.calc.Conversions;
import app.ecu.EcuClient.AmbientTemperature;
import app.scanner.protocol.PacketUtils;
import app.scanner.protocol.Protocol.OperationId;
import app.scanner.protocol.ResponseRouter;

import java.nio.ByteBuffer;

public class CalibrationOperation extends PsdOperation {

    public CalibrationOperation(ResponseRouter serviceHandler, OperationId operationId) {
        super(serviceHandler, operationId);
    }

    private CalibrationResult buildResult(ByteBuffer byteBuffer) {
        // The status is narrowed to a byte, and numMeasurements must already have been set by
        // resolveLength.
        return new CalibrationResult((byte) getStatus(), byteBuffer, numMeasurements, this.request.commonWaveNum);
    }

    @Override
    protected final int resolveLength(int inputLength) {
        // Takes the measurement count from the reported size, so an inputLength of 823 gives (823
        // - 23) / 8 - 2 = 98. The returned length is inputLength rounded by alignToChunk with a
        // chunk of 20.
        this.numMeasurements = (inputLength - 23) / 8 - 2;
        System.out.printf("Calibration PSD numMeasurements = %d\n", numMeasurements);
        return PacketUtils.alignToChunk(inputLength, 20);
    }

    @Override
    protected final PsdResponse buildPsd(ByteBuffer buffer) {
        return buildResult(buffer);
    }

    @Override
    protected final Object generateResult(ByteBuffer buffer) {
        return buildResult(buffer);
    }

    public static final class CalibrationResult extends PsdResponse {
        private PsdRequest requestBlock;
        private int coefficientA;
        private int coefficientB;
        private double valueA;
        private double valueB;

        public CalibrationResult(byte status, ByteBuffer buffer, int numMeasurements, byte commonWaveNum) {
            super(status, buffer, numMeasurements, commonWaveNum);
            // After the spectrum, one byte is skipped, and a 32-bit count and a 16-bit length are
            // read and discarded to advance the buffer; the length check runs only when assertions
            // are enabled.
            buffer.get();
            long calibrationCount = Integer.toUnsignedLong(buffer.getInt());
            int dataLength = Short.toUnsignedInt(buffer.getShort());
            assert dataLength == numMeasurements;

            this.requestBlock = new PsdRequest(buffer);
            this.coefficientA = buffer.getInt();
            this.coefficientB = buffer.getInt();
        }

        /**
         * Converts both coefficients at the given temperature, caches them in valueA and valueB,
         * and returns their mean, so 10.0 and 20.0 give 15.0.
         */
        public final double averageAtTemperature(AmbientTemperature ambientTemp) {
            this.valueA = Conversions.convert(this.coefficientA, ambientTemp);
            this.valueB = Conversions.convert(this.coefficientB, ambientTemp);
            return (this.valueB + this.valueA) / 2.0;
        }
    }

}
