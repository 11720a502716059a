package br.com.obnelia.ps.library.api.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The value object class of the VenuesWalletTransaction Json object.
 */
public class VenuesWalletTransactionVO implements Serializable {

    private long id;
    private String code;
    private long creationDate;
    private long updateDate;
    private String reference;
    private BigDecimal originalAmount;
    private BigDecimal totalAmount;
    private String paymentMethod;
    private String installmentType;
    private int installmentQuantity;
    private int cardBrandId;
    private int statusId;
    private int activationId;
    private String userCode;
    private String sellerIdentification;
    private String userIp;
    private String codAuthorization;
    private String creditCardDFHash;
    private String clearHolderNumber;
    private String clearBinNumber;
    private String creditCardDisplay;
    private String creditCardDisplayNew;
    private String creditCardDFTransientHash;
    private String gateway;
    private String softDescriptor;
    private int creditorId;
    private boolean finalized;

    /**
     * Returns the id of the activation.
     *
     * @return the id of the activation.
     */
    public int getActivationId() {
        return activationId;
    }

    /**
     * Returns the id of the credit card brand.
     *
     * @return the id of the credit card brand.
     */
    public int getCardBrandId() {
        return cardBrandId;
    }

    /**
     * Returns the clear bin number credit card.
     *
     * @return The clear bin number credit card.
     */
    public String getClearBinNumber() {
        return clearBinNumber;
    }

    /**
     * Returns the client number credit card.
     *
     * @return the clear number credit card.
     */
    public String getClearHolderNumber() {
        return clearHolderNumber;
    }

    /**
     * Authorization code.
     *
     * @return authorization code.
     */
    public String getCodAuthorization() {
        return codAuthorization;
    }

    /**
     * Transaction code.
     *
     * @return transaction code.
     */
    public String getCode() {
        return code;
    }

    /**
     * Creation date of payment.
     *
     * @return creation date.
     */
    public long getCreationDate() {
        return creationDate;
    }

    /**
     * Returns the DF hash of the credit card.
     *
     * @return The DF hash of the credit card.
     */
    public String getCreditCardDFHash() {
        return creditCardDFHash;
    }

    /**
     * Returns the transient DF hash of the credit card.
     *
     * @return The transient DF hash of the credit card.
     */
    public String getCreditCardDFTransientHash() {
        return creditCardDFTransientHash;
    }

    /**
     * Returns the Display credit card.
     *
     * @return The Display of the credit card.
     */
    public String getCreditCardDisplay() {
        return creditCardDisplay;
    }

    /**
     * Returns the view of the updated credit card.
     *
     * @return the view of the updated credit card.
     */
    public String getCreditCardDisplayNew() {
        return creditCardDisplayNew;
    }

    /**
     * Returns the user id creditor.
     *
     * @return The user id creditor.
     */
    public int getCreditorId() {
        return creditorId;
    }

    /**
     * Returns the gateway payment.
     *
     * @return The gateway payment.
     */
    public String getGateway() {
        return gateway;
    }

    /**
     * Id payment.
     *
     * @return id payment.
     */
    public long getId() {
        return id;
    }

    /**
     * Number of installments.
     *
     * @return number of installments.
     */
    public int getInstallmentQuantity() {
        return installmentQuantity;
    }

    /**
     * Type of installment.
     *
     * @return type of installment.
     */
    public String getInstallmentType() {
        return installmentType;
    }

    /**
     * The original amount value.
     *
     * @return the original amount value.
     */
    public BigDecimal getOriginalAmount() {
        return originalAmount;
    }

    /**
     * Type of payment.
     *
     * @return payment type.
     */
    public String getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * Transaction reference id.
     *
     * @return transaction reference.
     */
    public String getReference() {
        return reference;
    }

    /**
     * Seller external identification.
     *
     * @return seller external identification.
     */
    public String getSellerIdentification() {
        return sellerIdentification;
    }

    /**
     * Returns soft descriptor.
     *
     * @return soft descriptor.
     */
    public String getSoftDescriptor() {
        return softDescriptor;
    }

    /**
     * Transaction status.
     *
     * @return transaction status.
     */
    public TransactionStatusType getStatus() {

        TransactionStatusType status;

        switch (this.statusId) {
            case 0:
            case 1:
                status = TransactionStatusType.WAITING;
                break;
            case 2:
                status = TransactionStatusType.APPROVED;
                break;
            default:
                status = TransactionStatusType.REPROVED;
        }

        return status;
    }

    /**
     * Transaction status id
     * @return status
     */
    public int getStatusId() {
        return statusId;
    }

    /**
     * Total payment value paid by the user.
     *
     * @return total value to be paid.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * Update date of payment.
     *
     * @return update date of payment.
     */
    public long getUpdateDate() {
        return updateDate;
    }

    /**
     * Returns the user code creator.
     *
     * @return the code user creator.
     */
    public String getUserCode() {
        return userCode;
    }

    /**
     * Returns the IP creator.
     *
     * @return the IP creator.
     */
    public String getUserIp() {
        return userIp;
    }

    /**
     * Returns whether the operation is finalized.
     *
     * @return TRUE is finalized, otherwise FALSE.
     */
    public boolean isFinalized() {
        return finalized;
    }

    /**
     * Defines the activation id.
     *
     * @param activationId to be defined.
     */
    public void setActivationId(int activationId) {
        this.activationId = activationId;
    }

    /**
     * Defines the card brand id.
     *
     * @param cardBrandId to be defined.
     */
    public void setCardBrandId(int cardBrandId) {
        this.cardBrandId = cardBrandId;
    }

    /**
     * Defines the clear bin number.
     *
     * @param clearBinNumber to be defined.
     */
    public void setClearBinNumber(String clearBinNumber) {
        this.clearBinNumber = clearBinNumber;
    }

