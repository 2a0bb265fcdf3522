/*
 * Runs each EcuClient job against one DeviceStandIn process and one client shared by all tests,
 * opened in connect and closed in close. A result is checked against what the device logs (found
 * with await), against what the client prints to System.out (captured by teeStdout), or against a
 * second call with one setting changed. The device keeps state between tests, such as stored
 * scans, gain and calibration mode. Several tests therefore clear it first or put it back
 * afterwards.
 */
package app.ecu;

import static app.ecu.DeviceStandIn.awaitPrinted;
import static app.ecu.DeviceStandIn.json;
import static app.scanner.protocol.Protocol.OperationId.P3_RUN_ABSORBANCE_OPERATION_ID;
import static app.scanner.protocol.Protocol.OperationId.P3_RUN_BACKGROUND_OPERATION_ID;
import static app.scanner.protocol.Protocol.OperationId.P3_RUN_GAIN_ADJUSTMENT_OPERATION_ID;
import static app.scanner.protocol.Protocol.OperationId.P3_RUN_PSD_OPERATION_ID;
import static app.scanner.protocol.Protocol.OperationId.P3_RUN_RESTORE_DEFAULT_OPERATION_ID;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.scan.op.CalibrationOperation.CalibrationResult;
import app.scan.op.PsdOperation.PsdRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each job of EcuClient, called as a caller calls it, against the device stand-in.
 */
class EcuClientTest {
  /**
   * Port of the client's debug console; debugTextGoesToStdoutUntilAClientConnects connects a plain
   * socket to it.
   */
  private static final int DEBUG_PORT = 47311;
  /**
   * The real stdout, saved before teeStdout replaces System.out and put back in close.
   */
  private static final PrintStream STDOUT = System.out;

  /**
   * Holds everything printed since connect. Tests take printed.size() as an offset so they search
   * only text printed after that point.
   */
  private static ByteArrayOutputStream printed;
  private static DeviceStandIn device;
  private static EcuClient client;
  private static boolean initialized;
  /**
   * Time just after initialize, the reference for when the first keep-alive must have reached the
   * device.
   */
  private static long initializedAt;

  @BeforeAll
  static void connect() throws Exception {
    // Stdout is teed before the client exists, so text printed during initialize is captured too.
    printed = DeviceStandIn.teeStdout();
    // The device process starts before the client, since initialize has to find it among the
    // ports.
    device = new DeviceStandIn();
    client = new EcuClient(DEBUG_PORT);
    initialized = client.initialize();
    initializedAt = System.nanoTime();
  }

  @AfterAll
  static void close() throws Exception {
    // The client closes before the device process is destroyed, and stdout is restored last so
    // text printed while closing still reaches the buffer.
    client.close();
    device.close();
    System.setOut(STDOUT);
  }

  /**
   * PSD results hold wavenumbers in row 0 and intensities in row 1, as the stored-scan test
   * compares them.
   */
  private static double[] intensities(double[][] psd) {
    return psd[1];
  }

  /**
   * Compares element by element with a relative tolerance of 1e-9, plus 1e-12 so that zeros still
   * compare. For example, factor 2 with expected 3.0 accepts an actual value within about 6e-9 of
   * 6.0.
   */
  private static void assertScaled(double factor, double[] expected, double[] actual) {
    assertEquals(expected.length, actual.length);
    for (int i = 0; i < expected.length; i++) {
      assertEquals(expected[i] * factor, actual[i], 1e-9 * Math.abs(actual[i]) + 1e-12);
    }
  }

  /**
   * Reads a JSON array field as double[], so a stored scan's Gson form can be compared with arrays
   * returned directly.
   */
  private static double[] doubles(JsonObject object, String name) {
    return new Gson().fromJson(object.get(name), double[].class);
  }

  @Test
  void initializeFindsTheScannerAmongThePorts() {
    assertTrue(initialized);
  }

