package br.com.obnelia.ps.library.util;

import java.util.Locale;

/**
 * The device identifiers that make up the device id, each with the value used when the device
 * does not report it.
 */
public enum MaskValueIDeviceEnum {

    ESN_IMEI("000000000000000"),
    HARDWARE("UNKNOWN"),
    MODEL("UNKNOWN"),
    WIFI_MAC_ADDRESS("000000000000");

    private final String unknown;

    MaskValueIDeviceEnum(String unknown) {
        this.unknown = unknown;
    }

    /**
     * Normalises one identifier so that the same device always gives the same text: spaces, colons
     * and dashes are removed and letters are upper-cased. A null or blank value gives this
     * identifier's fixed unknown value, so the result is never null.
     */
    public String getMask(String value) {
        if (StringUtils.isBlank(value)) {
            return unknown;
        }
        return value.replaceAll("[\\s:-]", "").toUpperCase(Locale.US);
    }
}
