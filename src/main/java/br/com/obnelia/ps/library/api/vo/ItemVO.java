/*
 * Holds one item's description, quantity and amount, and can travel through Java serialization or
 * through an Android Parcel. The Parcel constructor must read the fields in exactly the order
 * writeToParcel writes them: description, quantity, then amount as text.
 */
package br.com.obnelia.ps.library.api.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.math.BigDecimal;

public class ItemVO implements Parcelable, Serializable {

    private String description;

    private double quantity;

    private BigDecimal amount;

    /**
     * Android looks up this public static CREATOR field to rebuild ItemVO objects from a Parcel;
     * newArray only creates an array of the given size.
     */
    public static final Parcelable.Creator CREATOR = new Creator() {

        @Override
        public ItemVO createFromParcel(Parcel in) {
            return new ItemVO(in);
        }

        @Override
        public ItemVO[] newArray(int size) {
            return new ItemVO[size];
        }
    };

    public ItemVO() {}

    public ItemVO(Parcel in) {

        this.description = in.readString();
        this.quantity = in.readDouble();
        // The amount travels as its toString text, and a null amount stays null. new
        // BigDecimal(text) restores both value and scale, so 1.50 comes back as 1.50, not 1.5.
        final String amountValue = in.readString();
        this.amount = amountValue != null ? new BigDecimal(amountValue) : null;
    }

    public ItemVO(String description, double quantity, BigDecimal amount) {

        this.description = description;
        this.quantity = quantity;
        this.amount = amount;
    }

    @Override
    public int describeContents() {
        // Returning 0 says the Parcel carries no file descriptors.
        return 0;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("ItemVO{");
        sb.append("description='").append(description).append('\'');
        sb.append(", quantity=").append(quantity);
        sb.append(", amount=").append(amount);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(description);
        dest.writeDouble(quantity);
        dest.writeString(amount != null ? amount.toString() : null);
    }


}
