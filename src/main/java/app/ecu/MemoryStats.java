/*
 * Reads three 32-bit values (a version, used memory and free memory) from the buffer, also keeps
 * free memory as an unsigned long, and prints used memory.
 */
package app.ecu;

import java.nio.ByteBuffer;

final class MemoryStats {
    private int version;
    int usedMemory;
    long freeMemory;

    private int rawFree;

    MemoryStats(ByteBuffer buffer) {
        version = buffer.getInt();
        usedMemory = buffer.getInt();
        rawFree = buffer.getInt();
        freeMemory = Integer.toUnsignedLong(rawFree);
        System.out.format("Total Used Memory is %d\n", usedMemory);
    }
}
