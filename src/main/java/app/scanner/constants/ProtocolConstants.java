package app.scanner.constants;

/**
 * Constants shared by the port search and the startup service.
 */
public final class ProtocolConstants {
    /**
     * Data of the startup packet the device sends after each reset. One byte long, since
     * StartupServiceHandler takes startup packets of exactly one byte.
     */
    public static final byte[] STARTUP_MESSAGE = { (byte)0x01 };
}
