/*
 * Holds the customer, address, seller and app details of a purchase as plain string fields, with a
 * selection flag, behind getters and setters. The object is serializable, so all of its fields go
 * with it. The only logic is getFormattedPrice, which turns the price string into a comma-decimal
 * amount.
 */
package mobi.jalvato.android.checkout;

public class Product implements java.io.Serializable {

    protected String id;
    /**
     * All of these start as empty strings, so their getters never return null unless a setter
     * stores null.
     */
    protected String customerName, phone, email, documentNumber, street, streetNumber, complement, zipCode, customerId, productId, price, authToken, sellerName, sellerEmail, appId, appKey;
    protected boolean selected;

    /**
     * id is not set here, so getId returns null until setId is called.
     */
    public Product() {
        customerName = "";
        phone = "";
        email = "";
        documentNumber = "";
        street = "";
        streetNumber = "";
        complement = "";
        zipCode = "";
        customerId = "";
        productId = "";
        price = "";
        authToken = "";
        sellerName = "";
        sellerEmail = "";
        appId = "";
        appKey = "";
        selected = false;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String pCustomerName) {
        customerName = pCustomerName;
    }

    public void setSelected(boolean isSelected) {
        selected = isSelected;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String pPhone) {
        phone = pPhone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String pEmail) {
        email = pEmail;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(String pDocumentNumber) {
        documentNumber = pDocumentNumber;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String pStreet) {
        street = pStreet;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String pStreetNumber) {
        streetNumber = pStreetNumber;
    }

    public String getComplement() {
        return complement;
    }

    public void setComplement(String pComplement) {
        complement = pComplement;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String pZipCode) {
        zipCode = pZipCode;
    }

    /**
     * Null on a new instance, unlike the other string fields.
     */
    public String getId() {
        return id;
    }

    public void setId(String pId) {
        id = pId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String pCustomerId) {
        customerId = pCustomerId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String pProductId) {
        productId = pProductId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String pPrice) {
        price = pPrice;
    }

    public String getFormattedPrice() {
        // An empty or non-numeric price, the default "", makes parseFloat throw
        // NumberFormatException.
        float pricef = Float.parseFloat(price);
        // %.2f rounds to two decimals using the default locale, so "12.5" becomes "R$ 12.50".
        String formattedPrice = "R$ " + String.format("%.2f", pricef);
        // Every dot is replaced, so "R$ 12.50" becomes "R$ 12,50"; no grouping separator is added,
        // so 1234.5 gives "R$ 1234,50".
        return formattedPrice.replace(".", ",");
    }

    public void setAuthToken(String pAuthToken) {
        authToken = pAuthToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setSellerName(String pSellerName) {
        sellerName = pSellerName;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerEmail(String pSellerEmail) {
        sellerEmail = pSellerEmail;
    }

    public String getSellerEmail() {
        return sellerEmail;
    }

    public void setAppId(String pAppId) {
        appId = pAppId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppKey(String pAppKey) {
        appKey = pAppKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public boolean isSelected() {
        return selected;
    }
}
