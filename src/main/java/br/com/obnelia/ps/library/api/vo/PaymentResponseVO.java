package br.com.obnelia.ps.library.api.vo;

import br.com.obnelia.ps.library.api.OperationResult;
import br.com.obnelia.ps.library.util.StringUtils;

/**
 * This class represents a payment status information.
 */
public class PaymentResponseVO extends BaseResponseVO {

    private PaymentResultVO paymentResult;

    public static final PaymentResponseVO SUCCESS = new PaymentResponseVO(OperationResult.SUCCESS, new PaymentResultVO("aaaabbbbccccddddeeeeffffgggghhhh", 2, true));

    public static final PaymentResponseVO ERROR = new PaymentResponseVO(OperationResult.ERROR, new PaymentResultVO(null, 2, true));

    public PaymentResponseVO() {}

    private PaymentResponseVO(OperationResult operationResult, PaymentResultVO paymentResult) {

        setOperationResult(operationResult);
        this.paymentResult = paymentResult;
    }

    /**
     * @return the status of the payment process.
     */
    public PaymentResultVO getPaymentResult() {
        return paymentResult;
    }

    /**
     * Indicate whether this request was succeed or not.
     * The payment result code must not be blank and the operation result
     * must be successful.
     *
     * @return true when the payment succeeded.
     */
    @Override
    public boolean isSuccess() {
        return paymentResult != null && StringUtils.isNotBlank(paymentResult.getCode()) && getOperationResult().isSuccess();
    }

    public void setPaymentResult(PaymentResultVO paymentResult) {
        this.paymentResult = paymentResult;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("PaymentResponseVO{");
        sb.append("paymentResult=").append(paymentResult);
        sb.append('}');
        return sb.toString();
    }
}
