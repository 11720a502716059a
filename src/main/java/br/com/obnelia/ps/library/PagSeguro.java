/*
 * Starts a payment either by sending the request to an installed app through an explicit intent
 * for result, or, when no activity answers that intent, by placing a CheckoutFragment into the
 * caller's container. pay stores the listener and the request in static fields, so a later pay
 * call replaces both. The host activity must forward its onActivityResult and onBackPressed calls
 * here. onActivityResult reads the stored request's environment to choose a mock outcome, or
 * parses the JSON reply and calls the listener.
 */
package br.com.obnelia.ps.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import br.com.obnelia.ps.library.api.vo.PaymentResponseVO;
import br.com.obnelia.ps.library.controller.BusinessContext;
import br.com.obnelia.ps.library.fragments.CheckoutFragment;
import br.com.obnelia.ps.library.util.PagSegUtil;

import com.google.gson.Gson;

import java.util.List;

public class PagSeguro {

    public static final String VERSION = "v1";
    /**
     * Set by pay and read by onActivityResult; while it is null, results are dropped without any
     * callback.
     */
    public static PagSeguroListener listener;
    /**
     * Only the fallback branch of pay assigns this, and onBackPressed delegates to it while it is
     * added.
     */
    private static CheckoutFragment checkoutFragment;
    /**
     * Kept so onActivityResult can take the environment from the request given to pay rather than
     * from the one decoded from the result.
     */
    private static PagSeguroRequest pendingRequest;
    private static final int PAYMENT_APP_TO_APP = 100;

