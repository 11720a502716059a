/*
 * Holds the state of one card payment: the request, the transient and durable tokens, the detected
 * card brand and the session token. Every object given this instance shares that state. Setting
 * the session token notifies the registered listeners. A listener added after the token already
 * exists is notified at once, so a listener gets the token whether it registers before or after
 * the token arrives.
 */
package br.com.obnelia.ps.library.controller;

import br.com.obnelia.ps.library.PagSeguro;
import br.com.obnelia.ps.library.PagSeguroRequest;
import br.com.obnelia.ps.library.api.vo.CardBrandResponseVO;
import br.com.obnelia.ps.library.api.vo.DFSessionVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Class used to store all data during a credit card payment.
 *
 */
public class BusinessContext implements Serializable {

    /**
     * Listeners are kept in registration order and are never removed. Adding the same listener
     * twice makes it receive each notification twice.
     */
    private List<BusinessContextListener> listeners = new ArrayList<BusinessContextListener>();

    private PagSeguroRequest request;
    private String transientToken;
    private String durableToken;
    private CardBrandResponseVO cardBrand;
    private DFSessionVO dfSessionToken;

    /**
     * Interface used to share an business context listener.
     */
    public interface BusinessContextListener {
        void onStartDFSessionToken(DFSessionVO dfSessionToken);
    }

    /**
     * Calls every registered listener, in registration order, with the given token, which may be
     * null.
     */
    private void fireListeners(DFSessionVO dfSessionToken) {
        if (null != listeners && listeners.isEmpty() == false) {
            for(BusinessContextListener listener : listeners) {
                listener.onStartDFSessionToken(dfSessionToken);
            }
        }
    }

    /**
     * Add a listener to be fired when ontains the token data.
     *
     * @param listener
     */
    public void addListener(BusinessContextListener listener) {
        listeners.add(listener);

        // Only the new listener receives the current token; the others already had it.
        if (null != dfSessionToken) {
            listener.onStartDFSessionToken(dfSessionToken);
        }

    }

    /**
     * Get card brand informations.
     *
     * @return CardBrandResponseVO
     */
    public CardBrandResponseVO getCardBrand() {
        return cardBrand;
    }

    /**
     * Get the PagSeguro session token information.
     *
     * @return DFSessionVO
     */
    public DFSessionVO getDfSessionToken() {
        return dfSessionToken;
    }

    /**
     * Get the DurableToken.
     *
     * @return String
     */
    public String getDurableToken() {
        return durableToken;
    }

    /**
     * Given the Api PagSeguro environment.
     *
     * @return Environment
     */
    public PagSeguro.Environment getEnvironment() {
        // setRequest must have been called first; with no request this throws
        // NullPointerException.
        return request.getEnvironment();
    }

    /**
     * Given the Api credit card request.
     *
     * @return PagSeguroRequest
     */
    public PagSeguroRequest getRequest() {
        return request;
    }

    /**
     * Get the session transient token.
     *
     * @return String
     */
    public String getTransientToken() {
        return transientToken;
    }

    /**
     * Set card brand.
     *
     * @param cardBrand
     */
    public void setCardBrand(CardBrandResponseVO cardBrand) {
        this.cardBrand = cardBrand;
    }

    /**
     * Sets the session token and notifies the listeners.
     *
     * @param dfSessionToken
     */
    public void setDfSessionToken(DFSessionVO dfSessionToken) {
        // The field is assigned before listeners fire, so a listener that calls getDfSessionToken
        // sees the new value. A null token is stored and passed on to listeners as well.
        this.dfSessionToken = dfSessionToken;
        fireListeners(this.dfSessionToken);
    }

    /**
     * Sets the durable token.
     *
     * @param durableToken
     */
    public void setDurableToken(String durableToken) {
        this.durableToken = durableToken;
    }

    /**
     * Sets the request information.
     *
     * @param request
     */
    public void setRequest(PagSeguroRequest request) {
        this.request = request;
    }

    /**
     * Sets the session transient token.
     *
     * @param transientToken
     */
    public void setTransientToken(String transientToken) {
        this.transientToken = transientToken;
    }
}
