package app.calc;

import app.ecu.EcuClient.AmbientTemperature;

/**
 * Conversions of the device's fixed point values.
 */
public final class Conversions {
    /**
     * Decodes a coefficient with 26 fractional bits, as the temperatures beside it, and scales it by
     * the ambient temperature.
     */
    public static double convert(int rawValue, AmbientTemperature ambientTemp) {
        return rawValue / Math.pow(2, 26) * ambientTemp.temperature;
    }
}
