/*
 * Part of the stand-in for the app's own backend (see StandInServer): the subscription service, a
 * billing service that stands in for the carrier's subscription platform at the definition's sdp_url.
 */
package standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The subscription area, {@code /sdp/<request>?app_id=…&…} (kept as "sdp_&lt;request&gt;" for the tests).
 * It keeps one subscription per phone (msisdn, "55" and the number) and never grants access: no
 * answer is ever subscribed (0, 2) or paid.
 * <ul>
 * <li>{@code userMsisdn[&msisdn=…]}: {@code {"user_msisdn":…}}, the msisdn given (which it then
 *     knows, as the carrier's network does), else the last one it knows, else "".</li>
 * <li>{@code create&prod_id=…&msisdn=…[&user_msisdn=…]}: the phone's subscription is created and waits
 *     for the user's confirmation: status -1.</li>
 * <li>{@code check&prod_id=…[&msisdn=…][&user_msisdn=…]}: the status and "msg_app_main". A waiting
 *     subscription is charged at the next check (-2), and that charge fails at the one after (4, unpaid).
 *     A cancelled one answers -3; an unknown phone answers 1, no subscription (unknown to the app).</li>
 * <li>{@code cancel&prod_id=…&msisdn=…[&user_msisdn=…]}: the phone's subscription is cancelled (-3).</li>
 * </ul>
 * The phone is user_msisdn when given, else msisdn. A prod_id other than the definition's
 * info.sdp_prod_id, or a create or cancel without a phone, gets 404.
 */
final class SdpArea implements Area {
    static final int NONE = 1;
    static final int WAITING = -1;
    static final int CHARGING = -2;
    static final int CANCELLED = -3;
    static final int UNPAID = 4;

    private final Map<String, Integer> states = new ConcurrentHashMap<String, Integer>();
    private final Map<String, String> dates = new ConcurrentHashMap<String, String>();
    private volatile String known = "";

    @Override
    public boolean handle(Request request) throws IOException {
        if (!request.path.startsWith("/sdp/")) {
            return false;
        }
        String what = request.path.substring("/sdp/".length());
        StandInServer.record("sdp_" + what, request);
        if (!StandInServer.checkAppId(request)) {
            return true;
        }
        String phone = request.param("user_msisdn");
        if (phone == null || phone.isEmpty()) {
            phone = request.param("msisdn");
        }
        boolean hasPhone = phone != null && !phone.isEmpty();
        try {
            if (what.equals("userMsisdn")) {
                if (hasPhone) {
                    known = phone;
                }
                request.sendJson(new JSONObject().put("user_msisdn", known).toString());
                return true;
            }
            JSONObject info = StandInServer.appDef().optJSONObject("info");
            String product = info == null ? "" : info.optString("sdp_prod_id");
            if (product.isEmpty() || !product.equals(request.param("prod_id"))) {
                request.notFound("unknown prod_id " + request.param("prod_id"));
            } else if (what.equals("check")) {
                Integer state = hasPhone ? states.get(phone) : null;
                int status = state == null ? NONE : state;
                if (status == WAITING || status == CHARGING) {
                    status = status == WAITING ? CHARGING : UNPAID;
                    states.put(phone, status);
                }
                request.sendJson(answer(phone, status).put("msg_app_main", message(status)).toString());
            } else if (!what.equals("create") && !what.equals("cancel")) {
                request.notFound("no subscription request " + what);
            } else if (!hasPhone) {
                request.notFound(what + " without a phone");
            } else {
                known = phone;
                if (what.equals("create")) {
                    dates.put(phone, new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()));
                }
                states.put(phone, what.equals("create") ? WAITING : CANCELLED);
                request.sendJson(answer(phone, states.get(phone)).toString());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return true;
    }

    private JSONObject answer(String phone, int status) throws JSONException {
        String date = phone == null ? null : dates.get(phone);
        return new JSONObject().put("status", status).put("subscription_date", date == null ? "" : date);
    }

    private static String message(int status) {
        switch (status) {
            case WAITING:
                return "Answer the SMS we sent you to confirm your subscription.";
            case CHARGING:
                return "Your subscription is being charged.";
            case UNPAID:
                return "The charge failed: add credit to your line.";
            case CANCELLED:
                return "Your subscription is cancelled. Subscribe again with your phone number.";
            default:
                return "Subscribe with your phone number to see all of the content.";
        }
    }

    @Override
    public void reset() {
        states.clear();
        dates.clear();
        known = "";
    }
}
