/*
 * Part of the stand-in for the app's own backend (see StandInServer): the shop's customers and sales.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shop area. Both paths take a form and answer
 * {@code {"success":"true","data_response":{…}}} or {@code {"success":"false","data_response":{"errors":{field:[message]}}}}.
 * <ul>
 * <li>{@code POST /customers/simple_login/} (app_id, name, contact_value, email, document_number): checks the
 *     fields (a phone of 10 or 11 digits, an e-mail address, a CPF with its check digits) and answers the
 *     customer_id, the same one again for a known CPF. Kept as "customers".</li>
 * <li>{@code POST /sales/new_single_simple} (street, number, complement, zip_code, customer_…, product_id,
 *     customer_id): checks the address (complement optional, a zip code of 8 digits), the customer and the
 *     product (an item for sale in a "upurchase" feed under stubs/data/feeds), creates the sale and answers
 *     total_price (the item's "price"), sale_id, the seller of stubs/data/shop/seller.json and its payment
 *     credentials as Base64 of their UTF-8 bytes (what core.Decoder decodes). Kept as "sales".</li>
 * </ul>
 */
final class ShopArea implements Area {
    private static final String BLANK = "can't be blank";
    private static final String INVALID = "is invalid";

    /** Customer id by CPF. */
    private final Map<String, String> customers = new ConcurrentHashMap<String, String>();
    /** Sales by id. */
    private final Map<String, JSONObject> sales = new ConcurrentHashMap<String, JSONObject>();

    @Override
    public boolean handle(Request request) throws IOException {
        boolean customer = request.path.equals("/customers/simple_login/");
        if (!customer && !request.path.equals("/sales/new_single_simple")) {
            return false;
        }
        if (!request.method.equals("POST")) {
            request.notFound("POST only");
            return true;
        }
        if (customer && !StandInServer.checkAppId(request)) {
            return true;
        }
        try {
            JSONObject errors = new JSONObject();
            JSONObject data = customer ? customer(request, errors) : sale(request, errors);
            if (errors.length() > 0) {
                data = new JSONObject().put("errors", errors);
            }
            request.sendJson(new JSONObject().put("success", String.valueOf(errors.length() == 0))
                    .put("data_response", data).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return true;
    }

    private JSONObject customer(Request request, JSONObject errors) throws IOException, JSONException {
        field(request, "name", errors, "name");
        String phone = field(request, "contact_value", errors, "customer_contacts.contact_value");
        String email = field(request, "email", errors, "email");
        String cpf = field(request, "document_number", errors, "document_number");
        check(phone, phone.matches("\\d{10,11}"), errors, "customer_contacts.contact_value");
        check(email, email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), errors, "email");
        check(cpf, isCpf(cpf), errors, "document_number");
        if (errors.length() > 0) {
            return null;
        }
        StandInServer.record("customers", request);
        synchronized (customers) {
            if (!customers.containsKey(cpf)) {
                customers.put(cpf, String.valueOf(customers.size() + 1));
            }
        }
        return new JSONObject().put("customer_id", customers.get(cpf));
    }

    private JSONObject sale(Request request, JSONObject errors) throws IOException, JSONException {
        field(request, "street", errors, "customer_address.street");
        field(request, "number", errors, "customer_address.number");
        String zip = field(request, "zip_code", errors, "customer_address.zip_code");
        check(zip, zip.matches("\\d{8}"), errors, "customer_address.zip_code");
        if (!customers.containsValue(String.valueOf(request.param("customer_id")))) {
            errors.put("customer_id", new JSONArray().put("is unknown"));
        }
        JSONObject product = product(String.valueOf(request.param("product_id")));
        if (product == null) {
            errors.put("product_id", new JSONArray().put("is not for sale"));
        }
        if (errors.length() > 0) {
            return null;
        }
        StandInServer.record("sales", request);
        JSONObject seller = json(StandInServer.dataFile("shop/seller.json"));
        JSONObject sale = new JSONObject(request.params).put("total_price", product.getString("price"));
        String id;
        synchronized (sales) {
            id = String.valueOf(sales.size() + 1);
            sales.put(id, sale);
        }
        return new JSONObject().put("total_price", product.getString("price")).put("sale_id", id)
                .put("seller_name", seller.getString("seller_name"))
                .put("seller_email", seller.getString("seller_email"))
                .put("integrator_application", encode(seller.getString("integrator_application")))
                .put("integrator_key", encode(seller.getString("integrator_key")))
                .put("seller_payment_data", new JSONObject().put("code", encode(seller.getString("seller_payment_code"))));
    }

    /** The trimmed parameter; a blank one gets an error under key. */
    private static String field(Request request, String name, JSONObject errors, String key) throws JSONException {
        String value = request.param(name) == null ? "" : request.param(name).trim();
        if (value.isEmpty()) {
            errors.put(key, new JSONArray().put(BLANK));
        }
        return value;
    }

    /** A value that is not blank and not valid gets an error under key. */
    private static void check(String value, boolean valid, JSONObject errors, String key) throws JSONException {
        if (!value.isEmpty() && !valid) {
            errors.put(key, new JSONArray().put(INVALID));
        }
    }

    /** 11 digits, not all the same, with both check digits right. */
    static boolean isCpf(String cpf) {
        if (!cpf.matches("\\d{11}") || cpf.matches("(\\d)\\1{10}")) {
            return false;
        }
        for (int n = 9; n <= 10; n++) {
            int sum = 0;
            for (int i = 0; i < n; i++) {
                sum += (cpf.charAt(i) - '0') * (n + 1 - i);
            }
            if ((sum * 10 % 11) % 10 != cpf.charAt(n) - '0') {
                return false;
            }
        }
        return true;
    }

    /** The item for sale with this id in the feed of a "upurchase" moblet of the definition, or null. */
    private static JSONObject product(String id) throws IOException, JSONException {
        File[] files = StandInServer.dataFile("feeds").listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (!name.matches("\\d+\\.json") || !"upurchase".equals(StandInServer.mobletType(
                    Integer.parseInt(name.substring(0, name.length() - 5))))) {
                continue;
            }
            JSONArray items = json(file).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i).optJSONObject("item");
                if (item != null && id.equals(item.optString("id")) && "true".equals(item.optString("available_to_sell"))) {
                    return item;
                }
            }
        }
        return null;
    }

    private static JSONObject json(File file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static String encode(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void reset() {
        customers.clear();
        sales.clear();
    }
}
