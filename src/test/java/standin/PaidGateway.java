package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;

import org.json.JSONException;
import org.json.JSONObject;

/** A payment gateway of the tests' own, on a port of its own: it asks for no CVV and pays (the stand-in never does). */
public final class PaidGateway extends GatewayArea {
    private final HttpServer server;
    /** The last payment charged. */
    public volatile JSONObject payment;

    public PaidGateway() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                Request request = new Request(exchange);
                if (!handle(request)) {
                    request.notFound(request.path);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** What the library's gateway setting takes: this server's scheme, host and port. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    boolean requiresCvv(JSONObject account) {
        return false;
    }

    @Override
    JSONObject charge(JSONObject payment, BigDecimal total) throws JSONException {
        this.payment = payment;
        return new JSONObject().put("operationResult", new JSONObject().put("status", "OK").put("message", "Pago."))
                .put("paymentResult", new JSONObject().put("code", "T-" + total).put("statusId", 2).put("finalized", true));
    }
}
