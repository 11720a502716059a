/*
 * Builds a payment request fluently: buyer and vendor data, a list of items whose amounts add up
 * to the total, an environment, and one authorization mode (seller email and token, or app id, key
 * and token). The request is Parcelable for fragment arguments and Serializable, and PagSeguro.pay
 * also turns it into JSON with Gson. writeToParcel and the Parcel constructor must read and write
 * the same fields in the same order.
 */
package br.com.obnelia.ps.library;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import br.com.obnelia.ps.library.api.vo.ItemVO;
import br.com.obnelia.ps.library.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PagSeguroRequest implements Parcelable, Serializable {

    private String buyerAddress;
    private String buyerCPF;
    private String buyerCellphoneNumber;
    private String buyerEmail;
    private String referenceCode;
    private String vendorEmail;
    /**
     * Starts as an empty list, so getAmount returns zero and withNewItem works without setup; the
     * full constructor replaces it with whatever list it is given.
     */
    private List<ItemVO> items = new ArrayList<ItemVO>();
    /**
     * PRODUCTION unless withEnvironment or a constructor changes it; writeToParcel calls
     * environment.name(), so the value must not be null there.
     */
    private PagSeguro.Environment environment = PagSeguro.Environment.PRODUCTION;
    private String appId;
    private String appKey;
    private String authToken;
    private String email;
    /**
     * Stays null until a withAuthorization call; any non-null value makes a second call of either
     * form throw.
     */
    private AuthType authType;

    public PagSeguroRequest() {
    }

    /**
     * Sets every field except authType, which stays null, so one withAuthorization call is still
     * allowed afterwards.
     */
    public PagSeguroRequest(String referenceCode, String vendorEmail, String buyerCellphoneNumber, String buyerEmail, String buyerCPF, String buyerAddress, List<ItemVO> items, PagSeguro.Environment environment, String appId, String appKey, String authToken, String email) {
        this.referenceCode = referenceCode;
        this.vendorEmail = vendorEmail;
        this.buyerCellphoneNumber = buyerCellphoneNumber;
        this.buyerEmail = buyerEmail;
        this.buyerCPF = buyerCPF;
        this.buyerAddress = buyerAddress;
        this.items = items;
        this.environment = environment;
        this.appId = appId;
        this.appKey = appKey;
        this.authToken = authToken;
        this.email = email;
    }

    /**
     * Reads strings in exactly the order writeToParcel writes them; shifting one field would
     * assign every later value to the wrong field. The app key and token are masked in the log.
     */
    public PagSeguroRequest(Parcel in) {
        String referenceCode = in.readString();
        Log.d(" REQUEST restore", "referenceCode = " + referenceCode);
        this.referenceCode = referenceCode;
        String vendorEmail = in.readString();
        Log.d(" REQUEST restore", "vendorEmail = " + vendorEmail);
        this.vendorEmail = vendorEmail;
        String buyerCellphoneNumber = in.readString();
        Log.d(" REQUEST restore", "buyerCellphoneNumber = " + buyerCellphoneNumber);
        this.buyerCellphoneNumber = buyerCellphoneNumber;
        String buyerEmail = in.readString();
        Log.d(" REQUEST restore", "buyerEmail = " + buyerEmail);
        this.buyerEmail = buyerEmail;
        String buyerCPF = in.readString();
        Log.d(" REQUEST restore", "buyerCPF = " + buyerCPF);
        this.buyerCPF = buyerCPF;
        String buyerAddress = in.readString();
        Log.d(" REQUEST restore", "buyerAddress = " + buyerAddress);
        this.buyerAddress = buyerAddress;
        String appId = in.readString();
        Log.d(" REQUEST restore", "appId = " + appId);
        this.appId = appId;
        String appKey = in.readString();
        Log.d(" REQUEST restore", "appKey = " + (appKey != null ? "****" : null));
        this.appKey = appKey;
        String authToken = in.readString();
        Log.d(" REQUEST restore", "authToken = " + (authToken != null ? "****" : null));
        this.authToken = authToken;
        String email = in.readString();
        Log.d(" REQUEST restore", "email = " + email);
        this.email = email;
        String environment = in.readString();
        Log.d(" REQUEST restore", "environment = " + environment);
        // A blank or null name keeps the default PRODUCTION; an unknown name makes valueOf throw
        // IllegalArgumentException.
        if (StringUtils.isNotBlank(environment)) {
            this.environment = PagSeguro.Environment.valueOf(environment);
        }
        String authType = in.readString();
        Log.d(" REQUEST restore", "authType = " + authType);
        if (StringUtils.isNotBlank(authType)) {
            this.authType = AuthType.valueOf(authType);
        }


        // Items come last, matching the writeTypedList at the end of writeToParcel.
        this.items = in.createTypedArrayList(ItemVO.CREATOR);
    }

    /**
     * Entry point for chaining, for example build().withAmount(x).withVendorEmail(e).
     */
    public static PagSeguroRequest build() {
        return new PagSeguroRequest();
    }

    /**
     * Android needs this static CREATOR to rebuild the request from a Parcel; it delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public PagSeguroRequest createFromParcel(Parcel in) {
            return new PagSeguroRequest(in);
        }

        public PagSeguroRequest[] newArray(int size) {
            return new PagSeguroRequest[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Retorna a soma dos valores dos itens da requisição.
     *
     * @return soma.
     */
    public BigDecimal getAmount() {
        // Starts from zero and adds each item's amount, so an empty list gives 0; items of 10.00
        // and 5.50 give 15.50.
        BigDecimal sum = new BigDecimal(0d);
        for (ItemVO item : items) {
            sum = sum.add(item.getAmount());
        }
        return sum;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAuthToken() {
        return authToken;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public String getBuyerAddress() {
        return buyerAddress;
    }

    public String getBuyerCPF() {
        return buyerCPF;
    }

    public String getBuyerCellphoneNumber() {
        return buyerCellphoneNumber;
    }

    public String getBuyerEmail() {
        return buyerEmail;
    }

    public String getEmail() {
        return email;
    }

    public PagSeguro.Environment getEnvironment() {
        return environment;
    }

    public List<ItemVO> getItems() {
        return items;
    }

    public String getReferenceCode() {
        return referenceCode;
    }

    public String getVendorEmail() {
        return vendorEmail;
    }

    /**
     * Appends a single item with quantity 1 instead of replacing anything, so calling
     * withAmount(10) twice makes getAmount return 20.
     */
    public PagSeguroRequest withAmount(BigDecimal amount) {
        return withNewItem("PagSeguro library item", 1d, amount);
    }

    /**
     * Seller mode: sets the email and token and marks authType SELLER. It throws if either form
     * was already called.
     */
    public PagSeguroRequest withAuthorization(String email, String authToken) {
        if (authType != null) {
            throw new IllegalStateException("withAutorization cannot be called twice!");
        }
        this.email = email;
        this.authToken = authToken;
        this.authType = AuthType.SELLER;
        return this;
    }

    /**
     * App mode: sets the id, key and token and marks authType APP, with the same one-call rule as
     * the seller form.
     */
    public PagSeguroRequest withAuthorization(String appId, String appKey, String authToken) {
        if (authType != null) {
            throw new IllegalStateException("withAutorization cannot be called twice!");
        }
        this.appId = appId;
        this.appKey = appKey;
        this.authToken = authToken;
        this.authType = AuthType.APP;
        return this;
    }

    /**
     * Configura o endereço do comprador da venda.
     * Essa função deve ser utilizada quando o endereço estiver em uma única string.
     *
     * @param address endereço.
     * @return a própria requisição para encadeamento das chamadas a cada método.
     * @throws {@link IllegalArgumentException} cas os parâmetros não sejam válidos.
     */
    public PagSeguroRequest withBuyerAddress(String address) {
        // Blank input is rejected before assignment, so the previous address stays unchanged.
        if (StringUtils.isBlank(address)) {
            throw new IllegalArgumentException("Required params for method \"withBuyerAddress\": " +
                    "String address.");
        }
        this.buyerAddress = address;
        return this;
    }

    /**
     * Configura o endereço do comprador da venda.
     * Essa função deve ser utilizada quando o endereço estiver em campos isolados.
     *
     * @param street     logradouro do endereço.
     * @param number     número da residência.
     * @param complement complemento do endereço.
     * @param cep        CEP.
     * @param city       cidade.
     * @param state      estado.
     * @param country    país.
     * @return a própria requisição para encadeamento das chamadas a cada método.
     * @throws {@link IllegalArgumentException} cas os parâmetros não sejam válidos.
     */
    public PagSeguroRequest withBuyerAddress(String street, String number, String complement,
                                             String cep, String city, String state, String country) {
        // Complement and country are optional and the other five parts are required. For example,
        // "Rua A", "10", "ap 2", "01000-000", "Cidade", "UF" and a null country give "Rua A, 10 ap
        // 2 - 01000-000 - Cidade/UF".
        if (StringUtils.isBlank(street)
                || StringUtils.isBlank(number)
                || StringUtils.isBlank(cep)
                || StringUtils.isBlank(city)
                || StringUtils.isBlank(state)) {
            throw new IllegalArgumentException("Required params for method \"withBuyerAddress\": " +
                    "String street, String number, String complement, " +
                    "String cep, String city, String state, String country");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(street).append(", ")
                .append(number).append(StringUtils.isNotBlank(complement) ? " " + complement : "")
                .append(" - ").append(cep).append(" - ").append(city)
                .append("/").append(state)
                .append(StringUtils.isNotBlank(country) ? " " + country : "");
        this.buyerAddress = sb.toString();
        return this;
    }

    /**
     * Unlike withBuyerAddress, this setter and the ones below store their argument without any
     * check, including null.
     */
    public PagSeguroRequest withBuyerCPF(String buyerCPF) {
        this.buyerCPF = buyerCPF;
        return this;
    }

    public PagSeguroRequest withBuyerCellphoneNumber(String buyerCellphoneNumber) {
        this.buyerCellphoneNumber = buyerCellphoneNumber;
        return this;
    }

    public PagSeguroRequest withBuyerEmail(String buyerEmail) {
        this.buyerEmail = buyerEmail;
        return this;
    }

    public PagSeguroRequest withEnvironment(PagSeguro.Environment environment) {
        this.environment = environment;
        return this;
    }

    /**
     * Cria e adiciona um item a requisição.
     *
     * @param description descrição.
     * @param quantity    quantidade.
     * @param amount      valor.
     * @return a própria requisição para encadeamento das chamadas a cada método.
     */
    public PagSeguroRequest withNewItem(String description, double quantity, BigDecimal amount) {
        // Always appends, so adding the same description twice gives two separate items.
        items.add(new ItemVO(description, quantity, amount));
        return this;
    }

    public PagSeguroRequest withReferenceCode(String code) {
        this.referenceCode = code;
        return this;
    }

    public PagSeguroRequest withVendorEmail(String email) {
        this.vendorEmail = email;
        return this;
    }

    /**
     * The field order here is the format the Parcel constructor reads. A null authType is written
     * as a null string, which the reader treats as blank, leaving authType null.
     */
    public void writeToParcel(Parcel out, int flags) {
        Log.d("REQUEST", "referenceCode:" + referenceCode);
        Log.d("REQUEST", "vendorEmail:" + vendorEmail);
        Log.d("REQUEST", "buyerCellphoneNumber:" + buyerCellphoneNumber);
        Log.d("REQUEST", "buyerEmail:" + buyerEmail);
        Log.d("REQUEST", "buyerCPF:" + buyerCPF);
        Log.d("REQUEST", "buyerAddress:" + buyerAddress);
        Log.d("REQUEST", "appId:" + appId);
        Log.d("REQUEST", "appKey:" + (appKey != null ? "****" : null));
        Log.d("REQUEST", "authToken:" + (authToken != null ? "****" : null));
        Log.d("REQUEST", "email:" + email);
        Log.d("REQUEST", "environment:" + environment.name());
        Log.d("REQUEST", "authType:" + (authType != null ? authType.name() : null));
        Log.d("REQUEST", "items:" + items);

        out.writeString(referenceCode);
        out.writeString(vendorEmail);
        out.writeString(buyerCellphoneNumber);
        out.writeString(buyerEmail);
        out.writeString(buyerCPF);
        out.writeString(buyerAddress);
        out.writeString(appId);
        out.writeString(appKey);
        out.writeString(authToken);
        out.writeString(email);
        out.writeString(environment.name());
        out.writeString(authType != null ? authType.name() : null);
        out.writeTypedList(items);
    }

    /**
     * Records which withAuthorization form was used, and it travels through the Parcel by name.
     */
    public enum AuthType {

        /** Uso na opção APP */
        APP,
        /** Uso na opção seller (E-mail e Token) */
        SELLER;
    }
}
