/*
 * Part of the stand-in for the app's own backend (see StandInServer): the card payment gateway of the
 * payment library (br.com.obnelia.ps.library), which its resource gateway.properties points here.
 */
package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment gateway, a billing service: it takes card data and refuses every payment.
 * <ul>
 * <li>Mobile gateway, for an account of stubs/data/gateway/accounts.json named by the header
 *     {@code X-MBGW-ID: APP <app_id>#<app_key>#<token>} or {@code SELLER <email>#<token>} (else 401):
 *     {@code GET /mobile-gateway} (operationResult OK and the links);
 *     {@code POST /mobile-gateway/df-sessions}: a new session {@code {"dfSession":{"dfToken","accessID","requiredCVV"}}}
 *     (requiredCVV as the account says);
 *     {@code POST /mobile-gateway/payments} {@code {"payment":{"email" (the account's), "cartItems":[{"description",
 *     "quantity","amount"}], "methods":[{"type":"CREDIT_CARD","dfTokenTransient"}], "referenceCode"}}}: the card
 *     token is used up and the payment refused: paymentResult without a code. Kept as "payments" (the body).</li>
 * <li>Card data, {@code /df-fe/mvc/creditcard/v1/…?tk=<dfToken>&owner=<accessID>&…} of a session (else 401):
 *     {@code getBin&creditCard=<6 digits>}: {@code {"bin":{"bin","brand":{"name"},"cvvSize",…}}} from
 *     stubs/data/gateway/bins.txt, without "bin" for a number it does not know;
 *     {@code getPublicKey}: the hex modulus and exponent of the RSA key pair made at start;
 *     {@code token/getDurable/cc&brand&expMonth&expYear&encrypted-cc}: decrypts the card number (hex of RSA,
 *     PKCS#1), checks its digits, brand and expiry (MM, YYYY, not past): {@code {"durableToken"}};
 *     {@code token/getToken/durable&durableToken&cvv}: the CVV as long as the brand's when the session requires
 *     one: {@code {"token"}}, the token of one payment. A wrong value gets 400.</li>
 * </ul>
 */
class GatewayArea implements Area {
    private static final String GATEWAY = "/mobile-gateway";
    private static final String CARDS = "/df-fe/mvc/creditcard/v1/";

    private final KeyPair keys;
    /** Sessions (accessID, requiredCVV, the account's app_id) by dfToken. */
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<String, JSONObject>();
    /** Cards (number, brand, cvvSize, session, then cvv) by durable token and by payment token. */
    private final Map<String, JSONObject> durables = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<String, JSONObject>();

    GatewayArea() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean handle(Request request) throws IOException {
        if (!request.path.equals(GATEWAY) && !request.path.startsWith(GATEWAY + "/") && !request.path.startsWith(CARDS)) {
            return false;
        }
        try {
            String error = request.path.startsWith(CARDS) ? card(request, request.path.substring(CARDS.length()))
                    : gateway(request, request.path.substring(GATEWAY.length()));
            if (error != null) {
                request.send(error.startsWith("unknown") ? 401 : 400, "application/json; charset=utf-8",
                        new JSONObject().put("operationResult", result("ERROR", error)).toString()
                                .getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return true;
    }

    /** Answers a mobile gateway call, or returns what is wrong with it. */
    private String gateway(Request request, String what) throws IOException, JSONException {
        JSONObject account = account(request.exchange.getRequestHeaders().getFirst("X-MBGW-ID"));
        if (account == null) {
            return "unknown account";
        }
        JSONObject answer = new JSONObject().put("operationResult", result("OK", ""));
        if (what.isEmpty() && request.method.equals("GET")) {
            answer.put("links", new JSONArray().put(link("df-sessions")).put(link("payments")));
        } else if (what.equals("/df-sessions") && request.method.equals("POST")) {
            JSONObject session = new JSONObject().put("dfToken", token()).put("accessID", token())
                    .put("requiredCVV", requiresCvv(account));
            sessions.put(session.getString("dfToken"), new JSONObject(session.toString()).put("app_id", account.getString("app_id")));
            answer.put("dfSession", session);
        } else if (what.equals("/payments") && request.method.equals("POST")) {
            JSONObject payment = new JSONObject(new String(request.body, StandardCharsets.UTF_8)).getJSONObject("payment");
            JSONObject method = payment.getJSONArray("methods").getJSONObject(0);
            JSONObject card = tokens.remove(method.optString("dfTokenTransient"));
            if (!"CREDIT_CARD".equals(method.optString("type")) || card == null
                    || !card.getJSONObject("session").getString("app_id").equals(account.getString("app_id"))) {
                return "unknown card token";
            }
            if (!account.getString("email").equals(payment.optString("email"))) {
                return "the seller's e-mail is not the account's";
            }
            BigDecimal total = BigDecimal.ZERO;
            JSONArray items = payment.getJSONArray("cartItems");
            for (int i = 0; i < items.length(); i++) {
                BigDecimal quantity = new BigDecimal(items.getJSONObject(i).getString("quantity"));
                BigDecimal amount = new BigDecimal(items.getJSONObject(i).getString("amount"));
                if (quantity.signum() <= 0 || amount.signum() <= 0) {
                    return "bad cart item " + i;
                }
                total = total.add(quantity.multiply(amount));
            }
            StandInServer.record("payments", request);
            answer = charge(payment, total);
        } else {
            return "no gateway call " + request.method + " " + what;
        }
        request.sendJson(answer.toString());
        return null;
    }

    /** Whether the account's sessions ask for the card's CVV. */
    boolean requiresCvv(JSONObject account) throws JSONException {
        return account.getBoolean("requiredCVV");
    }

    /**
     * Charges the payment of this total. A billing stand-in never takes one: the answer has no
     * transaction code and the status refused (7).
     */
    JSONObject charge(JSONObject payment, BigDecimal total) throws JSONException {
        return new JSONObject().put("operationResult", result("ERROR", "Pagamento recusado."))
                .put("paymentResult", new JSONObject().put("statusId", 7).put("finalized", true));
    }

    /** Answers a card data call, or returns what is wrong with it. */
    private String card(Request request, String what) throws IOException, JSONException {
        JSONObject session = sessions.get(String.valueOf(request.param("tk")));
        if (session == null || !session.getString("accessID").equals(request.param("owner"))) {
            return "unknown session";
        }
        JSONObject answer = new JSONObject();
        if (what.equals("getBin")) {
            String digits = String.valueOf(request.param("creditCard"));
            JSONObject bin = digits.matches("\\d{6}") ? bin(digits) : null;
            if (bin != null) {
                answer.put("bin", bin.put("bin", Integer.parseInt(digits)));
            }
        } else if (what.equals("getPublicKey")) {
            RSAPublicKey key = (RSAPublicKey) keys.getPublic();
            answer.put("modulus", key.getModulus().toString(16)).put("exponent", key.getPublicExponent().toString(16));
        } else if (what.equals("token/getDurable/cc")) {
            String number = decrypt(String.valueOf(request.param("encrypted-cc")));
            JSONObject bin = number == null || !luhn(number) ? null : bin(number);
            if (bin == null || !bin.getJSONObject("brand").getString("name").equals(request.param("brand"))) {
                return "bad card number or brand";
            }
            String month = String.valueOf(request.param("expMonth"));
            String year = String.valueOf(request.param("expYear"));
            Calendar now = Calendar.getInstance();
            if (!month.matches("0[1-9]|1[0-2]") || !year.matches("\\d{4}")
                    || Integer.parseInt(year) * 12 + Integer.parseInt(month) < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
                return "bad expiry " + month + "/" + year;
            }
            answer.put("durableToken", token());
            durables.put(answer.getString("durableToken"), bin.put("number", number).put("session", session));
        } else if (what.equals("token/getToken/durable")) {
            JSONObject card = durables.get(String.valueOf(request.param("durableToken")));
            String cvv = String.valueOf(request.param("cvv"));
            if (card == null || card.get("session") != session) {
                return "unknown durable token";
            }
            if (session.getBoolean("requiredCVV") && !cvv.matches("\\d{" + card.getInt("cvvSize") + "}")) {
                return "bad CVV";
            }
            answer.put("token", token());
            tokens.put(answer.getString("token"), new JSONObject(card.toString()).put("cvv", cvv));
        } else {
            return "no card call " + what;
        }
        request.sendJson(answer.toString());
        return null;
    }

    /** The brand (name, cvvSize, expirable, validationAlgorithm) of the longest prefix of bins.txt the number has, or null. */
    private static JSONObject bin(String number) throws IOException, JSONException {
        String[] best = null;
        for (String line : Files.readAllLines(StandInServer.dataFile("gateway/bins.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] row = line.trim().split("\\s+");
            if (row.length == 3 && !row[0].startsWith("#") && number.startsWith(row[0])
                    && (best == null || row[0].length() > best[0].length())) {
                best = row;
            }
        }
        return best == null ? null : new JSONObject().put("brand", new JSONObject().put("name", best[1]))
                .put("cvvSize", Integer.parseInt(best[2])).put("expirable", "true").put("validationAlgorithm", "LUHN");
    }

    /** The account the X-MBGW-ID header names with its credentials, or null. */
    private static JSONObject account(String id) throws IOException, JSONException {
        JSONArray accounts = new JSONArray(new String(Files.readAllBytes(
                StandInServer.dataFile("gateway/accounts.json").toPath()), StandardCharsets.UTF_8));
        for (int i = 0; id != null && i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (id.equals("APP " + a.getString("app_id") + "#" + a.getString("app_key") + "#" + a.getString("token"))
                    || id.equals("SELLER " + a.getString("email") + "#" + a.getString("token"))) {
                return a;
            }
        }
        return null;
    }

    /** The card number that the hex text is the encryption of with this gateway's public key, or null. */
    private String decrypt(String hex) {
        try {
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            String number = new String(cipher.doFinal(data), StandardCharsets.UTF_8);
            return number.matches("\\d{13,19}") ? number : null;
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 % 10 + digit / 5;
        }
        return sum % 10 == 0;
    }

    private static JSONObject result(String status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }

    private static JSONObject link(String rel) throws JSONException {
        return new JSONObject().put("path", GATEWAY + "/" + rel).put("method", "POST").put("rel", rel);
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    public void reset() {
        sessions.clear();
        durables.clear();
        tokens.clear();
    }
}
