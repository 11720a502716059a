package mobi.jalvato.android.core;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.lang.ref.WeakReference;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.cache.JsonCallback;
import mobi.jalvato.android.u1096212.R;

import org.json.JSONObject;

/**
 * Tracks the subscription state and sends the subscription requests to the server
 */
public class SubscriptionManager implements JsonCallback {
    /** STATE_UNKNOWN means that the current state is not known and must be requested by check() */
    private static final int STATE_UNKNOWN = 0;
    /** STATE_WAIT is entered when a request was made and the subscription is not confirmed yet */
    private static final int STATE_WAIT = 1;
    /** STATE_SUBSCRIBED allows the paid content to be shown in the app */
    private static final int STATE_SUBSCRIBED = 2;
    /** STATE_UNSUBSCRIBED means that the subscription was canceled */
    private static final int STATE_UNSUBSCRIBED = 3;
    /** STATE_UNPAID means that the subscription is not paid */
    private static final int STATE_UNPAID = 4;

    // server requests parameters, requestType values are equal to request codes
    private static final int NO_REQUEST = -1;
    private static final int POST_REQUEST_CHECK = 0;
    private static final int POST_REQUEST_CREATE = 1;
    private static final int POST_REQUEST_CANCEL = 2;
    private static final int POST_REQUEST_USER_MSISDN = 3;
    private static final int INITIAL_DELAY = 4096;
    private static final int MAX_DELAY = 16384;

    private String phone = ""; //< Phone without the country prefix
    private String userMsisdn = ""; //< MSISDN of the user as returned by the API
    private String statusMessage = ""; //< API message shown in the phone input dialog
    private String subscriptionDate = ""; //< Date of subscription of the paid part

    private int state; //< 0 - unknown; 1 - wait; 2 - subscribed; 3 - unsubscribed; 4 - unpaid;
    private boolean pending; //< subscribe() waits for the result of the status check
    private int requestType = NO_REQUEST; //< NO_REQUEST | POST_REQUEST_USER_MSISDN | POST_REQUEST_CREATE | etc.
    private int retryDelay; //< Delay before the next check() if currently in the wait state

    private int pendingAction = -1; //< Section to open once subscribed, -1 - otherwise
    private WeakReference<UMainActivity> activityRef = null; //< Activity of the last request

    SubscriptionManager() { }
    SubscriptionManager(int state, String lastAPIId, String userMsisdn) {
        if (state >= 0) { // decode the persisted state
            state = (state ^ 0x2c7b5a5) >> 7;
            state &= 0xFF;
        }
        // a persisted subscribed state is restored as waiting
        this.state = state < STATE_WAIT ? STATE_UNKNOWN: (2 == state ? STATE_WAIT : state);
        phone = lastAPIId;
        this.userMsisdn = userMsisdn;
    }

    /** Returns fragment after putting a dialog message resource ID as an argument to it */
    static DialogFragment withArg(DialogFragment frag, final int msgResourceId) {
        Bundle args = new Bundle();
        args.putInt("a", msgResourceId);
        frag.setArguments(args);
        return frag;
    }

    /** Moves the state by the given offset, not below STATE_UNKNOWN, and persists it */
    private void changeState(int waitStatusOffset) {
        state = Math.max(state + waitStatusOffset, STATE_UNKNOWN);
        UniversoManager app = UniversoManager.peekInstance();
        app.persistCredentials();
    }

    /** Prepares URL and callback to send a POST request to the application server */
    private void sendRequest(int requestType, String suffix, int param, UMainActivity activity) {
        UniversoManager app = UniversoManager.peekInstance();

        StringBuilder url = app.buildUrl(app.getTermsUrl(), -1, suffix);

        if (requestType != POST_REQUEST_USER_MSISDN) {
            url.append("&prod_id=").append(app.getPrivacyUrl());

            if ((isActive() || userMsisdn.length() > 0) && phone.length() > 0)
                url.append("&msisdn=55").append(phone);

            if (isActive() && userMsisdn.length() > 0)
                url.append("&user_msisdn=").append(userMsisdn);
        }

        activityRef = new WeakReference<>(activity);
        this.requestType = requestType;
        app.postRequest(requestType, url.toString(), this, param);
    }

    private void setUserMsisdn(String userMsisdn) {
        this.userMsisdn = userMsisdn;
        phone = userMsisdn.substring(2);
        UniversoManager app = UniversoManager.peekInstance();
        app.persistCredentials();
    }

    /** Called to process a failure of a response */
    private void onCheckFailed(String eventCode, UMainActivity activity) {
        if (state == STATE_SUBSCRIBED)
            state = STATE_WAIT;

        logEvent(eventCode, 0);

        if (activity != null) {
            activity.hideDialog();
            ErrorDialog.showNoConnection(activity);
        }
    }

