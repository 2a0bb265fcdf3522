/*
 * Drives the scanner's ECU over one serial link: four ResponseRouter services share a single
 * SerialManager. Each public routine builds an operation bound to one service, serializes a
 * Request and blocks in sendAndWait, which repeats while the status is 405 or 406. The port is
 * opened only by initialize, which also builds the periodic operations, registers handleReset as a
 * startup callback and starts keep-alive. The firmware, spectrum-injection and thermal-matrix
 * transfers stop keep-alive and restart it afterwards. Restarts are observed through
 * StartupServiceHandler callbacks: handleReset cancels pending replies, and sendAndAwaitReset
 * blocks on a latch until a restart is reported.
 */
package app.ecu;

import static app.scanner.protocol.Protocol.OperationId.*;

import app.ecu.error.OperationException;
import app.scan.op.AbstractOperation;
import app.scan.op.ByteRequest;
import app.scan.op.CalibrationOperation;
import app.scan.op.FunctionOperation;
import app.scan.op.FunctionSimpleOperation;
import app.scan.op.IntRequest;
import app.scan.op.PsdOperation;
import app.scan.op.PsdOperation.PsdRequest;
import app.scan.op.PsdOperation.PsdResponse;
import app.scan.op.Request;
import app.scanner.protocol.DebugConsole;
import app.scanner.protocol.PacketUtils;
import app.scanner.protocol.Protocol;
import app.scanner.protocol.Protocol.OperationId;
import app.scanner.protocol.ResponseRouter;
import app.scanner.protocol.SafetyStatusOperation;
import app.scanner.protocol.SerialManager;
import app.scanner.protocol.StartupServiceHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Interface for ECU.
 *
 * The ECU can send and receive messages from any of several services.
 * The `ResponseRouter` object is used to receive messages for those services.
 * Each operation sends a `Request` over its service and parses the response into a result.
 */
public class EcuClient {

  /**
   * Single serial link: every router, the debug console and the startup handler are built on this
   * instance, and keep-alive, reset and close go through it.
   */
  private SerialManager serialManager;
  private DebugConsole debugLog;

  private StartupServiceHandler startupHandler;

  /**
   * One router per protocol service; each operation is bound to one of these at construction, and
   * handleReset cancels pending replies on all four.
   */
  private ResponseRouter systemService;
  private ResponseRouter scannerService;
  private ResponseRouter memoryService;
  private ResponseRouter otaService;

  /**
   * Built only when initialize finds a port; each pairs a service, an operation id, a length
   * mapping and a result parser.
   */
  private FunctionSimpleOperation<BatteryInfo> batteryInfoRequest;
  private FunctionSimpleOperation<BatteryStatus> gaugeInfoRequest;
  private FunctionSimpleOperation<MemoryStats> memoryStatRequest;
  private FunctionSimpleOperation<Void> temperatureAfterFaultRequest;

  private SafetyStatusOperation stateMonitor;

  /**
   * True only after findAndOpenPort returned true; an interrupt during the search leaves it false.
   */
  private boolean initialized = false;

  /**
   * Interleaved copy of the last matrix given to writeThermalCalibration, with four values per
   * wavenumber column.
   */
  private double[] calibrationData;
  /**
   * Holds the flat array read by the most recent ThermalCalibrationResponse, which writes it here
   * itself.
   */
  public double[] tempData;

  /**
   * Runs as a startup callback after the ECU restarts: it cancels pending operations on each of
   * the four services, then resets the serial manager.
   */
  void handleReset(Void v) {
    systemService.cancelPending();
    scannerService.cancelPending();
    memoryService.cancelPending();
    otaService.cancelPending();

    serialManager.reset();

    System.out.println("EcuReset");
  }

  /**
   * Only wires objects together; no port is opened until initialize runs. debugLogPort goes to the
   * DebugConsole.
   */
  public EcuClient(int debugLogPort) {

    serialManager = new SerialManager();
    debugLog = new DebugConsole(serialManager, debugLogPort);

    systemService = new ResponseRouter(serialManager, Protocol.ServiceType.P3_SYSTEM_SERVICE);
    scannerService = new ResponseRouter(serialManager, Protocol.ServiceType.P3_SCANNER_SERVICE);
    memoryService = new ResponseRouter(serialManager, Protocol.ServiceType.P3_MEMORY_SERVICE);
    otaService = new ResponseRouter(serialManager, Protocol.ServiceType.P3_OTA_SERVICE);

    startupHandler = new StartupServiceHandler(serialManager);
  }

  /**
   * Set reset handler.
   */
  public final void setResetHandler(Consumer<Void> resetHandler) {
    // Adds the handler next to the callbacks that initialize and sendAndAwaitReset register on the
    // same startup handler.
    startupHandler.addCallback(resetHandler);
  }

  /**
   * Open serial ports.
   */
  public final boolean initialize() {

    // An interrupt during the port search is printed and treated as failure instead of being
    // propagated.
    try {
      initialized = serialManager.findAndOpenPort();
    } catch (InterruptedException ex) {
      ex.printStackTrace();
      initialized = false;
    }

    System.out.format("Intialize Status %b\n", initialized);

    // After a failed call these operation fields stay null.
    if (initialized) {
      batteryInfoRequest = new FunctionSimpleOperation<>(
          systemService, P3_BATTERY_INFO_OPERATION_ID, Integer::valueOf, BatteryInfo::new);

      // The gauge reply length is read as a short and aligned to 20 through alignToChunk, while
      // the other three periodic operations take the length as is.
      gaugeInfoRequest = new FunctionSimpleOperation<>(
          systemService, P3_GAUGE_INFO_OPERATION_ID,
          (len) ->
              PacketUtils.alignToChunk(len.shortValue(), 20),
          BatteryStatus::new);

      memoryStatRequest = new FunctionSimpleOperation<>(
          memoryService, P3_MEMORY_STAT_REQUEST_OPERATION_ID, Integer::valueOf, MemoryStats::new);

      // The parser returns null, so only the status of this operation carries information.
      temperatureAfterFaultRequest = new FunctionSimpleOperation<>(scannerService,
          P3_CHECK_TEMPERATURE_AFTER_FAULT_OPERATION_ID, Integer::valueOf, (b) -> null);

      stateMonitor = new SafetyStatusOperation(systemService);


      // Registered here so that each later ECU restart cancels pending replies and resets the
      // serial link.
      startupHandler.addCallback((given) -> this.handleReset(given));

      // Started once the receivers of the reports it brings are registered, so that no report is
      // taken for the header of another reply.
      serialManager.startKeepAlive();
    }

    return initialized;
  }

