package app;

import app.ecu.EcuClient;
import com.google.gson.Gson;

/**
 * The caller's part: connects to the scanner, runs a PSD, reads the battery and the sensor id,
 * prints the results as JSON and closes. The argument is the debug console's TCP port.
 */
public final class Example {
  public static void main(String[] args) throws Exception {
    EcuClient client = new EcuClient(args.length > 0 ? Integer.parseInt(args[0]) : 65432);
    client.setResetHandler((unused) -> System.out.println("Scanner reset"));

    if (client.initialize()) {
      Gson gson = new Gson();
      System.out.println("PSD: " + gson.toJson(client.runPsd(1000, 0, 0, 1, 1, 0)));
      System.out.println("Battery: " + gson.toJson(client.getBatteryPercentage()));
      System.out.println("Sensor id: " + gson.toJson(client.readSensorId()));
    }
    client.close();
  }
}