    private void check(UMainActivity activity, int retryDelay) {
        sendRequest(POST_REQUEST_CHECK, "check", retryDelay, activity);
    }

    /** Called to parse, process and show the both, successful or a soft API failure response */
    private void onCheckResponse(JSONObject jroot, String msg, UMainActivity activity) {
        final boolean verSeen = statusMessage.length() >= 1;
        int prevState = state;
        statusMessage = msg;
        int code = jroot.optInt("status", 256);
        state = parseStatus(code);

        if (state != prevState && activity != null)
            activity.refreshFragments();

        switch (state) {
            case STATE_UNKNOWN:
                if (pending) {
                    pending = false;

                    if (activity != null && activity.hideDialog())
                        subscribe(false, pendingAction, activity);
                }
                break;
            case STATE_WAIT:
                if (null != activity && retryDelay > 0 && retryDelay < MAX_DELAY) {
                    retryDelay *= 2;
                    check(activity, retryDelay);
                }
                break;
            case STATE_SUBSCRIBED:
                subscriptionDate = jroot.optString("subscription_date");

                if (activity != null && activity.hideDialog()) {
                    // confirmation is shown only while polling
                    if (retryDelay > 0)
                        MessageDialog.show(activity, R.string.hlp_subscr_confirmed);
                    
                    if (pendingAction >= 0) {
                        int action = pendingAction;
                        pendingAction = -1;
                        activity.selectSection(action);
                    }
                }
                break;
        }

        // first status message received
        if (!verSeen)
           logEvent("_appStarted", 0);
    }

    /** Handles the response to a create request */
    private void onCreateResponse(JSONObject jroot, UMainActivity activity) {
        int code = jroot.optInt("status", 256);
        int status = parseStatus(code);
        activity.hideDialog();

        switch (status) {
            case STATE_SUBSCRIBED:
                if (state != STATE_SUBSCRIBED) {
                    state = STATE_SUBSCRIBED;
                    activity.refreshFragments();
                    subscriptionDate = jroot.optString("subscription_date");

                    if (pendingAction >= 0) {
                        int action = pendingAction;
                        pendingAction = -1;
                        activity.selectSection(action);
                    }
                }
                break;
            default:
                showWait(activity);
                if (userMsisdn.length() > 0) {
                    check(activity, retryDelay = INITIAL_DELAY);
                }
                break;
        }
    }

    private int parseStatus(int code) {
        int result;

        switch (code) {
            case -2:
            case -1:
                result = STATE_WAIT;
                break;
            case -3:
                result = STATE_UNSUBSCRIBED;
                break;
            case 2:
            case 0:
                result = STATE_SUBSCRIBED;
                break;
            case 4:
                result = STATE_UNPAID;
                break;
            default:
                result = STATE_UNKNOWN;
        }
        return result;
    }

    private void showWait(UMainActivity activity) {
        MessageDialog.show(activity, userMsisdn.length() > 0 ? R.string.hlp_subscr_wait : R.string.hlp_subscr_wait_sms);
    }

    private static boolean isValidPhone(String phone) {
        return phone.length() >= 12 && phone.length() <= 13
                && UniversoManager.parseIntOr(phone.substring(2, 4), false, -1) > 0
                && UniversoManager.parseIntOr(phone.substring(4), false, -1) > 0;
    }

    private void create(UMainActivity activity) {
        sendRequest(POST_REQUEST_CREATE, "create", 0, activity);
    }

    private void cancel(UMainActivity activity) {
        sendRequest(POST_REQUEST_CANCEL, "cancel", 0, activity);
    }

    private boolean isActive() {
        return state > STATE_UNKNOWN;
    }

    int encodeState() {
        return (state << 7) ^ 0x2c7b5a5;
    }

    /** Handles the phone input dialog result; on confirmation sends a create request */
    void onInputDone(int button, CharSequence digits, UMainActivity activity) {
        if (button == DialogInterface.BUTTON_NEGATIVE) {
            logEvent("_pressedBack", 0);
        }
        else if (button == DialogInterface.BUTTON_POSITIVE && activity != null) {
            phone = digits.subSequence(1, 3).toString();
            phone += digits.subSequence(4, digits.length()).toString();

            if (!userMsisdn.endsWith(phone)) // new subscription on new number
                userMsisdn = ""; // forget the previous one

            logEvent("_pressedSubscr", 0);
            changeState(1);
            create(activity);
            WaitDialog.show(activity);
        }
    }

    /** Processes cancellation of a subscription by sending a request to the API */
    void onDialogResult(int button, UMainActivity activity) {
        if (button == DialogInterface.BUTTON_NEGATIVE) {
            logEvent("_pressedBack", 0);
        }
        else if (button == DialogInterface.BUTTON_POSITIVE && activity != null) {
            logEvent("_pressedSubscrCancel", 0);
            changeState(1);
            cancel(activity);
            WaitDialog.show(activity);
        }
    }

