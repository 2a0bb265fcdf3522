package app.ecu;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the device stand-in (stubs/ecu_device.py) for a test and keeps each line it prints, one per
 * request it handled, with the time it arrived.
 */
final class DeviceStandIn implements AutoCloseable {
  record Line(long nanos, String text) { }

  private final Process process;
  private final List<Line> lines = new CopyOnWriteArrayList<>();

  DeviceStandIn(String... options) throws Exception {
    List<String> command = new ArrayList<>(List.of("python3", "stubs/ecu_device.py"));
    command.addAll(List.of(options));
    process = new ProcessBuilder(command).redirectErrorStream(true).start();
    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    String ready = reader.readLine();
    if (ready == null || !ready.startsWith("ECU stand-in ready")) {
      throw new IllegalStateException("The stand-in did not start: " + ready);
    }
    Thread collector = new Thread(
        () -> reader.lines().forEach(text -> lines.add(new Line(System.nanoTime(), text))));
    collector.setDaemon(true);
    collector.start();
  }

  /**
   * A line that matched, with the time it arrived.
   */
  record Match(long nanos, Matcher matcher) {
    String group(int group) {
      return matcher.group(group);
    }
  }

  /**
   * Waits for the first line since the given time that matches the pattern.
   */
  Match await(String regex, long sinceNanos) throws InterruptedException {
    Pattern pattern = Pattern.compile(regex);
    while (true) {
      for (Line line : lines) {
        Matcher matcher = pattern.matcher(line.text());
        if (line.nanos() >= sinceNanos && matcher.find()) {
          return new Match(line.nanos(), matcher);
        }
      }
      Thread.sleep(20);
    }
  }

  @Override
  public void close() throws InterruptedException {
    process.destroy();
    process.waitFor();
  }

  /**
   * Results with private fields are read as the code's Gson annotations suggest.
   */
  static JsonObject json(Object result) {
    return JsonParser.parseString(new Gson().toJson(result)).getAsJsonObject();
  }

  /**
   * Copies all that is printed to System.out into the returned buffer as well.
   */
  static ByteArrayOutputStream teeStdout() {
    PrintStream original = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(new OutputStream() {
      @Override
      public void write(int b) {
        original.write(b);
        printed.write(b);
      }

      @Override
      public void write(byte[] b, int off, int len) {
        original.write(b, off, len);
        printed.write(b, off, len);
      }
    }, true));
    return printed;
  }

  /**
   * Waits until the text is printed after the given offset into the buffer.
   */
  static void awaitPrinted(ByteArrayOutputStream printed, String text, int from)
      throws InterruptedException {
    while (printed.toString().indexOf(text, from) < 0) {
      Thread.sleep(20);
    }
  }
}
