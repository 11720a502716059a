package br.com.obnelia.ps.library.api.vo;

/**
 * Response Payment WebService.
 */
public class VenuesPaymentResponseVO extends BaseResponseVO {

    private VenuesWalletTransactionVO walletTransaction;

    /**
     * Returns the payment from the wallet.
     *
     * @return the payment object from the wallet.
     */
    public VenuesWalletTransactionVO getWalletTransaction() {
        return walletTransaction;
    }

    /**
     * Defines the payment object from the wallet.
     *
     * @param walletTransaction to be defined.
     */
    public void setWalletTransaction(VenuesWalletTransactionVO walletTransaction) {
        this.walletTransaction = walletTransaction;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("VenuesPaymentResponseVO{");
        sb.append("walletTransaction=").append(walletTransaction);
        sb.append('}');
        return sb.toString();
    }
}