    /**
     * Defines the clear holder number.
     *
     * @param clearHolderNumber to be defined.
     */
    public void setClearHolderNumber(String clearHolderNumber) {
        this.clearHolderNumber = clearHolderNumber;
    }

    /**
     * Defines the cod authorization.
     *
     * @param codAuthorization to be defined.
     */
    public void setCodAuthorization(String codAuthorization) {
        this.codAuthorization = codAuthorization;
    }

    /**
     * Defines the code.
     *
     * @param code to be defined.
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Defines the creation date;
     *
     * @param creationDate to be defined.
     */
    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Defines the credit card df hash.
     *
     * @param creditCardDFHash to be defined.
     */
    public void setCreditCardDFHash(String creditCardDFHash) {
        this.creditCardDFHash = creditCardDFHash;
    }

    /**
     * Defines the transient credit card df hash.
     *
     * @param creditCardDFTransientHash to be defined.
     */
    public void setCreditCardDFTransientHash(String creditCardDFTransientHash) {
        this.creditCardDFTransientHash = creditCardDFTransientHash;
    }

    /**
     * Defines the credit card display.
     *
     * @param creditCardDisplay to be defined.
     */
    public void setCreditCardDisplay(String creditCardDisplay) {
        this.creditCardDisplay = creditCardDisplay;
    }

    /**
     * Defines the new credit card display.
     *
     * @param creditCardDisplayNew to be defined.
     */
    public void setCreditCardDisplayNew(String creditCardDisplayNew) {
        this.creditCardDisplayNew = creditCardDisplayNew;
    }

    /**
     * Defines the creditor id.
     *
     * @param creditorId to be defined.
     */
    public void setCreditorId(int creditorId) {
        this.creditorId = creditorId;
    }

    /**
     * Defines if it is finalized.
     *
     * @param finalized to be defined.
     */
    public void setFinalized(boolean finalized) {
        this.finalized = finalized;
    }

    /**
     * Defines the gateway.
     *
     * @param gateway to be defined.
     */
    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    /**
     * Defines the id.
     *
     * @param id to be defined.
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Defines the installment quantity.
     *
     * @param installmentQuantity to be defined.
     */
    public void setInstallmentQuantity(int installmentQuantity) {
        this.installmentQuantity = installmentQuantity;
    }

    /**
     * Defines the installment type.
     *
     * @param installmentType to be defined.
     */
    public void setInstallmentType(String installmentType) {
        this.installmentType = installmentType;
    }

    /**
     * Defines the original amount.
     *
     * @param originalAmount to be defined.
     */
    public void setOriginalAmount(BigDecimal originalAmount) {
        this.originalAmount = originalAmount;
    }

    /**
     * Defines the payment method.
     *
     * @param paymentMethod to be defined.
     */
    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /**
     * Defines the reference.
     *
     * @param reference to be defined.
     */
    public void setReference(String reference) {
        this.reference = reference;
    }

    /**
     * Define seller identification.
     *
     * @param sellerIdentification
     */
    public void setSellerIdentification(String sellerIdentification) {
        this.sellerIdentification = sellerIdentification;
    }

    /**
     * Defines the soft descriptor.
     *
     * @param softDescriptor to be defined.
     */
    public void setSoftDescriptor(String softDescriptor) {
        this.softDescriptor = softDescriptor;
    }

    /**
     * Defines the status id.
     *
     * @param statusId to be defined.
     */
    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    /**
     * Defines the totalAmount.
     *
     * @param totalAmount to be defined.
     */
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Defines the update date.
     *
     * @param updateDate to be defined.
     */
    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * Defines the user code.
     *
     * @param userCode to be defined.
     */
    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    /**
     * Defines the user ip.
     *
     * @param userIp to be defined.
     */
    public void setUserIp(String userIp) {
        this.userIp = userIp;
    }


    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("VenuesWalletTransactionVO{");
        sb.append("id=").append(id);
        sb.append(", code='").append(code).append('\'');
        sb.append(", creationDate=").append(creationDate);
        sb.append(", updateDate=").append(updateDate);
        sb.append(", reference='").append(reference).append('\'');
        sb.append(", originalAmount=").append(originalAmount);
        sb.append(", totalAmount=").append(totalAmount);
        sb.append(", paymentMethod='").append(paymentMethod).append('\'');
        sb.append(", installmentType='").append(installmentType).append('\'');
        sb.append(", installmentQuantity=").append(installmentQuantity);
        sb.append(", cardBrandId=").append(cardBrandId);
        sb.append(", statusId=").append(statusId);
        sb.append(", activationId=").append(activationId);
        sb.append(", userCode='").append(userCode).append('\'');
        sb.append(", sellerIdentification='").append(sellerIdentification).append('\'');
        sb.append(", userIp='").append(userIp).append('\'');
        sb.append(", codAuthorization='").append(codAuthorization).append('\'');
        sb.append(", creditCardDFHash='").append(creditCardDFHash).append('\'');
        sb.append(", clearHolderNumber='").append(clearHolderNumber).append('\'');
        sb.append(", clearBinNumber='").append(clearBinNumber).append('\'');
        sb.append(", creditCardDisplay='").append(creditCardDisplay).append('\'');
        sb.append(", creditCardDisplayNew='").append(creditCardDisplayNew).append('\'');
        sb.append(", creditCardDFTransientHash='").append(creditCardDFTransientHash).append('\'');
        sb.append(", gateway='").append(gateway).append('\'');
        sb.append(", softDescriptor='").append(softDescriptor).append('\'');
        sb.append(", creditorId=").append(creditorId);
        sb.append(", finalized=").append(finalized);
        sb.append('}');
        return sb.toString();
    }
}
