/*
 * Tests how EcuClient finds, keeps and lets go of its connection. It covers initialize failing
 * with no device process running, a request the device reports lost to a FIFO overflow still
 * getting its answer, and close resetting the device and freeing the debug port for a new client.
 */
package app.ecu;

import static app.ecu.DeviceStandIn.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import org.junit.jupiter.api.Test;

/**
 * Finding the port, losing a request on the serial line, and closing.
 */
class ConnectionTest {
  private static final int DEBUG_PORT = 47312;

  @Test
  void initializeIsFalseWhenNoPortAnswers() throws Exception {
    EcuClient client = new EcuClient(DEBUG_PORT);
    assertFalse(client.initialize());
    client.close();
  }

  @Test
  void requestLostToFifoOverflowIsSentAgainAndAnswered() throws Exception {
    try (DeviceStandIn device = new DeviceStandIn("--overflow", "1")) {
      EcuClient client = new EcuClient(DEBUG_PORT);
      assertTrue(client.initialize());

      int percentage = json(client.getBatteryPercentage()).get("percentage").getAsInt();

      // Time 0 accepts the line whenever it came; await has no timeout, so a missing line blocks
      // the test rather than failing it.
      device.await("request 1 lost: FIFO overflow", 0);
      assertEquals(Integer.parseInt(device.await("battery info: (\\d+) %", 0).group(1)),
          percentage);
      client.close();
    }
  }

  @Test
  void closeResetsTheDeviceAndReleasesPortAndConsole() throws Exception {
    try (DeviceStandIn device = new DeviceStandIn()) {
      EcuClient client = new EcuClient(DEBUG_PORT);
      assertTrue(client.initialize());
      // Taken before close so that await skips reset lines printed before it.
      long since = System.nanoTime();

      client.close();

      device.await("reset \\(reset request\\)", since);
      // Binding succeeds only if close freed the console's port; the socket is closed at once so
      // the client below can use the port.
      new ServerSocket(DEBUG_PORT).close();
      EcuClient again = new EcuClient(DEBUG_PORT);
      assertTrue(again.initialize());
      again.close();
    }
  }
}
