/*
 * Holds a payment's code, numeric statusId and finalized flag, set through the all-fields
 * constructor or the setters. PaymentResponseVO counts a payment as successful only when this code
 * is not blank and its own operation result succeeded. statusId and finalized play no part in that
 * check.
 */
package br.com.obnelia.ps.library.api.vo;

/**
 * Represents a payment result.
 * The information contained in this class is used to determine the current state of the payment.
 */
public class PaymentResultVO {

    private String code;

    private int statusId;

    private boolean finalized;

    /**
     * The no-argument constructor leaves code null, statusId 0 and finalized false.
     */
    public PaymentResultVO() {}

    public PaymentResultVO(String code, int statusId, boolean finalized) {

        this.code = code;
        this.statusId = statusId;
        this.finalized = finalized;
    }

    public String getCode() {
        return code;
    }

    public int getStatusId() {
        return statusId;
    }

    public boolean isFinalized() {
        return finalized;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setFinalized(boolean finalized) {
        this.finalized = finalized;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("PaymentResultVO{");
        sb.append("code='").append(code).append('\'');
        sb.append(", statusId=").append(statusId);
        sb.append(", finalized=").append(finalized);
        sb.append('}');
        return sb.toString();
    }
}
