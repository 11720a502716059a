/*
 * Wraps one saved CreditCardVO in a response. Links, operation result and the status-based success
 * check all come from BaseResponseVO.
 */
package br.com.obnelia.ps.library.api.vo;

/**
 * Response carrying a saved credit card.
 */
public class AddCreditCardResponseVO extends BaseResponseVO {

    private CreditCardVO creditCard;

    /**
     * @return the saved card.
     */
    public CreditCardVO getCreditCard() {
        return creditCard;
    }

    public void setCreditCard(CreditCardVO creditCard) {
        this.creditCard = creditCard;
    }

    @Override
    public String toString() {
        // Prints only the card; the inherited links and operation result are left out.
        final StringBuffer sb = new StringBuffer("AddCreditCardResponseVO{");
        sb.append("creditCard=").append(creditCard);
        sb.append('}');
        return sb.toString();
    }
}