  /*
   * Run PSD Routines.
   */

  /**
   * Run PSD.
   */
  public final double[][] runPsd(final int runTime, final int apodizationIndex,
      final int zeroPadding, final int gainIndex,
      final int commonWaveNum, final int mode) throws OperationException {

    // Fixes the operation id and passes every argument through unchanged.
    return runPsdOperation(runTime, apodizationIndex, zeroPadding, gainIndex,
        commonWaveNum, mode, Protocol.OperationId.P3_RUN_PSD_OPERATION_ID);
  }

  public final double[][] runPsdOperation(final int runTime, final int apodizationIndex,
      final int zeroPadding, final int gainIndex,
      final int commonWaveNum, final int mode, Protocol.OperationId operationId) throws OperationException {

    PsdResponse runPsdResult;

    // Every setting except runTime is narrowed to a byte, so values outside -128..127 wrap; for
    // example, 200 becomes -56.
    PsdRequest runPSDSettings =
        new PsdRequest(runTime,
            (byte) commonWaveNum, (byte) gainIndex,
            (byte) apodizationIndex, (byte) zeroPadding, (byte) mode);

    PsdOperation runPSDRequest = new PsdOperation(scannerService, operationId);

    // The boolean from sendAndWait is not consulted; the result is read after whatever final
    // status arrived.
    sendAndWait(runPSDRequest, runPSDSettings);

    runPsdResult = (PsdResponse) runPSDRequest.getResult();

    // The row length follows intensities, so wavenumbers must hold at least as many entries.
    final int length = runPsdResult.intensities.length;
    // Layout: rows 0 and 2 hold wavenumbers, rows 1 and 3 hold intensities, and row 4 holds the
    // point count alone; for example, a 257-point reply gives result[4][0] = 257.0.
    double[][] result = new double[5][];

    result[0] = new double[length];
    result[1] = new double[length];

    result[2] = new double[length];
    result[3] = new double[length];

    result[4] = new double[1];

    for (int i = 0; i < length; ++i) {
      result[0][i] = runPsdResult.wavenumbers[i];
      result[1][i] = runPsdResult.intensities[i];

      result[2][i] = runPsdResult.wavenumbers[i];
      result[3][i] = runPsdResult.intensities[i];
    }
    result[4][0] = length;

    return result;
  }

  /**
   * Run PSD in continuous mode.
   */
  public final PsdResult runContinuousPsd(final PsdRequest settings) {
    // Checked only when assertions are enabled; without -ea any mode is sent.
    assert (settings.mode == 3);

    // One continuous result is expected per 700 units of scanTime, rounded up; scanTime 2000 gives
    // ceil(2.857) = 3.
    int totalResults = (int) Math.ceil(settings.scanTime / 700.0);

    CompletableFuture<Boolean> future = new CompletableFuture<>();
    PsdResult result = new PsdResult();
    result.settings = settings;
    result.imagParts = new ArrayList<>();

    PsdOperation runPSDRequest =
        new PsdOperation(scannerService, P3_RUN_CONTINUOUS_PSD_OPERATION_ID);

    // Created before the request is sent and unregistered once the future completes. A report
    // length L is read as (L + 2) * 8 bytes aligned to 20; for example, L = 257 gives 2072 before
    // alignment.
    FunctionSimpleOperation<PsdResponse> runPSDContinuesResponse = new FunctionSimpleOperation<>(
        scannerService,
        P3_RUN_CONTINUOUS_PSD_OPERATION_ID,
        (length) -> PacketUtils.alignToChunk(((length + 2) * 8), 20),
        (b) -> {
          // Each report is parsed with operation id 0 and a fixed 257 points, and only its
          // intensities are kept.
          PsdResponse psd = new PsdResponse((byte) 0, b, 257, settings.commonWaveNum);
          result.imagParts.add(psd.intensities);

          System.out.printf("Got PSD %d\n", result.imagParts.size());

          // The size counts every entry, including the first reply's intensities added after
          // sendAndWait, so with 3 expected results completion needs 4 entries.
          if (result.imagParts.size() == totalResults + 1) {
            future.complete(true);
          }
          return psd;
        });

    sendAndWait(runPSDRequest, settings);

    // The initial reply supplies the wavenumber axis once, as realPart, and its intensities as one
    // more imagParts entry.
    result.imagParts.add(((PsdResponse) runPSDRequest.getResult()).intensities);
    result.realPart = ((PsdResponse) runPSDRequest.getResult()).wavenumbers;

    try {
      // Blocks with no timeout until the counting callback completes the future; an interrupt or
      // failure is rethrown unchecked.
      future.get();
      runPSDContinuesResponse.unregister();
    } catch (InterruptedException | ExecutionException e) {
      throw new RuntimeException(e);
    }
    return result;
  }

  /*
   * Run Settings Routines.
   */