  @Test
  void keepAliveGoesOutAtOnceThenEveryFiveSeconds() throws Exception {
    // Searching from half a second before initializedAt catches a keep-alive sent during
    // initialize; it must have arrived within one second after that time.
    long first = device.await("keep-alive", initializedAt - 500_000_000L).nanos();
    assertTrue(first < initializedAt + 1_000_000_000L);

    // Finds the next keep-alive, then the one after it by searching from one nanosecond later. The
    // gap between them must be 5 s within 0.5 s.
    long next = device.await("keep-alive", System.nanoTime()).nanos();
    long after = device.await("keep-alive", next + 1).nanos();
    assertEquals(5.0, (after - next) / 1e9, 0.5);
  }

  @Test
  void debugTextGoesToStdoutUntilAClientConnects() throws Exception {
    // With no socket connected, the client's debug text is printed to stdout; from marks where the
    // search for it starts.
    int from = printed.size();
    client.readSensorId();
    awaitPrinted(printed, "ECU: sensor id", from);

    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), DEBUG_PORT)) {
      // The 300 ms timeout lets the loop send another request when no line has come yet, instead
      // of blocking on the read.
      socket.setSoTimeout(300);
      BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      String line = null;
      // The console takes the client in the background, so the first requests may still print.
      while (line == null) {
        client.readMotherBoardVersion();
        try {
          line = reader.readLine();
        } catch (SocketTimeoutException notYet) {
          // Ask again.
        }
      }
      // The line from the socket carries the same ECU: prefix that the stdout text had.
      assertTrue(line.startsWith("ECU: "), line);
    }
  }

  @Test
  void resetEcuReturnsOnceTheDeviceHasResetAndRunsTheHandlers() {
    AtomicInteger resets = new AtomicInteger();
    // Installs a counting handler on the shared client for this test.
    client.setResetHandler((unused) -> resets.incrementAndGet());
    int from = printed.size();

    client.resetEcu();

    // Checked at once with no wait, so the handler must have run before resetEcu returned.
    assertEquals(1, resets.get());
    assertTrue(printed.toString().indexOf("EcuReset", from) >= 0);
  }

  @Test
  void runPsdDecodesBothWavenumberLayouts() throws Exception {
    // The fifth argument picks the layout, 0 for listed wavenumbers and 1 for start and step. The
    // fourth argument, 1 here and 3 below, is the optical gain.
    double[][] listed = client.runPsd(1000, 0, 0, 1, 0, 0);
    double[][] common = client.runPsdOperation(1000, 0, 0, 3, 1, 0,
        P3_RUN_BACKGROUND_OPERATION_ID);

    assertEquals(257.0, listed[4][0]);
    assertEquals(257.0, common[4][0]);
    // In the listed layout, rows 2 and 3 repeat rows 0 and 1.
    assertArrayEquals(listed[0], listed[2]);
    assertArrayEquals(listed[1], listed[3]);
    // Wavenumbers computed from start and step match the listed ones only within 1e-9, since they
    // pass through fixed point arithmetic.
    assertArrayEquals(listed[0], common[0], 1e-9);
    // Optical gain 3 against 1: the device scales by (1 + gain).
    assertScaled(2.0, intensities(listed), intensities(common));
  }

  @Test
  void continuousPsdStreamsOnePartPerStarted700OfScanTime() {
    PsdRequest settings = new PsdRequest(1500, (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 3);

    // A scan time of 1500 gives part 0 plus three started slices of 700, 700 and 100. Each slice's
    // intensities equal part 0's scaled by the slice's share of the 1500, as the two checks below
    // show for slices 1 and 3.
    EcuClient.PsdResult result = client.runContinuousPsd(settings);

    assertEquals(257, result.realPart.length);
    assertEquals(4, result.imagParts.size());
    assertScaled(700.0 / 1500, result.imagParts.get(0), result.imagParts.get(1));
    assertScaled(100.0 / 1500, result.imagParts.get(0), result.imagParts.get(3));
  }

  @Test
  void settingsRunReturnsTheDevicesStatus() throws Exception {
    long since = System.nanoTime();

    // Row 0 holds status 0.0; the device log shows the operation and the scan time of 800 it
    // received.
    double[][] status = client.runSettingsOperation(800, 0, 0, 1, 1, 2,
        P3_RUN_RESTORE_DEFAULT_OPERATION_ID);

    assertEquals(0.0, status[0][0]);
    device.await("settings run op 13: scan time 800", since);
  }

  @Test
  void storedScansReadBackAndAnIndexNotHeldGivesNull() throws Exception {
    // Clearing first leaves the two runs below as the only stored scans, at indexes 0 and 1,
    // whatever earlier tests stored.
    client.clearMemory();
    double[][] listed = client.runPsd(900, 0, 0, 2, 0, 0);
    double[][] common = client.runPsdOperation(900, 0, 0, 2, 1, 0, P3_RUN_ABSORBANCE_OPERATION_ID);

    JsonObject first = json(client.getPsdScan(0));
    JsonObject second = json(client.getPsdScan(1));

    // The PSD run and the absorbance run are stored with different type codes.
    assertEquals(3, first.get("typeCode").getAsInt());
    assertEquals(5, second.get("typeCode").getAsInt());
    assertEquals(900, first.getAsJsonObject("psdRequest").get("scanTime").getAsInt());
    // The JSON names psdRequest, psdData, intensities and wavenumbers are the Gson names of
    // private fields, so renaming those fields breaks these checks.
    assertArrayEquals(listed[1], doubles(first.getAsJsonObject("psdData"), "intensities"));
    assertArrayEquals(listed[0], doubles(first.getAsJsonObject("psdData"), "wavenumbers"));
    assertArrayEquals(common[0], doubles(second.getAsJsonObject("psdData"), "wavenumbers"));
    // Only two scans are held after clearing, so index 2 reads as null rather than throwing.
    assertNull(client.getPsdScan(2));
  }

  @Test
  void scanCountFollowsRunsAndClearMemory() throws Exception {
    // clearMemory reports status 0.0 in row 0, and readScanCount returns the count as strings.
    assertEquals(0.0, client.clearMemory()[0][0]);
    assertEquals("0", client.readScanCount()[0]);

    client.runPsd(500, 0, 0, 1, 0, 0);
    assertEquals("1", client.readScanCount()[0]);

    client.clearMemory();
    assertEquals("0", client.readScanCount()[0]);
  }

  @Test
  void firmwareGoesOutInBlocksWithProgressToOne() throws Exception {
    // 1300 bytes running 0 to 255 over and over, plus their unsigned sum, which the device must
    // print back once the update is done.
    byte[] image = new byte[1300];
    IntStream.range(0, image.length).forEach(i -> image[i] = (byte) i);
    long sum = IntStream.range(0, image.length).map(i -> image[i] & 0xFF).sum();
    List<Double> progress = new ArrayList<>();
    long since = System.nanoTime();

    double[][] written = client.updateFirmware(image, progress::add);

    // Progress rises in five equal steps and ends at exactly 1.0.
    assertEquals(List.of(0.2, 0.4, 0.6, 0.8, 1.0), progress);
    assertEquals(1300.0, written[0][0]);
    device.await("firmware update done: 1300 bytes, sum " + sum, since);
  }

  @Test
  void batteryInfoIsWhatTheDeviceReports() throws Exception {
    long since = System.nanoTime();

    // Read through the Gson form, so the field names percentage and voltage are part of what is
    // checked.
    JsonObject battery = json(client.getBatteryPercentage());

    // Only lines logged after since are matched, so a battery line from an earlier test is not
    // used.
    DeviceStandIn.Match reported = device.await("battery info: (\\d+) %, (\\d+) mV", since);
    assertEquals(Integer.parseInt(reported.group(1)), battery.get("percentage").getAsInt());
    assertEquals(Integer.parseInt(reported.group(2)), battery.get("voltage").getAsInt());
  }

  @Test
  void gainScalesTheSpectrum() throws Exception {
    // Gains of 100 and 300 give intensities in a ratio of 3; gain goes back to 100 for the tests
    // that follow.
    client.setGain(100);
    double[][] single = client.runPsd(1000, 0, 0, 1, 0, 0);
    client.setGain(300);
    double[][] triple = client.runPsd(1000, 0, 0, 1, 0, 0);
    client.setGain(100);

    assertScaled(3.0, intensities(single), intensities(triple));
  }

  @Test
  void sourceSettingsReachTheDeviceAndItsLamps() throws Exception {
    long since = System.nanoTime();
    // The two calls differ only in the sixth argument, the lamp count of 1 and then 3. The log
    // shows the device prints the fifth argument, 5, second.
    client.setSourceSettings(10, 20, 30, 40, 5, 1, 2);
    double[][] oneLamp = client.runPsd(1000, 0, 0, 1, 0, 0);
    client.setSourceSettings(10, 20, 30, 40, 5, 3, 2);
    double[][] threeLamps = client.runPsd(1000, 0, 0, 1, 0, 0);

    device.await("source settings: 1 lamps, select 2, t1/dt/t2 \\(10, 5, 20, 30, 40\\)", since);
    assertScaled(3.0, intensities(oneLamp), intensities(threeLamps));
  }

  @Test
  void motherBoardVersionSavedThenRead() {
    assertEquals(0.0, client.saveMotherBoardVersion(42)[0][0]);
    assertEquals(42.0, client.readMotherBoardVersion()[0][0]);
  }

  @Test
  void scannerIdSetThenReadAsSensorId() {
    // The id is wider than an int, and readSensorId returns it as a decimal string.
    client.setScannerId(9876543210L);
    assertEquals("9876543210", client.readSensorId());
  }

  @Test
  void calibrationModeIsEntered() throws Exception {
    long since = System.nanoTime();
    assertTrue(client.enterCalibrationMode());
    device.await("calibration mode entered", since);
  }

  @Test
  void calibrationAveragesItsCoefficientsAtTheAmbientTemperature() {
    PsdRequest settings = new PsdRequest(1000, (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 0);
    CalibrationResult result =
        client.runCalibrationOperation(settings, P3_RUN_GAIN_ADJUSTMENT_OPERATION_ID);
    // Saved after the run because the average is scaled by the temperature read back, 20.0 here.
    assertTrue(client.saveAmbientTemperature(20.0));

    double average = result.averageAtTemperature(client.readAmbientTemperature());

    // The device takes its coefficients from the spectrum: its peak and centroid, in thousands.
    double[] wavenumbers = result.wavenumbers;
    double[] intensities = result.intensities;
    int peak = 0;
    double weighted = 0;
    double total = 0;
    for (int i = 0; i < intensities.length; i++) {
      // Only a strictly larger value moves peak, so the first of equal maxima wins.
      peak = intensities[i] > intensities[peak] ? i : peak;
      weighted += wavenumbers[i] * intensities[i];
      total += intensities[i];
    }
    assertEquals(257, intensities.length);
    // Mean of the peak wavenumber and the weighted centroid, divided by 1000 and scaled by 20.0.
    // For example, a peak at 2000 and a centroid at 1800 give 1900 / 1000 * 20 = 38.
    assertEquals((wavenumbers[peak] + weighted / total) / 2 / 1000 * 20.0, average, 1e-6);
  }

  @Test
  void injectedSpectrumComesBackAssembled() throws Exception {
    // 257 distinct values from 1 up to 129 in steps of 0.5, so a chunk put in the wrong place
    // would show up as a mismatch.
    double[] spectrum = IntStream.range(0, 257).mapToDouble(i -> 0.5 * i + 1).toArray();
    PsdRequest settings = new PsdRequest(1000, (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 0);
    long since = System.nanoTime();

    double[] result = client.injectSpectrum(settings, spectrum, P3_RUN_PSD_OPERATION_ID, 25.0);

    assertArrayEquals(spectrum, result);
    // Part 2 carried the last 57 of the 257 points, so the earlier parts carried the other 200.
    device.await("injection part 2: 57 points at 25.0, 257 of 257", since);
  }

  @Test
  void ambientTemperatureSavedThenRead() {
    assertTrue(client.saveAmbientTemperature(23.5));

    EcuClient.AmbientTemperature temperature = client.readAmbientTemperature();

    // 23.5 is exact in binary, so plain equality is used.
    assertEquals(23.5, temperature.temperature);
    assertEquals(0, temperature.status);
  }

  @Test
  void thermalCalibrationWrittenThenReadBack() {
    // Four rows of 257 values; row j starts at j * 1000 and steps by 0.25, all exact in binary.
    double[][] matrix = new double[4][257];
    for (int j = 0; j < 4; j++) {
      for (int i = 0; i < 257; i++) {
        matrix[j][i] = j * 1000 + i * 0.25;
      }
    }

    assertTrue(client.writeThermalCalibration(matrix));
    double[][] read = client.readThermalCalibration();

    for (int j = 0; j < 4; j++) {
      assertArrayEquals(matrix[j], read[j]);
    }
    // tempData interleaves the rows point by point at index i * 4 + j: matrix[1][0] sits at 1 and
    // matrix[3][256] at 256 * 4 + 3 = 1027.
    assertEquals(matrix[1][0], client.tempData[1]);
    assertEquals(matrix[3][256], client.tempData[1027]);
  }

  @Test
  void additionalCalibrationWrittenThenReadBack() {
    // Two rows of nine coefficients whose fractions are exact in binary, so the round trip can
    // compare exactly.
    double[][] coefficients = new double[2][9];
    for (int i = 0; i < 9; i++) {
      coefficients[0][i] = i + 0.5;
      coefficients[1][i] = -i * 2.25;
    }

    assertTrue(client.writeAdditionalCalibration(coefficients));
    double[][] read = client.readAdditionalCalibration();

    assertArrayEquals(coefficients[0], read[0]);
    assertArrayEquals(coefficients[1], read[1]);
  }

  @Test
  void thermalCompensationStateReachesTheDevice() throws Exception {
    long since = System.nanoTime();
    client.setThermalCompensationState((short) 1);
    // The $ anchors the match, so a logged state such as 10 would not pass.
    device.await("thermal state saved: 1$", since);
  }

  @Test
  void systemTemperatureIsWhatTheDeviceReports() throws Exception {
    long since = System.nanoTime();

    JsonObject temperature = json(client.readSystemTemperature());

    // \S+ takes the temperature exactly as the device printed it.
    DeviceStandIn.Match reported = device.await("system temperature (\\S+)", since);
    assertEquals(Double.parseDouble(reported.group(1)),
        temperature.get("temperature").getAsDouble());
    assertEquals(0, temperature.get("status").getAsInt());
  }

  @Test
  void batterySelfTestIsWhatTheDeviceReports() throws Exception {
    long since = System.nanoTime();

    JsonObject test = json(client.runBatterySelfTest());

    DeviceStandIn.Match reported = device.await("battery self test: result (\\d+), (\\d+) mV", since);
    assertEquals(Integer.parseInt(reported.group(1)), test.get("testResult").getAsInt());
    assertEquals(Integer.parseInt(reported.group(2)), test.get("testValue").getAsInt());
  }

  @Test
  void pushedReportsPrintBatteryAndSafetyFlags() throws Exception {
    // A reset leaves calibration mode, so no safety flag is set.
    client.resetEcu();
    // Taken after resetEcu, so only reports printed after the reset are searched.
    int from = printed.size();
    awaitPrinted(printed, "No Safety Status Errors Detected", from);
    // Searching from time 0 takes the earliest keep-alive line that carries a battery percentage.
    String percent = device.await("keep-alive \\d+: battery (\\d+) %", 0).group(1);
    awaitPrinted(printed, "Battery percentage is " + percent, from);

    assertTrue(client.enterCalibrationMode());
    // Starting at the current size restricts the search to text printed after calibration mode was
    // entered.
    awaitPrinted(printed, "SAFETY_STATUS_CALIBRATION_MODE_ENABLED", printed.size());
  }
}
