/*
 * Reads the safety status and turns the 64-bit flag word in the response header into a list of
 * flags. parseLength runs first, when the header arrives. It takes the length from the superclass,
 * reads the flags, and for a nonzero header type fills result. onDataComplete later only checks
 * the operation number and reports when no flag is set.
 */
package app.scanner.protocol;

import app.scan.op.SimpleOperation;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SafetyStatusOperation extends SimpleOperation<ArrayList<SafetyStatusOperation.SafetyStatusFlag>> {

    private Long statusFlags;

    /**
     * Each of the 24 masks is a single distinct bit, 1 through 2^23, so a flag is listed exactly
     * when its bit is set in statusFlags; higher bits of the word match no flag.
     */
    public enum SafetyStatusFlag {
        SAFETY_STATUS_CELL_UNDER_VOLTAGE               (1L),
        SAFETY_STATUS_CELL_OVER_VOLTAGE                (2L),
        SAFETY_STATUS_OVER_CURRENT_IN_CHARGE           (4L),
        SAFETY_STATUS_OVER_CURRENT_IN_DISCHARGE        (8L),
        SAFETY_STATUS_OVER_LOAD_IN_DISCHARGE           (16L),
        SAFETY_STATUS_SHORT_CIRCUIT_IN_CHARGE          (32L),
        SAFETY_STATUS_SHORT_CIRCUIT_IN_DISCHARGE       (64L),
        SAFETY_STATUS_OVER_TEMPERATURE_IN_CHARGE       (128L),
        SAFETY_STATUS_OVER_TEMPERATURE_IN_DISCHARGE    (256L),
        SAFETY_STATUS_OVER_TEMPERATURE_IN_FET          (512L),
        SAFETY_STATUS_UNDER_TEMPERATURE_IN_CHARGE      (1024L),
        SAFETY_STATUS_UNDER_TEMPERATURE_IN_DISCHARGE   (2048L),
        SAFETY_STATUS_SBS_WATCH_DOG                    (4096L),
        SAFETY_STATUS_PRE_CHARGE_TIMEOUT               (8192L),
        SAFETY_STATUS_FAST_CHARGE_TIMEOUT              (16384L),
        SAFETY_STATUS_OVER_CHARGE_ALERT                (32768L),
        SAFETY_STATUS_OVER_CHARGE                      (65536L),
        SAFETY_STATUS_OVER_CHARGING_VOLTAGE            (131072L),
        SAFETY_STATUS_OVER_CHARGING_CURRENT            (262144L),
        SAFETY_STATUS_OVER_PRE_CHARGING_CURRENT        (524288L),
        SAFETY_STATUS_OPERATION_PRES_LOW               (1048576L),
        SAFETY_STATUS_CALIBRATION_MODE_ENABLED         (2097152L),
        SAFETY_STATUS_XCHG_ENABLED                     (4194304L),
        SAFETY_STATUS_XDISCHG_ENABLED                  (8388608L);

        final Long mask;

        SafetyStatusFlag(Long value){
            mask = value;
        }
    }

    public SafetyStatusOperation(ResponseRouter serviceHandler) {
        super(serviceHandler, Protocol.OperationId.P3_READ_SAFETY_STATUS_ERRORS_OPERATION_ID);
    }

    @Override
    public final int parseLength(PacketHeader preamble) {
        int retVal = super.parseLength(preamble);
        // Reads 8 bytes at the buffer position left by super.parseLength, in the buffer's own byte
        // order.
        this.statusFlags = preamble.buffer.getLong();

        // With type 0, result is not touched. Otherwise flags are added in declaration order: a
        // word of 5 sets bits 1 and 4, giving CELL_UNDER_VOLTAGE then OVER_CURRENT_IN_CHARGE.
        if (preamble.type != 0) {
            this.result = new ArrayList<>();
            for (SafetyStatusFlag error: SafetyStatusFlag.values()) {
                if ((this.statusFlags & error.mask) != 0) {
                    System.out.println(error);
                    this.result.add(error);
                }
            }
        }
        return retVal;
    }

    @Override
    protected final int computeLength(short length) {
        // The header length is used as is, widened from short to int.
        return length;
    }

    @Override
    public final void onDataComplete(ByteBuffer fullMessage) {
        // Runs only with assertions enabled, so getInt moves the buffer position only then.
        // statusFlags must already have been set by parseLength, since it is unboxed below.
        assert (fullMessage.getInt() == this.getOperation().getOperationId());

        if (statusFlags == 0) {
            System.out.print("No Safety Status Errors Detected\n");
        }
    }
}
