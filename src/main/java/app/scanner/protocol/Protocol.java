/*
 * Holds the wire constants shared by the protocol classes: service types with their two-byte IDs,
 * operations tied to a service, and the serial error kinds. ResponseRouter writes a service's ID
 * bytes ahead of every request it sends. It keys its receivers by an operation's number and
 * accepts only operations whose serviceType is its own. Operation numbers repeat across services,
 * so a number alone does not name an operation; the pair of number and service does. SerialError
 * values travel through the onError methods of handlers and receivers.
 */
package app.scanner.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Provides registry of services and their respective operation IDs.
 */
public final class Protocol {

    /**
     * Each constant's short is turned into its ID bytes once, when the enum is initialised; those
     * bytes, not the short, are what requests carry and what fromServiceId compares.
     */
    public enum ServiceType {
        P3_SCANNER_SERVICE((short) -13666),
        P3_SYSTEM_SERVICE((short) -20224),
        P3_OTA_SERVICE((short) -12032),
        P3_MEMORY_SERVICE((short) -16128),
        /**
         * DebugConsole reports this type, and fromServiceId returns it for any ID it cannot match.
         */
        P3_DEBUG_SERVICE((short) 23347),
        P3_STARTUP_SERVICE((short) -3666),
        /**
         * PacketLengthHandler reports this type and asks for 2-byte packets, each read as a
         * little-endian short count of bytes received.
         */
        P3_PACKET_LENGTH_SERVICE((short) -21555),
        P3_FLOW_CONTROL_PACKET((short) 5259);

        /**
         * Always two bytes, low byte first. ResponseRouter.sendPacket puts these bytes ahead of
         * the request, so each outgoing packet grows by 2.
         */
        byte[] serviceId;

        ServiceType(short value) {
            // putShort in little-endian order writes the low byte first, so 0x1234 becomes {0x34,
            // 0x12}. A negative value keeps its two's-complement bits, so (short) -2 becomes
            // {0xFE, 0xFF}.
            serviceId = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value).array();
        }