  /**
   * Send run settings.
   */
  public final double[][] runSettingsOperation(final int runTime, final int apodizationIndex,
      final int zeroPadding, final int gainIndex,
      final int commonWaveNum, final int mode, Protocol.OperationId operationId) throws OperationException {

    // Mode is always sent as 0 here; the other settings are narrowed to bytes as in
    // runPsdOperation.
    PsdRequest runPSDSettings =
        new PsdRequest(runTime,
            (byte) commonWaveNum, (byte) gainIndex,
            (byte) apodizationIndex, (byte) zeroPadding, (byte) 0);

    // The input modifier stamps the chosen operation id onto the settings through withOperationId;
    // the reply body is discarded and only the status is returned.
    FunctionOperation<PsdRequest, Void> request = new FunctionOperation<>(
        scannerService, operationId, Integer::valueOf, (b) -> null,
        (settings) -> (PsdRequest) settings.withOperationId((byte) operationId.getOperationId()));

    sendAndWait(request, runPSDSettings);

    double[][] result = new double[1][];

    result[0] = new double[1];
    // The status is widened to double to fit the double[][] shape shared with the other routines.
    result[0][0] = request.getStatus();
    return result;
  }

  /**
   * Get PSD Request.
   */
  public final PsdScan getPsdScan(final int zeroBasedScanIdx) {

    // Carries the unaligned reply length from the length callback to the result parser; a plain
    // local could not be reassigned inside a lambda.
    AtomicInteger totalLength = new AtomicInteger();

    // The ECU index is one-based, so zeroBasedScanIdx 0 is sent as 1; the short cast wraps indexes
    // above 32766.
    ScanRequest requestData = new ScanRequest(
        (byte) Protocol.OperationId.P3_PSD_REQUEST_OPERATION_ID.getOperationId(),
        (short) (zeroBasedScanIdx + 1));

    FunctionOperation<ScanRequest, PsdScan> getPsdRequest = new FunctionOperation<>(
        memoryService,
        Protocol.OperationId.P3_PSD_REQUEST_OPERATION_ID,
        (length) -> {
          totalLength.set(length);
          return PacketUtils.alignToChunk(length, 20);
        },
        b -> new PsdScan(b, totalLength.get()),
        (data) -> {
          // Overwrites whatever id the incoming request carries so that it matches this operation.
          data.operationId = (byte) Protocol.OperationId.P3_PSD_REQUEST_OPERATION_ID.getOperationId();
          return data;
        });

    sendAndWait(getPsdRequest, requestData);

    return getPsdRequest.getResult();
  }

  /**
   * Clear memory.
   */
  public double[][] clearMemory() {

    // Takes no input: sendAndWait passes null, and the modifier builds the one-byte command from
    // the operation id.
    Protocol.OperationId operationId = P3_CLEAR_MEMORY_OPERATION_ID;

    FunctionOperation<ByteRequest, Void> request = new FunctionOperation<>(
        memoryService,
        operationId,
        Integer::valueOf, (b) -> null,
        (d) -> new ByteRequest((byte) operationId.getOperationId()));

    sendAndWait(request, null);

    double[][] result = new double[1][];

    result[0] = new double[1];
    result[0][0] = request.getStatus();
    return result;
  }

  /*
   * Run OTA Firmware Routines.
   */

  /**
   * Update Firmware.
   */
  public final double[][] updateFirmware(final byte[] newFirmware, final Consumer<Double> progress) {

    // Counts the start request, each 512-byte block and the end request; 1300 bytes give 1 +
    // ceil(2.54) + 1 = 5 steps.
    Double numRequests = 1.0 + Math.ceil(newFirmware.length / 512.0) + 1.0;
    // Progress reports 1/5 before the first block and rises after each block, reaching 5/5 only
    // after the reset that ends the update.
    Integer requestCtr = 1;

    // Uses the OTA-done id for the operation while the IntRequest body carries the start-update
    // id.
    FunctionOperation<IntRequest, Void> startOTARequest = new FunctionOperation<>(
        otaService,
        P3_OTA_OPERATION_DONE_OPERATION_ID,
        Integer::valueOf, (b) -> null,
        (in) -> new IntRequest(Protocol.OperationId.P3_START_FIRMWARE_UPDATE_OPERATION_ID
            .getOperationId()));

    // Stop Keep alive.
    serialManager.stopKeepAlive();

    // Keep-alive stays stopped from this start request through the last block.
    sendAndWait(startOTARequest, null);


    /**
     * OTA data block, prefixed with the operation id.
     */
    final class OtaDataRequest implements Request<Integer> {
      /**
       * Packet layout: a 4-byte little-endian operation id, then the raw block; data is replaced
       * before each send by OtaStepOperation.modifyInput.
       */
      private int operationId;
      byte[] data;

      OtaDataRequest(int operationId) {
        this.operationId = operationId;
      }

      @Override
      public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer
            .allocate(data.length + Integer.BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(operationId)
            .put(data)
            .flip();

        return PacketUtils.toBytes(buffer);
      }
    }

    /**
     * Send firmware in blocks of 512 bytes.
     */
    final class OtaStepOperation extends AbstractOperation<OtaDataRequest, Integer> {
      {
        // Set in an instance initializer, so the inherited flag holds for every instance whatever
        // the constructor does.
        lengthPrefixed = true;
      }

      public OtaStepOperation(ResponseRouter serviceHandler,
                              OperationId operationId) {
        super(serviceHandler, operationId);
      }

      @Override
      protected int resolveLength(int length) {
        // Uses the reported reply length as is, without chunk alignment.
        return length;
      }

      @Override
      public boolean isSinglePacket() {
        return false;
      }

      /**
       * Holds the block for the next execute; the update loop assigns it before every send, and
       * modifyInput copies it onto the shared request.
       */
      byte[] chunk;

      @Override
      protected OtaDataRequest modifyInput(OtaDataRequest request) {

        // Blocks over 512 bytes are rejected with IndexOutOfBoundsException instead of being
        // copied onto the request.
        if (chunk.length > 512) {
          throw new IndexOutOfBoundsException(
              "OTA data can have maximum length of 512");
        }

        request.data = chunk;
        return request;
      }

      @Override
      protected Integer generateResult(ByteBuffer b) {
        // The result is the first int of the reply; the update returns the value from the last
        // block's reply.
        return b.getInt();
      }
    }

    OtaStepOperation firmwareUpdateStepRequest = new OtaStepOperation(
        otaService, P3_OTA_DATA_WRITTEN_OPERATION_ID);

    // One request object is reused for every block; only its data changes.
    OtaDataRequest firmwareUpdateData =
        new OtaDataRequest(Protocol.OperationId.P3_STEP_FIRMWARE_UPDATE_OPERATION_ID
            .getOperationId());

    progress.accept((requestCtr++) / numRequests);

    // Blocks are [i, i+512) clamped to the end; 1300 bytes give 0-511, 512-1023 and 1024-1299.
    for (int i = 0; i < newFirmware.length; i += 512) {
      byte[] chunk = Arrays.copyOfRange(newFirmware,
          i,
          Math.min(newFirmware.length, i + 512));

      firmwareUpdateStepRequest.chunk = chunk;

      sendAndWait(firmwareUpdateStepRequest, firmwareUpdateData);

      progress.accept((requestCtr++) / numRequests);
    }

    // Keep-alive resumes before the end request. That request is sent raw, and the call blocks
    // until the startup handler reports a reset.
    serialManager.startKeepAlive();

    sendAndAwaitReset(
        new IntRequest(Protocol.OperationId.P3_END_FIRMWARE_UPDATE_OPERATION_ID
            .getOperationId()).toBytes(),
        otaService);

    progress.accept(requestCtr / numRequests);

    double[][] result = new double[1][];

    // Holds the int from the last block's reply.
    result[0] = new double[] {firmwareUpdateStepRequest.getResult()};

    return result;
  }

