/*
 * Carries one stored card: wallet id, holder data, display number, template code, expiry, dfToken,
 * ccHash and an address, plus a freshNew flag. Identity rests on five fields only: walletId,
 * holderCpf, codTemplate, dateExpiration and postalCode, and both equals and hashCode use them.
 * Two cards that differ only in name, address lines, display number, token or hash therefore
 * compare equal. toString prints every field except freshNew, holderCpf and ccHash included.
 */
package br.com.obnelia.ps.library.api.vo;

import java.io.Serializable;

/**
 * Represents the credit card object.
 */
public class CreditCardVO implements Serializable {

    /**
     * Part of the five-field equality key, and the first term folded into hashCode.
     */
    private String walletId;

    /**
     * Kept as a String, so equality compares the exact text, not a parsed date.
     */
    private String dateExpiration;

    private String displayNumber;

    /**
     * Part of the equality key.
     */
    private String holderCpf;

    /**
     * Street, number, complement, district, city and state form the address; they are stored and
     * printed but ignored by equals and hashCode.
     */
    private String street;

    /**
     * Outside the equality key; only stored and printed.
     */
    private String ccHash;

    private String operator;

    private String number;

    private String complement;

    private String district;

    /**
     * The only address field that takes part in equals and hashCode.
     */
    private String postalCode;

    private String city;

    private String state;

    /**
     * holderNumber and holderName sit outside the equality key, so two cards that differ only in
     * holder name are equal.
     */
    private String holderNumber;

    private String holderName;

    private String codTemplate;

    /**
     * Not part of equality; printed by toString.
     */
    private String dfToken;

    /**
     * A primitive, so it defaults to false. It is left out of equals, hashCode and toString.
     */
    private boolean freshNew;


    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        // Because getClass() is used, an instance of a CreditCardVO subclass never equals a plain
        // one.
        if (o == null || getClass() != o.getClass()) return false;

        CreditCardVO that = (CreditCardVO) o;

        // Each check is null-safe: two nulls match and a null against a value does not. The first
        // mismatch returns false.
        if (codTemplate != null ? !codTemplate.equals(that.codTemplate) : that.codTemplate != null) return false;
        if (dateExpiration != null ? !dateExpiration.equals(that.dateExpiration) : that.dateExpiration != null)
            return false;
        if (holderCpf != null ? !holderCpf.equals(that.holderCpf) : that.holderCpf != null) return false;
        if (postalCode != null ? !postalCode.equals(that.postalCode) : that.postalCode != null) return false;
        if (walletId != null ? !walletId.equals(that.walletId) : that.walletId != null) return false;

        return true;
    }

    /**
     * @return the card hash.
     */
    public String getCcHash() {
        return ccHash;
    }

    /**
     * @return the name of the city where the card holder lives.
     */
    public String getCity() {
        return city;
    }

    /**
     * @return the card template code.
     */
    public String getCodTemplate() {
        return codTemplate;
    }

    /**
     * @return the address complement.
     */
    public String getComplement() {
        return complement;
    }

    /**
     * @return the expiration date of the card.
     */
    public String getDateExpiration() {
        return dateExpiration;
    }

    /**
     * @return the id of df token.
     */
    public String getDfToken() {
        return dfToken;
    }

    /**
     * @return the card number as it is displayed.
     */
    public String getDisplayNumber() {
        return displayNumber;
    }

    /**
     * @return the name of the district.
     */
    public String getDistrict() {
        return district;
    }

    /**
     * @return the cpf of the card holder.
     */
    public String getHolderCpf() {
        return holderCpf;
    }

    /**
     * @return the name of the holder.
     */
    public String getHolderName() {
        return holderName;
    }

    /**
     * @return the holder number.
     */
    public String getHolderNumber() {
        return holderNumber;
    }

    /**
     * @return the address number.
     */
    public String getNumber() {
        return number;
    }

    /**
     * @return the name of the card operator.
     */
    public String getOperator() {
        return operator;
    }

    /**
     * @return the postal code.
     */
    public String getPostalCode() {
        return postalCode;
    }

    /**
     * @return the name of the state.
     */
    public String getState() {
        return state;
    }

    /**
     * @return the street name.
     */
    public String getStreet() {
        return street;
    }

    /**
     * @return the wallet id.
     */
    public String getWalletId() {
        return walletId;
    }

    @Override
    public int hashCode() {

        // Folds the same five fields as equals with multiplier 31, in the order walletId,
        // holderCpf, codTemplate, dateExpiration, postalCode; a null field adds 0. Example:
        // walletId "a" (hash 97) with the rest null gives 97 * 31^4 = 89581537.
        int result = walletId != null ? walletId.hashCode() : 0;
        result = 31 * result + (holderCpf != null ? holderCpf.hashCode() : 0);
        result = 31 * result + (codTemplate != null ? codTemplate.hashCode() : 0);
        result = 31 * result + (dateExpiration != null ? dateExpiration.hashCode() : 0);
        result = 31 * result + (postalCode != null ? postalCode.hashCode() : 0);

        return result;
    }

    /**
     * @return whether this card was added recently.
     */
    public boolean isFreshNew() {
        return freshNew;
    }

    public void setCcHash(String ccHash) {
        this.ccHash = ccHash;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCodTemplate(String codTemplate) {
        this.codTemplate = codTemplate;
    }

    public void setComplement(String complement) {
        this.complement = complement;
    }

    public void setDateExpiration(String dateExpiration) {
        this.dateExpiration = dateExpiration;
    }

    public void setDfToken(String dfToken) {
        this.dfToken = dfToken;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    /**
     * Changing freshNew, or any field outside the five, leaves equals and hashCode untouched, so a
     * card already in a hash-based collection can still be found.
     */
    public void setFreshNew(boolean freshNew) {
        this.freshNew = freshNew;
    }

    /**
     * Changing one of the five key fields while the card is in a hash-based collection changes its
     * hash, and the collection can then no longer find it.
     */
    public void setHolderCpf(String holderCpf) {
        this.holderCpf = holderCpf;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public void setHolderNumber(String holderNumber) {
        this.holderNumber = holderNumber;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setWalletId(String walletId) {
        this.walletId = walletId;
    }

    @Override
    public String toString() {
        // Fields are printed in an order that differs from declaration order, and freshNew is left
        // out.
        final StringBuffer sb = new StringBuffer("CreditCardVO{");
        sb.append("walletId='").append(walletId).append('\'');
        sb.append(", operator='").append(operator).append('\'');
        sb.append(", holderNumber='").append(holderNumber).append('\'');
        sb.append(", holderName='").append(holderName).append('\'');
        sb.append(", holderCpf='").append(holderCpf).append('\'');
        sb.append(", displayNumber='").append(displayNumber).append('\'');
        sb.append(", codTemplate='").append(codTemplate).append('\'');
        sb.append(", dateExpiration='").append(dateExpiration).append('\'');
        sb.append(", dfToken='").append(dfToken).append('\'');
        sb.append(", ccHash='").append(ccHash).append('\'');
        sb.append(", street='").append(street).append('\'');
        sb.append(", number='").append(number).append('\'');
        sb.append(", complement='").append(complement).append('\'');
        sb.append(", district='").append(district).append('\'');
        sb.append(", postalCode='").append(postalCode).append('\'');
        sb.append(", city='").append(city).append('\'');
        sb.append(", state='").append(state).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
