/*
 * Runs a PSD scan request. modifyInput stamps this operation's id onto the PsdRequest and keeps it
 * in request, which resolveLength and buildPsd read, so both need execute to have run first.
 * resolveLength treats the reply header size as the measurement count and computes the payload
 * bytes, and generateResult decodes them into a PsdResponse. PsdRequest has a 9-byte outgoing form
 * and an 8-byte form read back from replies.
 */
package app.scan.op;

import app.scanner.protocol.PacketUtils;
import app.scanner.protocol.Protocol.OperationId;
import app.scanner.protocol.ResponseRouter;

import com.google.gson.annotations.SerializedName;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PsdOperation extends AbstractOperation {
    protected PsdRequest request;
    protected int numMeasurements;

    public PsdOperation(ResponseRouter serviceHandler, OperationId operationId) {
        super(serviceHandler, operationId);
    }

    @Override
    protected int resolveLength(int inputLength) {
        this.numMeasurements = inputLength;
        int outputLength;
        // With commonWaveNum 0, each point carries a wavenumber and takes 16 bytes, so 100 points
        // give 1600. Otherwise each point takes one double, plus an 8-byte start and an 8-byte
        // step: (100 + 2) * 8 = 816.
        if (request.commonWaveNum == 0) {
            outputLength = inputLength << 4;
        } else {
            outputLength = (inputLength + 2) << 3;
        }
        int returnedLength = PacketUtils.alignToChunk(outputLength, 20);
        System.out.format("Returned PSD Length is %d\n", returnedLength);
        return returnedLength;
    }

    protected PsdResponse buildPsd(ByteBuffer byteBuffer) {
        PsdResponse result = new PsdResponse((byte) getStatus(), byteBuffer, numMeasurements, this.request.commonWaveNum);
        System.out.println("GOT PSD");
        return result;
    }

    protected PsdRequest prepareRequest(PsdRequest inputParameter) {
        // Mutates the caller's request, narrowing the operation id to a byte.
        inputParameter.withOperationId((byte) getOperation().getOperationId());
        request = inputParameter;
        return inputParameter;
    }

    @Override
    public final boolean isSinglePacket() {
        return false;
    }

    @Override
    protected Request modifyInput(Request inputParameter) {
        return prepareRequest((PsdRequest) inputParameter);
    }

    @Override
    protected Object generateResult(ByteBuffer buffer) {
        return buildPsd(buffer);
    }

    public static class PsdRequest implements Request<Byte> {
        /**
         * SerializedName lets Gson map JSON keys with these names onto the public fields.
         */
        @SerializedName("operationId")
        public byte operationId;

        @SerializedName("scanTime")
        public int scanTime;
        @SerializedName("commonWaveNum")
        public byte commonWaveNum;
        @SerializedName("opticalGain")
        public byte opticalGain;
        @SerializedName("apodizationSel")
        public byte apodizationSel;
        @SerializedName("zeroPadding")
        public byte zeroPadding;
        @SerializedName("mode")
        public byte mode;

        public PsdRequest(int scanTime, byte commonWaveNum, byte opticalGain, byte apodizationSel, byte zeroPadding, byte mode) {
            this.scanTime = scanTime;
            this.commonWaveNum = commonWaveNum;
            this.opticalGain = opticalGain;
            this.apodizationSel = apodizationSel;
            this.zeroPadding = zeroPadding;
            this.mode = mode;
        }

        public PsdRequest(ByteBuffer buffer) {
            // scanTime is a 24-bit little-endian unsigned value, so the bytes 0x10, 0x27, 0x00
            // give 10000; five single bytes follow, for 8 bytes read in all.
            this.scanTime = Byte.toUnsignedInt(buffer.get()) | Byte.toUnsignedInt(buffer.get()) << 8 | Byte.toUnsignedInt(buffer.get()) << 16;
            this.commonWaveNum = buffer.get();
            this.opticalGain = buffer.get();
            this.apodizationSel = buffer.get();
            this.zeroPadding = buffer.get();
            this.mode = buffer.get();
        }

        @Override
        public byte[] toBytes() {
            System.out.println("Sending PSD Request");
            // The absolute put at index 4 does not move the position, which stays at 5 after
            // putInt, so opticalGain, apodizationSel, zeroPadding and mode land at offsets 5 to 8
            // in a 9-byte packet.
            ByteBuffer rawBuffer = ByteBuffer.allocate(9)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .put(this.operationId)
                    // offset 1
                    .putInt(this.scanTime)
                    // commonWaveNum overwrites the top byte of scanTime at index 4
                    .put(4, this.commonWaveNum)
                    .put(this.opticalGain)
                    .put(this.apodizationSel)
                    .put(this.zeroPadding)
                    .put(this.mode)
                    .flip();
            byte[] data = new byte[rawBuffer.remaining()];
            rawBuffer.get(data);
            return data;
        }

        /**
         * Unboxes the new id and returns this so the call can be chained.
         */
        public Request<Byte> withOperationId(final Byte newOperationId) {
            this.operationId = newOperationId;
            return this;
        }
    }

    public static class PsdResponse {

        private byte status;
        public double[] intensities;
        public double[] wavenumbers;

        public PsdResponse(byte status, ByteBuffer buffer, int numMeasurements, byte commonWaveNum) {
            this.status = status;
            // Intensities always come first; with commonWaveNum 0, all numMeasurements wavenumbers
            // follow them as doubles.
            if (commonWaveNum == 0) {
                this.intensities = new double[numMeasurements]; // numMeasurements * 8
                this.wavenumbers = new double[numMeasurements]; // numMeasurements * 8
                // The double view has its own position and takes the byte buffer's order, so these
                // reads leave the underlying buffer's position unchanged.
                buffer.asDoubleBuffer().get(intensities).get(wavenumbers);
            } else {
                this.intensities = new double[numMeasurements]; // numMeasurements * 8
                for (int i = 0; i < intensities.length; i++)
                    intensities[i] = buffer.getDouble();

                // The start and step are fixed-point longs, and this branch needs numMeasurements
                // to be at least 1 for long_wvn[0].
                long x_initial = buffer.getLong();
                long x_step = buffer.getLong();

                long[] long_wvn = new long[numMeasurements];
                long_wvn[0] = x_initial;
                for (int i = 1; i < long_wvn.length; i++)
                    long_wvn[i] = long_wvn[i - 1] + x_step;

                this.wavenumbers = new double[numMeasurements];
                for (int i = 0; i < wavenumbers.length; i++)
                    wavenumbers[i] = ((double) ((long_wvn[i] >> 3) * 10000L) / 1073741824);
            }
        }
    }
}