  /*
   * Read hardware data routines.
   */
  public final BatteryInfo getBatteryPercentage() throws OperationException {

    // BatteryInfo parses the reply by reading three ints from the buffer's current position.
    FunctionOperation<ByteRequest, BatteryInfo> getBatteryPercentageRequest =
        new FunctionOperation<>(
            systemService,
            P3_BATTERY_INFO_OPERATION_ID,
            Integer::valueOf, BatteryInfo::new,
            (in) -> new ByteRequest((byte) P3_BATTERY_INFO_OPERATION_ID.getOperationId()));

    sendAndWait(getBatteryPercentageRequest, null);

    return getBatteryPercentageRequest.getResult();
  }

  final class GainSettingsRequest implements Request<Byte> {
    byte operationId;
    short gain;

    @Override
    public byte[] toBytes() {
      // 3 bytes: the operation id, then the gain as a little-endian short.
      ByteBuffer buffer = ByteBuffer
          .allocate(Byte.BYTES + Short.BYTES)
          .order(ByteOrder.LITTLE_ENDIAN)
          .put(operationId)
          .putShort(gain)
          .flip();
      return PacketUtils.toBytes(buffer);
    }
  }

  public final void setGain(int gainOption) throws OperationException {
    GainSettingsRequest settings = new GainSettingsRequest();
    // Narrowed to short, so options above 32767 wrap.
    settings.gain = (short) gainOption;

    FunctionOperation<GainSettingsRequest, Void> operation =
        new FunctionOperation<>(
            scannerService,
            P3_RUN_SET_GAIN_SETTINGS_OPERATION_ID,
            Integer::valueOf, (b) -> null,
            (gainSettings) -> {
              // Stamped by the modifier, so the settings object need not carry the id when built.
              gainSettings.operationId = (byte) P3_RUN_SET_GAIN_SETTINGS_OPERATION_ID.getOperationId();
              return gainSettings;
            });

    sendAndWait(operation, settings);
  }

  /**
   * SourceSettings request.
   */
  final class SourceSettingsRequest implements Request<Byte> {
    /**
     * toBytes writes the fields in declaration order. reservedShort1 and reservedShort2 are never
     * assigned, so each goes out as two zero bytes.
     */
    byte operationId;
    private byte lampsCount;
    private byte lampsSelect;
    private short reservedShort1;
    private byte t1;
    private byte deltaT;
    private short reservedShort2;
    private byte t2C1;
    private byte t2C2;
    private byte t2max;

    /**
     * Constructor for SourceSettings requrest.
     */
    public SourceSettingsRequest(byte lampsCount,
        byte lampsSelect, byte t1,
        byte deltaT, byte t2C1, byte t2C2, byte t2max) {
      this.lampsCount = lampsCount;
      this.lampsSelect = lampsSelect;
      this.t1 = t1;
      this.deltaT = deltaT;
      this.t2C1 = t2C1;
      this.t2C2 = t2C2;
      this.t2max = t2max;
    }

    @Override
    public byte[] toBytes() {

      // 12 bytes in all: 1+1+1+2+1+1+2+1+1+1.
      ByteBuffer buffer = ByteBuffer
          .allocate(Byte.BYTES + Byte.BYTES + Byte.BYTES + Short.BYTES + Byte.BYTES + Byte.BYTES
              + Short.BYTES + Byte.BYTES + Byte.BYTES + Byte.BYTES)
          .order(ByteOrder.LITTLE_ENDIAN)
          .put(operationId)
          .put(lampsCount)
          .put(lampsSelect)
          .putShort(reservedShort1)
          .put(t1)
          .put(deltaT)
          .putShort(reservedShort2)
          .put(t2C1)
          .put(t2C2)
          .put(t2max)
          .flip();

      // Copies the remaining bytes directly instead of calling PacketUtils.toBytes.
      byte[] requestBytes = new byte[buffer.remaining()];

      buffer.get(requestBytes);
      return requestBytes;
    }
  }

