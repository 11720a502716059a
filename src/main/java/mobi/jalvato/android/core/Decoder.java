package mobi.jalvato.android.core;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Decodes the payment credentials that the shop server sends in its sale answer
 * (integrator_application, integrator_key, seller_payment_data.code).
 * The server sends each value as standard Base64 (RFC 4648, "+/" alphabet, padded)
 * of its UTF-8 bytes.
 */
public final class Decoder {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private Decoder() {
    }

    /**
     * @param encoded the Base64 text sent by the server
     * @return the decoded value
     * @throws IllegalArgumentException if the text is not valid Base64
     */
    public static String decode(String encoded) {
        return new String(Base64.decode(encoded, Base64.DEFAULT), UTF_8);
    }
}