    /** Receives responses for all subscription related requests for the "check", "create", "cancel", "userMsisdn" calls */
    @Override
    public void onJsonLoaded(int requestType, JSONObject jroot) {
        this.requestType = NO_REQUEST;
        UMainActivity activity = activityRef.get();

        switch (requestType) {
            case POST_REQUEST_USER_MSISDN:
                if (jroot != null) {
                    String msisdn = jroot.optString("user_msisdn").trim();

                    if (isValidPhone(msisdn))
                        setUserMsisdn(msisdn);
                }

                check(activity, 0);
                break;
            case POST_REQUEST_CHECK:
                if(jroot != null) {
                    String msg = jroot.optString("msg_app_main");

                    if (msg.length() > 0) {
                        onCheckResponse(jroot, msg, activity);
                        break;
                    }
                }
                onCheckFailed("_subscrCheckError", activity);
                break;
            case POST_REQUEST_CREATE:
                if (jroot == null) {
                    changeState(-9);
                    onCheckFailed("_subscrCreateError", activity);
                }
                else if (activity != null)
                    onCreateResponse(jroot, activity);
                break;
            case POST_REQUEST_CANCEL:
                if (jroot == null)
                    onCheckFailed("_subscrCancelError", activity);
                else if (activity != null) {
                    activity.hideDialog();
                    MessageDialog.show(activity, R.string.hlp_subscr_cancel_wait);
                }

                if (activity != null) {
                    check(activity, 0);
                }
                break;
            default:
                break;
        }
    }

    void logEvent(String event, long duration) {
        String name;

        switch (state) {
            case STATE_UNSUBSCRIBED:
                name = "unsubs";
                break;
            case STATE_UNPAID:
                name = "unpaid";
                break;
            case STATE_WAIT:
                name = "wait";
                break;
            case STATE_SUBSCRIBED:
                name = "valid";
                break;
            case STATE_UNKNOWN:
                name = "subscr";
                break;
            default:
                name = "unknown";
                break;
        }

        UniversoManager app = UniversoManager.peekInstance();
        app.sendEvent("subscr", null, null, "android_" + name + event);
    }

    /** Checks the subscription if the user MSISDN is known, otherwise requests it first */
    public void startSubscription(UMainActivity activity) {
        if (userMsisdn.length() > 0)
            check(activity, 0);
        else
            sendRequest(POST_REQUEST_USER_MSISDN, "userMsisdn", 0, activity);
    }

    /**
     * Shows the dialog that fits the current subscription state
     * @param uptodate true - show the subscription info or the phone input dialog right away if the state allows it
     * @param pendingAction section to open once subscribed; dropped when uptodate is true
     * @return true - if subscribed, false - otherwise
     */
    public boolean subscribe(final boolean uptodate, int pendingAction, UMainActivity activity) {
        this.pendingAction = -1;

        final boolean subscribed = state == STATE_SUBSCRIBED;
        final boolean unpaid = state == STATE_UNPAID;

        if (uptodate) {
            if (subscribed || unpaid) {
                activity.showUntaggedDialog(new SubscribeConfirmDialog());
                return false;
            }
            else
            if (state == STATE_UNSUBSCRIBED && statusMessage.length() > 0) {
                activity.showUntaggedDialog(new PhoneInputDialog());
                return false;
            }
            pendingAction = -1;
        }

        switch (state) {
            case STATE_UNKNOWN:
                this.pendingAction = pendingAction;
                if (statusMessage.length() > 0)
                    activity.showUntaggedDialog(new PhoneInputDialog());
                else {
                    pending = true;
                    MessageDialog.show(activity, R.string.hlp_wait);

                    if (requestType == NO_REQUEST)
                        startSubscription(activity);
                }
                break;
            case STATE_SUBSCRIBED:
                return true;
            case STATE_UNSUBSCRIBED:
                MessageDialog.show(activity, R.string.hlp_subscr_cancel_wait);
                break;
            case STATE_UNPAID:
                MessageDialog.show(activity, R.string.hlp_subscr_unpaid);
                break;
            case STATE_WAIT:
                this.pendingAction = pendingAction;
                showWait(activity);
                break;
        }
        return false;
    }

    String getPhone() { return phone; }

    String getUserMsisdn() { return userMsisdn; }

    /** Empty string or the last status message from the API */
    String getStatusMessage() { return statusMessage; }

    String getSubscriptionDate() { return subscriptionDate; }

    String getTitle() { return UniversoManager.peekInstance().getResources().getString(R.string.ttl_subscr); }
}