  /**
   * Sets source settings.
   */
  public final void setSourceSettings(final int t1, final int t2_c1, final int t2_c2,
      final int t2_tmax, final int delta_t,
      final int lamps_count, final int lamp_sel) throws OperationException {

    // The parameters are reordered into the constructor's order (count, select, t1, delta, t2 c1,
    // t2 c2, t2 max), and each is narrowed to a byte.
    SourceSettingsRequest sourceSettings =
        new SourceSettingsRequest((byte) lamps_count, (byte) lamp_sel,
            (byte) t1, (byte) delta_t, (byte) t2_c1, (byte) t2_c2, (byte) t2_tmax);

    FunctionOperation<SourceSettingsRequest, Void> operation =
        new FunctionOperation<>(
            scannerService,
            P3_RUN_SET_SOURCE_SETTINGS_OPERATION_ID,
            Integer::valueOf, (b) -> null,
            (in) -> {
              in.operationId = (byte) P3_RUN_SET_SOURCE_SETTINGS_OPERATION_ID.getOperationId();
              return in;
            }
        );

    sendAndWait(operation, sourceSettings);
  }


  /**
   * Operation to save mother board version id.
   */
  public final double[][] saveMotherBoardVersion(int motherBoardVersion) {

    // Input is null; the modifier builds the ValueRequest from the captured version and stamps the
    // save id onto it.
    AbstractOperation<ValueRequest, Void> request = new FunctionOperation<>(
        memoryService,
        P3_SAVE_MOTHER_BOARD_VERSION_OPERATION_ID,
        Integer::valueOf, (b) -> null,
        (in) ->  {
          ValueRequest objectIdRequest = new ValueRequest(motherBoardVersion);
          objectIdRequest.operationId = (byte) P3_SAVE_MOTHER_BOARD_VERSION_OPERATION_ID.getOperationId();
          return objectIdRequest;
        }
    );

    sendAndWait(request, null);

    return new double[][] {
      {request.getStatus()},
    };
  }

  /**
   * Read the mother board version id.
   */
  public final double[][] readMotherBoardVersion() {

    Protocol.OperationId operationId = P3_READ_MOTHER_BOARD_VERSION_OPERATION_ID;

    // The result is the int at absolute offset 4, just after the 4-byte header; getInt(index)
    // leaves the buffer position unchanged.
    AbstractOperation<ByteRequest, Integer> request = new FunctionOperation<>(
        memoryService,
        operationId,
        Integer::valueOf, (b) -> b.getInt(1 * Integer.BYTES),
        (d) -> new ByteRequest((byte) operationId.getOperationId()));

    sendAndWait(request, null);
    System.out.format("Mother Board Version is %d\n", request.getResult());
    return new double[][] {
      {request.getResult()},
    };
  }

  /**
   * Read sensor ID.
   */
  public final String readSensorId() {

    // The sensor id is the long at absolute offset 4, returned as its signed decimal string.
    FunctionOperation<ByteRequest, Long> getSensorIdRequest = new FunctionOperation<>(
        systemService,
        P3_READ_SENSOR_ID_OPERATION_ID,
        Integer::valueOf, (b) -> b.getLong(1 * Integer.BYTES),
        (in) -> new ByteRequest((byte) P3_READ_SENSOR_ID_OPERATION_ID.getOperationId()));

    sendAndWait(getSensorIdRequest, null);

    return getSensorIdRequest.getResult().toString();
  }

  /**
   * Get Num PSD scans.
   */
  public final String[] readScanCount() {

    // Reuses the memory-stat command; only usedMemory is returned, as a one-element string array.
    AbstractOperation<ByteRequest, MemoryStats> request = new FunctionOperation<>(
        memoryService,
        P3_MEMORY_STAT_REQUEST_OPERATION_ID,
        Integer::valueOf, MemoryStats::new,
        (in) -> new ByteRequest((byte) P3_MEMORY_STAT_REQUEST_OPERATION_ID
            .getOperationId()));

    sendAndWait(request, null);

    System.out.format("Num Scans %d\n", request.getResult().usedMemory);
    return new String[] {
      String.valueOf(request.getResult().usedMemory)
    };

  }

  /**
   * Executes repeatedly until the status is neither 405 nor 406, with no retry limit or delay.
   * Returns true only for status 0. Returns false for any other final status or on interrupt, and
   * an interrupt ends the loop at once.
   */
  private static <T extends Request<?>, V> boolean sendAndWait(
      AbstractOperation<T, V> request, T inputParam) {
    int result = -1;
    // Retry while the ECU answers with status 405 or 406.
    do {
      try {
        request.execute(inputParam);
        result = request.getStatus();
      } catch (InterruptedException ex) {
        ex.printStackTrace();
        return false;
      }
    } while (result == 405 || result == 406);

    return (result == 0);
  }

  /**
   * Reset.
   */
  public void resetEcu() {
    // Waits for the ECU to report a restart instead of waiting for a reply to this request.
    sendAndAwaitReset(new ByteRequest((byte) Protocol.OperationId.P3_RESET_ECU.getOperationId())
            .toBytes(),
        systemService);
  }

  /*
   * Sends the raw request bytes and waits until the startup handler reports a reset.
   */
  private void sendAndAwaitReset(final byte[] requestBytes,
      final ResponseRouter serviceHandler) {
    // The callback is added before the bytes are sent, so a reset reported right after sending
    // still counts the latch down.
    CountDownLatch countDownLatch = new CountDownLatch(1);
    startupHandler.addCallback((unused) -> {
      countDownLatch.countDown();
    });

    serviceHandler.wantsPacket(requestBytes);
    try {
      // No timeout: blocks until a reset is reported or the thread is interrupted, and in either
      // case removeCallback runs in finally.
      countDownLatch.await();
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    } finally {
      startupHandler.removeCallback();
    }
  }



  /*
   * Enter Calibration Mode.
   */

