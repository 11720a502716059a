package br.com.obnelia.ps.library.api.security;

/**
 * Writes bytes as hexadecimal text.
 */
public final class HexBytesTranslator {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexBytesTranslator() {}

    /**
     * @param bytes the bytes to write.
     * @return two upper-case hexadecimal digits per byte, in order; for example {0x0A, (byte) 0xFF}
     * gives "0AFF".
     */
    public static String toHex(byte[] bytes) {
        final char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0F];
            hex[2 * i + 1] = DIGITS[bytes[i] & 0x0F];
        }
        return new String(hex);
    }
}