    /**
     * Builds CheckoutFragment arguments: the request as a Parcelable, the container id, and a
     * BusinessContext wrapping the same request as a Serializable.
     */
    private static Bundle buildBundle(PagSeguroRequest request, int container) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("request", request);
        bundle.putInt("pagSeguroContainer", container);
        BusinessContext business = new BusinessContext();
        business.setRequest(request);
        bundle.putSerializable("business", business);
        return bundle;
    }

    /**
     * Returns null when no activity matches, the intent itself when exactly one does, and a
     * chooser around it when more than one does; with two matching apps the user gets the chooser.
     */
    private static Intent resolveInstalledApp(Context context, Intent intent) {
        Intent resultado = intent;

        List<ResolveInfo> lista = context.getPackageManager().queryIntentActivities(intent, 0);
        if (lista.size() <= 0) {
            resultado = null;
        } else {
            if (lista.size() > 1) {
                resultado = Intent.createChooser(intent, "Escolha a App PagSeguro para pagar:");
            }
        }
        return resultado;
    }

    /**
     * Checks in this order: no listener means nothing happens; a decoded request under MOCK_ERROR
     * or MOCK_SUCCESS gives a fixed response; RESULT_OK parses responseJSON; RESULT_FIRST_USER
     * opens the in-app checkout. Any other result code triggers no callback.
     */
    public static void onActivityResult(Context context, int requestCode, int resultCode,
                                        Intent data) {
        if (listener != null) {
            PagSeguroRequest request = null;
            // A missing or malformed requestJSON leaves request null, which skips both mock
            // branches.
            try {
                request = new Gson().fromJson(data.getStringExtra("requestJSON"),
                        PagSeguroRequest.class);
            } catch (Exception e) {
                // sem requestJSON válido, request permanece null
            }
            Environment environment = pendingRequest != null ? pendingRequest.getEnvironment() : null;
            if ((request != null) && (environment == Environment.MOCK_ERROR)) {
                if (listener != null) {
                    listener.onFailure(new PagSeguroResponse(PaymentResponseVO.ERROR, request, "visa"),
                            context);
                }
            } else {
                if ((request != null) && (environment == Environment.MOCK_SUCCESS)) {
                    if (listener != null) {
                        listener.onSuccess(new PagSeguroResponse(PaymentResponseVO.SUCCESS, request,
                                "visa"), context);
                    }
                } else {
                    if (resultCode == Activity.RESULT_OK) {
                        String autorizacao = data.getStringExtra("responseJSON");
                        Log.d("PAGSEGURO", autorizacao);
                        // The response counts as a success only when the parsed payment result
                        // carries a non-blank code, because isSuccess tests the transaction id.
                        PagSeguroResponse response = new PagSeguroResponse(new Gson().fromJson(autorizacao,
                                PaymentResponseVO.class), request, null);
                        if (response.isSuccess()) {
                            listener.onSuccess(response, context);
                        } else {
                            listener.onFailure(response, context);
                        }
                    }
                    else {
                        // Opens the in-app checkout in the container id sent back in the extras,
                        // or 0 if that extra is absent. This fragment is not stored in
                        // checkoutFragment.
                        if (resultCode == Activity.RESULT_FIRST_USER) {
                            if (data != null) {
                                int container = data.getIntExtra("container", 0);
                                CheckoutFragment dialog = new CheckoutFragment();
                                dialog.setArguments(buildBundle(request, container));
                                ((FragmentActivity) context).getSupportFragmentManager()
                                        .beginTransaction().addToBackStack("").replace(container, dialog).commit();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when no checkout fragment is added; otherwise the fragment decides.
     */
    public static boolean onBackPressed() {
        return checkoutFragment != null && checkoutFragment.isAdded() ? checkoutFragment.onBackPressed() : true;
    }

    /**
     * requestJSON carries the whole request serialized with Gson, and onActivityResult reads it
     * back from the result intent.
     */
    public static void pay(PagSeguroRequest request, Activity activity, int pagSeguroContainer,
                           PagSeguroListener listener) {
        PagSeguro.listener = listener;
        pendingRequest = request;
        Intent i = new Intent();
        i.setAction("br.com.obnelia.ps.wallet.intent.APPTOAPP");
        i.setPackage("br.com.obnelia.ps.wallet"); // the request carries the app key and token
        i.putExtra("version", "1");
        i.putExtra("email", request.getVendorEmail());
        i.putExtra("amount", request.getAmount());
        i.putExtra("requestJSON", new Gson().toJson(request));
        i.putExtra("container", pagSeguroContainer);

        i = resolveInstalledApp(activity, i);

        if (i != null) {
            activity.startActivityForResult(i, PAYMENT_APP_TO_APP);
        }
        else {
            // The activity must be a FragmentActivity for this cast. The fragment is added to the
            // back stack, so Back removes it.
            checkoutFragment = new CheckoutFragment();
            checkoutFragment.setArguments(buildBundle(request, pagSeguroContainer));
            ((FragmentActivity) activity).getSupportFragmentManager()
                    .beginTransaction().addToBackStack("").replace(pagSeguroContainer, checkoutFragment).commit();
        }
    }

    /**
     * Each constant holds a gateway base URL and a second base URL, and both getters pass them
     * through PagSegUtil.gatewayURL. onActivityResult answers MOCK_SUCCESS and MOCK_ERROR locally.
     */
    public enum Environment {

        PRODUCTION("https://ws.wallet.pagseguro.obnelia.com.br/mobile-gateway", "https://df.obnelia.com.br"),
        SANDBOX("https://ws.wallet.pagseguro.obnelia.com.br/mobile-gateway", "https://df.obnelia.com.br"),
        MOCK_SUCCESS("https://x.y.z/xyz", "https://z.w.x"),
        MOCK_ERROR("https://x.y.z/xyz", "https://z.w.x"),
        DEVELOPMENT("https://203.0.113.10/mobile-gateway", "https://203.0.113.10");

        private final String baseURL;
        private final String baseURLDF;

        Environment(String baseURL, String baseURLDF) {
            this.baseURL = baseURL;
            this.baseURLDF = baseURLDF;
        }

        public String getBaseURL() {
            return PagSegUtil.gatewayURL(baseURL);
        }

        public String getBaseURLDF() {
            return PagSegUtil.gatewayURL(baseURLDF);
        }
    }

    public interface PagSeguroListener {

        /**
         * Chamado quando ocorre algum erro durante o pagamento.
         * @param response resposta com o erro do pagamento.
         * @param context contexto da chamada.
         */
        public void onFailure(PagSeguroResponse response, Context context);

        /**
         * Chamado quando pagamento foi finalizado com sucesso.
         * @param pagSeguroResponse resultado do pagamento.
         */
        public void onSuccess(PagSeguroResponse pagSeguroResponse, Context context);
    }
}