  /**
   * Enter calibration.
   * @return true/false
   */
  public final boolean enterCalibrationMode() {
    // True when the byte at the reply's current position equals 0xC8; any other value gives false.
    AbstractOperation<ByteRequest, Boolean> calibrationRequest = new FunctionOperation<>(
        systemService,
        P3_ENTER_CALIBRATION_MODE,
        Integer::valueOf, (b) -> b.get() == ((byte) 0xC8),
        (in) -> new ByteRequest((byte) P3_ENTER_CALIBRATION_MODE
            .getOperationId()));

    sendAndWait(calibrationRequest, null);

    return calibrationRequest.getResult();
  }

  public final void close() throws IOException {
    serialManager.close();
    debugLog.close();
  }

  /**
   * Sends the settings under the given id and casts the generic result to CalibrationResult.
   */
  public final CalibrationOperation.CalibrationResult runCalibrationOperation(PsdRequest settings,
      Protocol.OperationId operationId) {
    CalibrationOperation runPSDRequest =
        new CalibrationOperation(scannerService, operationId);

    sendAndWait(runPSDRequest, settings);
    return (CalibrationOperation.CalibrationResult) runPSDRequest.getResult();
  }

  public final double[] injectSpectrum(PsdRequest settings,
      double[] spectrum, Protocol.OperationId operationId, double temperature) {

    // Checked only with -ea; the chunk arithmetic below is laid out for 257 values.
    assert(spectrum.length == 257);

    // Integer division: 257 / 100 = 2 full chunks (0-99 and 100-199); the remaining 57 values
    // (200-256) go in the final request.
    int numParts = spectrum.length / 100;

    // Keep-alive is off for the whole injection and is restarted after the final reply.
    serialManager.stopKeepAlive();


    // The caller's operation id is passed as the injection type and P3_INJECT_PSD as the packet's
    // operation id; psdLength is the full 257, not the chunk size.
    InjectionRequest injectionData = new InjectionRequest(
        (byte) operationId.getOperationId(), (byte) 0, settings, (short) spectrum.length,
        (byte) Protocol.OperationId.P3_INJECT_PSD.getOperationId(), temperature);

    for (int i = 0; i < numParts; ++i) {
      final double[] spectrumPart = Arrays.copyOfRange(spectrum, i * 100,(i + 1) * 100);
      // A fresh operation per chunk; its modifier installs this chunk's slice onto the shared
      // injectionData.
      FunctionOperation<InjectionRequest, Void> dataRequest = new FunctionOperation<>(
          scannerService, P3_INJECT_PSD, Integer::valueOf, (b) -> null,
          (data)  -> {
            data.spectrum = spectrumPart;
            return data;
          },true);

      // chunkIndex lands in the high nibble of the packed header byte, so chunk 1 with injection
      // type t gives t | 0x10.
      injectionData.chunkIndex = (byte) i;
      sendAndWait(dataRequest, injectionData);
    }
    // The remainder slice is assigned here because FinalPsdRequest only records the request and
    // sets no spectrum.
    final double[] spectrumPart = Arrays.copyOfRange(spectrum, numParts * 100, spectrum.length);
    injectionData.chunkIndex = (byte) numParts;
    injectionData.spectrum = spectrumPart;

    // The final chunk runs under the caller's operation id, and its reply is parsed as a PSD whose
    // intensities are returned.
    FinalPsdRequest finalRequest =
        new FinalPsdRequest(scannerService, operationId);

    sendAndWait(finalRequest, injectionData);

    serialManager.startKeepAlive();

    return ((PsdResponse) finalRequest.getResult()).intensities;
  }

  public final boolean saveAmbientTemperature(double ambientTemp) {
    AbstractOperation<ValueRequest, Void> saveAmbientTempRequest =
        new FunctionOperation<>(memoryService, P3_SAVE_AMBIENT_TEMP_FILE, Integer::valueOf,
            (b) -> null,
            (x) -> {
              // Fixed point with 26 fractional bits: 25.0 becomes 25 × 2^26 = 1677721600. Values
              // of 32 or more exceed the int range after scaling.
              ValueRequest temperatureRequest =
                  new ValueRequest((int) Math.round(ambientTemp * Math.pow(2, 26)));
              temperatureRequest.operationId = (byte) P3_SAVE_AMBIENT_TEMP_FILE.getOperationId();
              return temperatureRequest;
            }
        );

    sendAndWait(saveAmbientTempRequest, null);

    if (saveAmbientTempRequest.getStatus() == 0) {
      return true;
    } else {
      return false;
    }
  }

  public static final class AmbientTemperature {
    public final double temperature;
    public final int status;

    public AmbientTemperature(ByteBuffer buffer) {
      // Skips the 4-byte reply header.
      buffer.getInt();
      // Reads the stored fixed-point word as unsigned and divides it by 2^26, so 1677721600 gives
      // 25.0; the status follows the temperature.
      temperature = Integer.toUnsignedLong(buffer.getInt()) / Math.pow(2, 26);
      status = buffer.getInt();
    }
  }

  public final AmbientTemperature readAmbientTemperature() {
    AbstractOperation<ByteRequest, AmbientTemperature> readAmbientTempRequest =
        new FunctionOperation<>(memoryService, P3_READ_AMBIENT_TEMP_FILE, Integer::valueOf,
            AmbientTemperature::new,
            (x) -> new ByteRequest((byte) P3_READ_AMBIENT_TEMP_FILE.getOperationId())
        );

    sendAndWait(readAmbientTempRequest, null);
    return readAmbientTempRequest.getResult();
  }

  /**
   * Chunk of thermal calibration data.
   */
  final class ThermalMatrixChunkRequest implements Request<Byte> {
    byte operationId;
    public double[] chunk;

