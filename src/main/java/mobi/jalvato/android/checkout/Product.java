package mobi.jalvato.android.checkout;

public class Product implements java.io.Serializable {

    protected String id;
    protected String title, subtitle, author, publisher, language, format, coverUrl, description, notes, category, price, imageUrl, thumbnail, shopUrl, buyUrl, extra;
    protected boolean selected;

    public Product() {
        title = "";
        subtitle = "";
        author = "";
        publisher = "";
        language = "";
        format = "";
        coverUrl = "";
        description = "";
        notes = "";
        category = "";
        price = "";
        imageUrl = "";
        thumbnail = "";
        shopUrl = "";
        buyUrl = "";
        extra = "";
        selected = false;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String pTitle) {
        title = pTitle;
    }

    public void setSelected(boolean isSelected) {
        selected = isSelected;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String pSubtitle) {
        subtitle = pSubtitle;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String pAuthor) {
        author = pAuthor;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String pPublisher) {
        publisher = pPublisher;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String pLanguage) {
        language = pLanguage;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String pFormat) {
        format = pFormat;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String pCoverUrl) {
        coverUrl = pCoverUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String pDescription) {
        description = pDescription;
    }

    public String getId() {
        return id;
    }

    public void setId(String pId) {
        id = pId;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String pNotes) {
        notes = pNotes;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String pCategory) {
        category = pCategory;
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
