/*
 * Anything sendable: execute passes the value from toBytes straight to sendPacket.
 */
package app.scan.op;

public interface Request<T> {
    byte[] toBytes();
}