    @Override
    public byte[] toBytes() {
      // The header is 20 bytes: opcode, short count, then 17 zero bytes (1 + 2 + 17); 125 doubles
      // make a 1020-byte packet.
      final ByteBuffer buffer = ByteBuffer
          .allocate(20 + chunk.length * Double.BYTES)
          .order(ByteOrder.LITTLE_ENDIAN)
          .put(operationId).putShort((short) chunk.length);

      // allocate already zeroes these bytes, but the puts are what advance the position to 20
      // before the doubles.
      IntStream.range(0, 17).forEach(i -> buffer.put((byte) 0));
      Arrays.stream(chunk).forEach(buffer::putDouble);

      return PacketUtils.toBytes(buffer.flip());
    }
  }

  /**
   * Writes Thermal Calibration Data.
   */
  public final boolean writeThermalCalibration(double[][] data) {

    assert (data.length == 4);
    assert (data[0].length == 257);

    // Interleaves by column: value k = 4i + j holds data[j][i], so 4 × 257 gives 1028 values with
    // each wavenumber's four coefficients next to each other.
    double[] calibrationData = new double[data.length * data[0].length];

    int k = 0;
    for (int i = 0; i < data[0].length; ++i) {
      for (int j = 0; j < data.length; ++j) {
        calibrationData[k++] = data[j][i];
      }
    }
    this.calibrationData = calibrationData;

    // 1028 values in steps of 125 give nine chunks: eight of 125 and a last one of 28 (indexes
    // 1000-1027).
    int requestIncrement = 125;
    boolean result = true;

    serialManager.stopKeepAlive();

    for (int i = 0; i < calibrationData.length; i += requestIncrement) {

      short currentMatrixChunkEnd =
          (short) Math.min(i + requestIncrement, calibrationData.length);

      double[] currentMatrixChunk =
          new double[currentMatrixChunkEnd - i];

      System.arraycopy(calibrationData, i, currentMatrixChunk, 0, currentMatrixChunkEnd - i);

      // A chunk succeeds when the short at absolute offset 4 of the reply equals this chunk's end
      // index, for example 250 for the second chunk.
      FunctionOperation<ThermalMatrixChunkRequest, Boolean> writeMatrixRequest =
          new FunctionOperation<>(memoryService,
              Protocol.OperationId.P3_SAVE_THERMAL_CALIBRATION_MATRIX_STEP_OPERATION_ID,
              Integer::valueOf,
              b -> b.getShort(1 * Integer.BYTES) == currentMatrixChunkEnd,
              inputParam -> {
                inputParam.chunk = currentMatrixChunk;
                return inputParam;
              }, true
          );

      ThermalMatrixChunkRequest chunkRequest = new ThermalMatrixChunkRequest();
      chunkRequest.operationId =
          (byte) Protocol.OperationId.P3_SAVE_THERMAL_CALIBRATION_MATRIX_STEP_OPERATION_ID
              .getOperationId();

      sendAndWait(writeMatrixRequest, chunkRequest);

      System.out.format("Result for operation %d is %b\n", i, writeMatrixRequest.getResult());
      // Any failed chunk clears result, but the later chunks are still sent.
      result &= writeMatrixRequest.getResult();
    }

    // The stop command closes the matrix write after the last chunk.
    FunctionOperation<ByteRequest, Void> writeMatrixEndRequest = new FunctionOperation<>(
        memoryService,
        Protocol.OperationId.P3_SAVE_THERMAL_CALIBRATION_MATRIX_STOP_OPERATION_ID,
        Integer::valueOf, (b) -> null,
        (d) -> new ByteRequest((byte) Protocol.OperationId
            .P3_SAVE_THERMAL_CALIBRATION_MATRIX_STOP_OPERATION_ID.getOperationId()));

    sendAndWait(writeMatrixEndRequest, null);

    serialManager.startKeepAlive();

    // Evaluates as result & (status == 0), because == binds tighter than &.
    return result & writeMatrixEndRequest.getStatus() == 0;
  }

  /**
   * realPart holds the first reply's wavenumber axis; imagParts collects that reply's intensities
   * and each continuous report's, in the order they are added.
   */
  public static final class PsdResult {
    public double[] realPart;
    public ArrayList<double[]> imagParts;
    public PsdRequest settings;
  }


  public static final class BatteryInfo {
    private Integer percentage, voltage, current;

    /**
     * Parse responses to Battery Info request.
     */
    public BatteryInfo(ByteBuffer buffer) {
      this.percentage = buffer.getInt();
      this.voltage = buffer.getInt();
      this.current = buffer.getInt();
    }
  }

  public final boolean writeAdditionalCalibration(double[][] data) {
    assert(data.length == 2);
    assert(data[0].length == 9);

    // Pairs columns as data[0][i], data[1][i] for i = 0..8, giving 18 values;
    // AdditionalCalibrationResponse reverses this order.
    double[] dataFlattened = IntStream.range(0, 9)
        .mapToObj(i -> Stream.of(data[0][i], data[1][i]))
        .flatMap(Function.identity())
        .mapToDouble(x -> x).toArray();

    assert(dataFlattened.length == 18);

    // Input is null; the modifier builds the coefficients request and sets its opcode.
    FunctionOperation<AdditionalCoefficientsRequest, Void> writeAdditionalCalibrationDataRequest =
        new FunctionOperation<>(
            memoryService,
            P3_SAVE_THERMAL_CALIBRATION_MATRIX_ADDITIONAL_COEFFICIENTS_OPERATION_ID,
            Integer::valueOf, b -> null,
            unused -> {
              AdditionalCoefficientsRequest coefficientRequest =
                  new AdditionalCoefficientsRequest(dataFlattened);
              coefficientRequest.opCode =
                  (byte) P3_SAVE_THERMAL_CALIBRATION_MATRIX_ADDITIONAL_COEFFICIENTS_OPERATION_ID
                      .getOperationId();
              return coefficientRequest;
            }, true);


    sendAndWait(writeAdditionalCalibrationDataRequest, null);

    if (writeAdditionalCalibrationDataRequest.getStatus() == 0) {
      return true;
    } else {
      return false;
    }
  }

