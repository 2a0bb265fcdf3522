/*
 * Parses a stored PSD scan: a header word, a type byte, the echoed request and a timestamp, then
 * the spectrum, whose point count comes from totalLength.
 */
package app.ecu;

import app.scan.op.PsdOperation;

import java.nio.ByteBuffer;

public final class PsdScan {
    private int headerWord;
    private byte typeCode;
    private PsdOperation.PsdRequest psdRequest;
    private int timestamp;
    private PsdOperation.PsdResponse psdData;

    public PsdScan(ByteBuffer buffer, int totalLength) {
        this.headerWord = buffer.getInt();
        this.typeCode = buffer.get();
        this.psdRequest = new PsdOperation.PsdRequest(buffer);
        this.timestamp = buffer.getInt();
        // For example, a totalLength of 813 gives 100; commonWaveNum 0 halves that to 50 (an
        // intensity and a wavenumber per point), otherwise 2 are removed for the start and step
        // values, giving 98.
        int numMeasurements = (totalLength - 4 - 1 - 8) / 8;
        if (this.psdRequest.commonWaveNum == 0) {
            numMeasurements /= 2;
        } else {
            numMeasurements -= 2;
        }
        this.psdData = new PsdOperation.PsdResponse((byte) 0, buffer, numMeasurements, this.psdRequest.commonWaveNum);
    }
}