        /** Looks up the service by its ID bytes; unknown IDs map to the debug service. */
        public static ServiceType fromServiceId(byte[] serviceId) {
            // values() returns a new array on each call, so every lookup walks all eight constants
            // in declaration order; since their IDs all differ, at most one can match.
            for (ServiceType serviceType : ServiceType.values()) {
                // Arrays.equals needs equal length and contents, so a null input or one of any
                // length other than 2 never matches and falls through to the debug service.
                if (Arrays.equals(serviceType.serviceId, serviceId)) {
                    return serviceType;
                }
            }
            return ServiceType.P3_DEBUG_SERVICE;
        }
    }

    /**
     * Every constant pairs a number with the service that owns it. ResponseRouter.registerReceiver
     * ignores receivers whose service differs from its own, so a router only sees the numbers of
     * one service.
     */
    public enum OperationId {
        // Run scans
        P3_RUN_PSD_OPERATION_ID                         (3,                              ServiceType.P3_SCANNER_SERVICE),
        P3_RUN_CHECK_BOARD_OPERATION_ID                 (132,                            ServiceType.P3_SYSTEM_SERVICE),
        P3_RUN_ENABLE_DEBUG_MODE_OPERATION_ID           (134,                            ServiceType.P3_SYSTEM_SERVICE),
        P3_RUN_SET_SOURCE_SETTINGS_OPERATION_ID         (22,                             ServiceType.P3_SCANNER_SERVICE),
        P3_RUN_SET_GAIN_SETTINGS_OPERATION_ID           (27,                             ServiceType.P3_SCANNER_SERVICE),
        P3_RUN_BACKGROUND_OPERATION_ID                  (4,                              ServiceType.P3_SCANNER_SERVICE),
        P3_RUN_ABSORBANCE_OPERATION_ID                  (5,                              ServiceType.P3_SCANNER_SERVICE),
        P3_RUN_GAIN_ADJUSTMENT_OPERATION_ID             (6,                              ServiceType.P3_SCANNER_SERVICE),
        P3_RUN_BURN_GAIN_OPERATION_ID                   (7,                              ServiceType.P3_SCANNER_SERVICE),
        P3_RUN_BURN_SELF_OPERATION_ID                   (8,                              ServiceType.P3_SCANNER_SERVICE),
        P3_RUN_BURN_WLN_OPERATION_ID                    (9,                              ServiceType.P3_SCANNER_SERVICE),
        P3_RUN_SELF_CORR_OPERATION_ID                   (10,                             ServiceType.P3_SCANNER_SERVICE),
        P3_RUN_WVL_CORR_BG_OPERATION_ID                 (11,                             ServiceType.P3_SCANNER_SERVICE),
        P3_RUN_WVL_CORR_OPERATION_ID                    (12,                             ServiceType.P3_SCANNER_SERVICE),
        P3_RUN_RESTORE_DEFAULT_OPERATION_ID             (13,                             ServiceType.P3_SCANNER_SERVICE),
        P3_SAVE_CALIBRATION1_OPERATION_ID               (90,                             ServiceType.P3_SCANNER_SERVICE),
        P3_SAVE_CALIBRATION2_OPERATION_ID               (91,                             ServiceType.P3_SCANNER_SERVICE),
        P3_GET_MODULE_ID_OPERATION_ID                   (97,                             ServiceType.P3_SCANNER_SERVICE),

        // Manage system
        P3_BATTERY_INFO_OPERATION_ID                    (0,                              ServiceType.P3_SYSTEM_SERVICE),
        P3_GAUGE_INFO_OPERATION_ID                      (130,                            ServiceType.P3_SYSTEM_SERVICE),
        P3_READ_SENSOR_ID_OPERATION_ID                  (128,                            ServiceType.P3_SYSTEM_SERVICE),
        P3_READ_FIRMWARE_VERSION_OPERATION_ID           (1,                              ServiceType.P3_SYSTEM_SERVICE),

        // Manage memory
        P3_MEMORY_STAT_REQUEST_OPERATION_ID             (0,                              ServiceType.P3_MEMORY_SERVICE),
        P3_SAVE_SCANNER_PREFERENCES_REQUEST_OPERATION_ID (3,                             ServiceType.P3_MEMORY_SERVICE),
        P3_RESTORE_DEFAULT_SCANNER_PREFERENCES_REQUEST_OPERATION_ID (4,                  ServiceType.P3_MEMORY_SERVICE),
        P3_PSD_REQUEST_OPERATION_ID                     (5,                              ServiceType.P3_MEMORY_SERVICE),
        P3_CLEAR_MEMORY_OPERATION_ID                    (2,                              ServiceType.P3_MEMORY_SERVICE),

        // Manage OTA
        P3_START_FIRMWARE_UPDATE_OPERATION_ID           (1788739123,                     ServiceType.P3_OTA_SERVICE),
        P3_STEP_FIRMWARE_UPDATE_OPERATION_ID            (-1883022669,                    ServiceType.P3_OTA_SERVICE),
        P3_END_FIRMWARE_UPDATE_OPERATION_ID             (-1628011681,                    ServiceType.P3_OTA_SERVICE),
        P3_RESTORE_DEFAULT_FIRMWARE_OPERATION_ID        (1372969696,                     ServiceType.P3_OTA_SERVICE),
        
        // Events
        P3_OTA_OPERATION_DONE_OPERATION_ID              (0,                              ServiceType.P3_OTA_SERVICE),
        P3_OTA_DATA_WRITTEN_OPERATION_ID                (1,                              ServiceType.P3_OTA_SERVICE),

        P3_RESET_ECU                                    (133,                            ServiceType.P3_SYSTEM_SERVICE),
        P3_APPLY_GAUGE_NEW_LEARNING                     (137,                            ServiceType.P3_MEMORY_SERVICE),
        P3_RESTORE_OLD_GAUGE_LEARNING                   (144,                            ServiceType.P3_MEMORY_SERVICE),
        P3_ENTER_CALIBRATION_MODE                       (200,                            ServiceType.P3_SYSTEM_SERVICE),
        P3_CHECK_TEMPERATURE_AFTER_FAULT_OPERATION_ID   (254,                            ServiceType.P3_SCANNER_SERVICE),
        P3_SAVE_AMBIENT_TEMP_FILE                       (36,                             ServiceType.P3_MEMORY_SERVICE),
        P3_READ_AMBIENT_TEMP_FILE                       (37,                             ServiceType.P3_MEMORY_SERVICE),
        P3_SAVE_MOTHER_BOARD_VERSION_OPERATION_ID       (38,                             ServiceType.P3_MEMORY_SERVICE),
        P3_READ_MOTHER_BOARD_VERSION_OPERATION_ID       (39,                             ServiceType.P3_MEMORY_SERVICE),
        P3_SAVE_INACTIVE_TIMEOUT_OPERATION_ID           (40,                             ServiceType.P3_MEMORY_SERVICE),
        P3_SAVE_INVALID_BACKGROUND_TEMPERATURE_WINDOW_OPERATION_ID(41,                   ServiceType.P3_MEMORY_SERVICE),
        P3_SAVE_THERMAL_CALIBRATION_MATRIX_STOP_OPERATION_ID        (49,                 ServiceType.P3_MEMORY_SERVICE),
        P3_SAVE_THERMAL_CALIBRATION_MATRIX_STEP_OPERATION_ID        (50,                 ServiceType.P3_MEMORY_SERVICE),
        P3_READ_THERMAL_CALIBRATION_MATRIX_OPERATION_ID             (51,                 ServiceType.P3_MEMORY_SERVICE),
        P3_READ_BATTERY_LIFE_TIME_LOG                    (48,                            ServiceType.P3_MEMORY_SERVICE),
        P3_READ_SAFETY_STATUS_ERRORS_OPERATION_ID        (160,                           ServiceType.P3_SYSTEM_SERVICE),
        P3_CLEAR_BATTERY_LIFE_TIME_LOG                   (66,                            ServiceType.P3_MEMORY_SERVICE),
        P3_GET_CORE_DUMP                                 (161,                           ServiceType.P3_SYSTEM_SERVICE),
        P3_WRITE_THERMAL_COMPENSATION_STATE              (52,                            ServiceType.P3_MEMORY_SERVICE),
        P3_READ_SYSTEM_TEMPERATURE_OPERATION_ID          (129,                           ServiceType.P3_SYSTEM_SERVICE),
        P3_BATTERY_SELF_TEST_OPERATION_ID                (131,                           ServiceType.P3_SYSTEM_SERVICE),
        P3_SET_SCANNER_ID_OPERATION_ID                   (35,                            ServiceType.P3_MEMORY_SERVICE),
        P3_GET_SCANNER_ID_OPERATION_ID                   (34,                            ServiceType.P3_MEMORY_SERVICE),
        P3_CLEAR_ERROR_LOG_OPERATION_ID                  (67,                            ServiceType.P3_MEMORY_SERVICE),
        /**
         * Same number 67 as P3_CLEAR_ERROR_LOG_OPERATION_ID, but under the system service, so
         * registerReceiver on any one router accepts only one of the two.
         */
        P3_GET_ERROR_LOG_OPERATION_ID                    (67,                            ServiceType.P3_SYSTEM_SERVICE),
        P3_READ_INACTIVE_TIMEOUT_OPERATION_ID            (68,                            ServiceType.P3_MEMORY_SERVICE),
        P3_READ_INVALID_BACKGROUND_TEMPERATURE_WINDOW_OPERATION_ID                       (69,    ServiceType.P3_MEMORY_SERVICE),
        P3_READ_THERMAL_COMPENSATION_STATE_OPERATION_ID                                   (70,    ServiceType.P3_MEMORY_SERVICE),
        P3_SCANNER_SLEEP_OPERATION_ID                                                     (163, ServiceType.P3_SYSTEM_SERVICE),
        P3_INIT_SENSOR_OPERATION_ID                                                       (253 ,ServiceType.P3_SCANNER_SERVICE),
        /**
         * Number 5 is also used by P3_RUN_ABSORBANCE_OPERATION_ID and P3_PSD_REQUEST_OPERATION_ID,
         * each under a different service.
         */
        P3_BEGIN_EMERGENCY_SESSION_REQUEST_OPERATION_ID                                   (5,              ServiceType.P3_SYSTEM_SERVICE),
        P3_READ_GAUGE_FLASH_OPERATION_ID                                                 (69,              ServiceType.P3_SYSTEM_SERVICE),
        P3_WRITE_SENSOR_FAILURE_DATA                                                      (71,           ServiceType.P3_MEMORY_SERVICE),
        P3_READ_SENSOR_FAILURE_DATA                                                       (72,        ServiceType.P3_MEMORY_SERVICE),

        P3_INJECT_PSD                                                                     (28 ,ServiceType.P3_SCANNER_SERVICE),
        P3_SAVE_THERMAL_CALIBRATION_MATRIX_ADDITIONAL_COEFFICIENTS_OPERATION_ID          (53, ServiceType.P3_MEMORY_SERVICE),
        P3_READ_THERMAL_CALIBRATION_MATRIX_ADDITIONAL_COEFFICIENTS_OPERATION_ID          (54, ServiceType.P3_MEMORY_SERVICE),
        P3_RUN_CONTINUOUS_PSD_OPERATION_ID                                                (14,   ServiceType.P3_SCANNER_SERVICE),
        P3_INJECT_PROGRAM_OPERATION_ID                                                    (25 ,      ServiceType.P3_SCANNER_SERVICE),
        P3_PROGRAM_SENSOR_OPERATION_ID                                                    (26 ,      ServiceType.P3_SCANNER_SERVICE),
        P3_READ_SENSOR_FW_VERSION_OPERATION_ID(14 ,ServiceType.P3_SCANNER_SERVICE);


        /**
         * Package-private and read directly by ResponseRouter as the key of its receiver maps,
         * where it is matched against the offset field of a parsed header.
         */
        final int operationId;
        /**
         * Compared by identity in registerReceiver and unregisterReceiver, which works because
         * each enum constant is a single instance.
         */
        final ServiceType serviceType;

        OperationId(int operationId, ServiceType serviceType) {
            this.operationId = operationId;
            this.serviceType = serviceType;
        }

        /**
         * SafetyStatusOperation checks this value against the first int of its completed response.
         */
        public final int getOperationId() {
            return operationId;
        }
    }

    /**
     * Handlers receive these through onError. ResponseRouter fails its queued receivers with the
     * value, PacketLengthHandler reports false to its callback if it was waiting, and DebugConsole
     * ignores it.
     */
    public enum SerialError {
        /**
         * ResponseRouter.cancelPending passes this value to its own onError.
         */
        P3_UNEXPECTED_RESET,
        P3_UART_FIFO_OVERFLOW,
        P3_UART_TIMEOUT
    }
}