  public final double[][] readAdditionalCalibration() {
    // The modifier passes the input through unchanged, so the caller supplies the finished
    // ByteRequest; the reply length is aligned to 20.
    FunctionOperation<ByteRequest, AdditionalCalibrationResponse> readMatrixRequest =
        new FunctionOperation<>(
            memoryService,
            P3_READ_THERMAL_CALIBRATION_MATRIX_ADDITIONAL_COEFFICIENTS_OPERATION_ID,
            (i -> PacketUtils.alignToChunk(i, 20)),
            (buffer) -> new AdditionalCalibrationResponse(buffer), (unused) -> unused);

    sendAndWait(readMatrixRequest,
        new ByteRequest((byte) P3_READ_THERMAL_CALIBRATION_MATRIX_ADDITIONAL_COEFFICIENTS_OPERATION_ID.getOperationId()));

    return readMatrixRequest.getResult().matrix;
  }

  public final double[][] readThermalCalibration() {
    // ThermalCalibrationResponse also stores the flat values in this client's tempData.
    FunctionOperation<ByteRequest, ThermalCalibrationResponse> readMatrixRequest =
        new FunctionOperation<>(
            memoryService,
            P3_READ_THERMAL_CALIBRATION_MATRIX_OPERATION_ID,
            (i -> PacketUtils.alignToChunk(i, 20)),
            (buffer) -> new ThermalCalibrationResponse(this, buffer), (unused) -> unused);

    sendAndWait(readMatrixRequest,
        new ByteRequest((byte) P3_READ_THERMAL_CALIBRATION_MATRIX_OPERATION_ID.getOperationId()));

    return readMatrixRequest.getResult().matrix;
  }

  public final void setThermalCompensationState(short thermalState) {
    // Raw type: the request is built outside with its opcode already set, and the modifier passes
    // it through.
    FunctionOperation operation = new FunctionOperation<>(memoryService,
        P3_WRITE_THERMAL_COMPENSATION_STATE,
        Integer::valueOf, b -> null,
        unused -> unused);

    ThermalStateRequest request = new ThermalStateRequest(thermalState);
    request.opCode = (byte) P3_WRITE_THERMAL_COMPENSATION_STATE.getOperationId();

    sendAndWait(operation, request);
  }

  public final SystemTemperature readSystemTemperature() {
    AbstractOperation<ByteRequest, SystemTemperature> readSystemTemperatureRequest =
        new FunctionOperation<>(systemService, P3_READ_SYSTEM_TEMPERATURE_OPERATION_ID,
            Integer::valueOf,
            SystemTemperature::new, unused -> unused);

    sendAndWait(readSystemTemperatureRequest, new ByteRequest(
        (byte) P3_READ_SYSTEM_TEMPERATURE_OPERATION_ID.getOperationId()));

    return readSystemTemperatureRequest.getResult();
  }

  public static final class SystemTemperature {
    private int status;
    private double temperature;

    public SystemTemperature(ByteBuffer buffer) {
      // The header int is the operation id, checked only with -ea; a status int and a double
      // temperature follow.
      int opId = buffer.getInt();
      assert(opId == OperationId.P3_READ_SYSTEM_TEMPERATURE_OPERATION_ID.getOperationId());
      status = buffer.getInt();
      temperature = buffer.getDouble();
    }
  }

  public final BatterySelfTest runBatterySelfTest() {
    AbstractOperation<ByteRequest, BatterySelfTest> runBatterySelfTest =
        new FunctionOperation<>(systemService, P3_BATTERY_SELF_TEST_OPERATION_ID,
            Integer::valueOf,
            BatterySelfTest::new, u -> u);

    sendAndWait(runBatterySelfTest, new ByteRequest(
        (byte) P3_BATTERY_SELF_TEST_OPERATION_ID.getOperationId()));

    return runBatterySelfTest.getResult();
  }

  public static final class BatterySelfTest {
    private int testResult;
    private int testValue;

    public BatterySelfTest(ByteBuffer buffer) {
      // Same header check as the temperature reply, then the result and value ints in that order.
      int opId = buffer.getInt();
      assert (opId == OperationId.P3_BATTERY_SELF_TEST_OPERATION_ID.getOperationId());
      testResult = buffer.getInt();
      testValue = buffer.getInt();
    }
  }

  public final void setScannerId(long scannerId) {
    // The request is built and stamped with its opcode here, and the modifier passes it through
    // unchanged.
    FunctionOperation operation = new FunctionOperation<ScannerIdRequest, Void>(
        memoryService, P3_SET_SCANNER_ID_OPERATION_ID, Integer::valueOf,
        b -> null, unused -> unused);

    ScannerIdRequest request = new ScannerIdRequest(scannerId);
    request.operationId = (byte) P3_SET_SCANNER_ID_OPERATION_ID.getOperationId();

    sendAndWait(operation, request);

  }

  private static final class ScannerIdRequest implements Request<Byte> {
    /**
     * Boxed fields are unboxed by toBytes, so operationId must be set before serialization or a
     * NullPointerException is thrown.
     */
    Byte operationId;
    private Long scannerId;

    public ScannerIdRequest(Long scannerId) {
      this.scannerId = scannerId;
    }

    @Override
    public byte[] toBytes() {
      // 9 bytes: the opcode, then the id as a little-endian 8-byte long.
      final ByteBuffer buffer = ByteBuffer
          .allocate(Byte.BYTES + 1 * Long.BYTES)
          .order(ByteOrder.LITTLE_ENDIAN)
          .put(operationId)
          .putLong(scannerId)
          .flip();

      return PacketUtils.toBytes(buffer);
    }
  }
}
