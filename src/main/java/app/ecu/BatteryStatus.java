/*
 * Decodes a fixed 63-byte battery and device status record from the buffer's current position and
 * byte order. Unsigned 16- and 32-bit values are widened into int and long fields so they never
 * read as negative. Three 4-byte blocks are skipped, and the constructor prints the battery
 * percentage.
 */
package app.ecu;

import java.nio.ByteBuffer;

final class BatteryStatus {
    private int versionMajor;
    private short statusFlags;
    private int deviceCode;
    private int firmwareRev;
    private int hardwareRev;
    private int serialPrefix;
    private int protocolRev;
    private int bootCount;
    private int errorCount;
    private int warningCount;
    private int cycleCount;
    private int temperatureRaw;
    private int voltageRaw;
    private int currentRaw;
    private long uptimeSeconds;
    private long resetCount;
    private long totalEnergy;
    private long maxEnergy;
    private long minEnergy;
    private int batteryPercent;
    private int checksum;

    /**
     * Every field is read in sequence, so each offset depends on the reads before it; fewer than
     * 63 remaining bytes throw BufferUnderflowException partway through.
     */
    public BatteryStatus(ByteBuffer buffer) {
        buffer.getInt(); //chomp off the first 4 bytes
        versionMajor = Short.toUnsignedInt(buffer.getShort());
        // Kept as a signed short, unlike the fields around it, so a set bit 15 shows up as a
        // negative value.
        statusFlags = buffer.getShort();
        deviceCode = Short.toUnsignedInt(buffer.getShort());
        firmwareRev = Short.toUnsignedInt(buffer.getShort());
        hardwareRev = Short.toUnsignedInt(buffer.getShort());
        serialPrefix = Short.toUnsignedInt(buffer.getShort());
        protocolRev = Short.toUnsignedInt(buffer.getShort());
        bootCount = Short.toUnsignedInt(buffer.getShort());
        // Skips 4 bytes between the two runs of 16-bit counters; removing it would shift every
        // later field.
        buffer.getInt();
        errorCount = Short.toUnsignedInt(buffer.getShort());
        warningCount = Short.toUnsignedInt(buffer.getShort());
        cycleCount = Short.toUnsignedInt(buffer.getShort());
        temperatureRaw = Short.toUnsignedInt(buffer.getShort());
        voltageRaw = Short.toUnsignedInt(buffer.getShort());
        currentRaw = Short.toUnsignedInt(buffer.getShort());
        uptimeSeconds = Integer.toUnsignedLong(buffer.getInt());
        buffer.getInt();
        resetCount = Integer.toUnsignedLong(buffer.getInt());
        totalEnergy = Integer.toUnsignedLong(buffer.getInt());
        maxEnergy = Integer.toUnsignedLong(buffer.getInt());
        minEnergy = Integer.toUnsignedLong(buffer.getInt());
        batteryPercent = Byte.toUnsignedInt(buffer.get());
        checksum = Short.toUnsignedInt(buffer.getShort());
        System.out.format("Battery percentage is %d\n", batteryPercent);
    }
}
