/*
 * Relays bytes of the debug service to one TCP client, or to stdout while no client is connected.
 * The public constructor opens a listening socket, submits a blocking accept to a single-thread
 * executor, and registers with the SerialManager, which then calls handleData. The volatile
 * connected flag is shared between that accept task and the caller of handleData. The task sets it
 * once accept returns, and a failed write clears it and queues a fresh accept on the same
 * executor. close() shuts the client first, then the listening socket, then the executor.
 */
package app.scanner.protocol;

import app.scanner.protocol.Protocol.SerialError;
import app.scanner.protocol.Protocol.ServiceType;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class DebugConsole implements ServiceHandler {
    private final int debugPort = 65432;
    private volatile boolean connected = false;
    private ServerSocket serverSocket;
    private volatile Socket clientSocket;
    private ExecutorService executor;

    /**
     * Chains to the private constructor first, so the socket and the accept task exist before the
     * manager can route data here.
     */
    public DebugConsole(SerialManager manager, int debugLogPort) {
        this(debugLogPort);
        manager.registerService(this);
    }

    /**
     * Listens on the given port and accepts one debug client in the background.
     * Until a client is connected, debug data is printed to stdout.
     */
    private DebugConsole(int debugLogPort) {
        // If the port cannot be bound, executor stays null and connected stays false, so every
        // message goes to stdout; close() checks both fields for null.
        try {
            serverSocket = new ServerSocket(debugLogPort);
            executor = Executors.newSingleThreadExecutor();
            executor.submit(() -> connected = acceptConnection());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean acceptConnection() {
        try {
            clientSocket = serverSocket.accept();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final ServiceType getServiceType() {
        return ServiceType.P3_DEBUG_SERVICE;
    }

    @Override
    public final void handleData(byte[] incomingMessage) {
        int ctr = 0;
        // Kept bytes are packed from the front and ctr counts them, so only the first ctr bytes
        // are written or printed. For input {10, 19, 20}, XOFF is printed, ctr ends at 2, and {10,
        // 20} is sent.
        byte[] newMessage = new byte[incomingMessage.length];
        // Flow control bytes (XOFF = 19, XON = 17) are reported and left out of newMessage.
        for (byte b: incomingMessage) {
            if (b == 19) {
                System.out.println("XOFF");
            } else if (b == 17) {
                System.out.println("XON");
            } else {
                newMessage[ctr++] = b;
            }
        }

        if (connected) {
            try {
                clientSocket.getOutputStream().write(newMessage, 0, ctr);
            } catch (IOException e) {
                e.printStackTrace();
                // Output goes to stdout from here on, until connected is set true again by the
                // next accept, which runs on the executor that close() shuts down.
                connected = false;
                try {
                    clientSocket.close();
                } catch (IOException closeFailure) {
                    closeFailure.printStackTrace();
                }
                executor.submit(() -> connected = acceptConnection());
            }
        } else {
            System.out.print(new String(newMessage, 0, ctr, StandardCharsets.UTF_8));
        }
    }

    @Override
    public final boolean wantsPacket(byte[] requestPacket) {
        return false;
    }

    @Override
    public final Integer getPacketLength() {
        return null;
    }

    @Override
    public final void close() throws IOException {
        // Without a client only the listening socket is closed, which makes a pending accept
        // throw, so acceptConnection returns false.
        if (connected) {
            clientSocket.shutdownInput();
            clientSocket.shutdownOutput();
            clientSocket.close();
        }

        if (serverSocket != null) {
            serverSocket.close();
        }

        try {
            if (executor != null) {
                executor.shutdown();
                // Waits at most one second for the accept task; whether it finished is not
                // checked.
                executor.awaitTermination(1, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onError(SerialError serialError) {
        // No-op.
    }
}
