/*
 * Ties a payment request to its hosting activity. It builds a RestClient with a listener that pops
 * the back stack and then forwards the result to the static PagSeguro.listener. start initialises
 * the client, and pay submits the holder's data through it. In the MOCK_SUCCESS and MOCK_ERROR
 * environments the reported outcome is forced, so every result arrives as success or as failure
 * respectively.
 */
package br.com.obnelia.ps.library.controller;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import br.com.obnelia.ps.library.PagSeguro;
import br.com.obnelia.ps.library.PagSeguroRequest;
import br.com.obnelia.ps.library.PagSeguroResponse;
import br.com.obnelia.ps.library.api.RestClient;

import java.io.Serializable;

/**
 * It is a FlowController to move one fragment beteween another.
 *
 */
public class FlowController implements Serializable {

    PagSeguroRequest request;
    private Context context;
    private RestClient restClient;
    private int container;

    public FlowController(BusinessContext businessContext, Context context, int container) {

        // The request is read once, here; later changes to the context's request are not seen by
        // this controller.
        this.request = businessContext.getRequest();

        this.context = context;
        this.container = container;

        this.restClient = new RestClient(this.context, businessContext, new PagSeguro.PagSeguroListener() {

            @Override
            public void onFailure(PagSeguroResponse response, Context context) {
                // The flow's fragment is popped before the app's listener is told. With no
                // listener set, the result is dropped after popping.
                finish();
                if (PagSeguro.listener != null) {
                    // Example: in MOCK_SUCCESS, a failure response is still delivered to
                    // onSuccess.
                    if (PagSeguro.Environment.MOCK_SUCCESS == request.getEnvironment()) {
                        PagSeguro.listener.onSuccess(response, context);
                    } else {
                        PagSeguro.listener.onFailure(response, context);
                    }
                }
            }

            @Override
            public void onSuccess(PagSeguroResponse response, Context context) {
                finish();
                if (PagSeguro.listener != null) {
                    // Example: in MOCK_ERROR, a success response is delivered to onFailure.
                    if (PagSeguro.Environment.MOCK_ERROR == request.getEnvironment()) {
                        PagSeguro.listener.onFailure(response, context);
                    } else {
                        PagSeguro.listener.onSuccess(response, context);
                    }
                }
            }
        });

    }

    /**
     * The current context must be a FragmentActivity, or the cast throws ClassCastException.
     * setContext replaces the activity used here.
     */
    final void finish() {
        FragmentActivity activity = (FragmentActivity) context;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.popBackStack();
    }

    /**
     * Get the container view id.
     *
     * @return int
     */
    public int getContainer() {
        return container;
    }

    /**
     * Get the current context.
     *
     * @return Context
     */
    public Context getContext() {
        return context;
    }

    /**
     * Get the information about the payment request.
     *
     * @return PagSeguroRequest
     */
    public PagSeguroRequest getRequest() {
        return request;
    }

    /**
     * Get the RestClient instance.
     *
     * @return RestClient
     */
    public RestClient getRestClient() {
        return restClient;
    }

    /**
     * Forwards the holder data unchanged to the RestClient; nothing is returned here.
     */
    public void pay(String cardNumber, String holderName, String month, String year,
                    String cvv) {
        this.restClient.pay(cardNumber, holderName, month, year, cvv);
    }

    /**
     * Update the current context.
     *
     * @param context - new context
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void start() {
        restClient.init();
    }
}
