package mobi.jalvato.android.checkout;

public class Product implements java.io.Serializable {

    protected String id;
    protected String customerName, phone, email, documentNumber, street, streetNumber, complement, zipCode, customerId, productId, price, imageUrl, thumbnail, shopUrl, buyUrl, extra;
    protected boolean selected;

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
        imageUrl = "";
        thumbnail = "";
        shopUrl = "";
        buyUrl = "";
        extra = "";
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
        float pricef = Float.parseFloat(price);
        String formattedPrice = "R$ " + String.format("%.2f", pricef);
        return formattedPrice.replace(".", ",");
    }

    public void setImageUrl(String pImageUrl) {
        imageUrl = pImageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setThumbnail(String pThumbnail) {
        thumbnail = pThumbnail;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setShopUrl(String pShopUrl) {
        shopUrl = pShopUrl;
    }

    public String getShopUrl() {
        return shopUrl;
    }

    public void setBuyUrl(String pBuyUrl) {
        buyUrl = pBuyUrl;
    }

    public String getBuyUrl() {
        return buyUrl;
    }

    public void setExtra(String pExtra) {
        extra = pExtra;
    }

    public String getExtra() {
        return extra;
    }

    public boolean isSelected() {
        return selected;
    }
}
