package br.com.obnelia.ps.library;

import br.com.obnelia.ps.library.api.vo.PaymentResponseVO;
import br.com.obnelia.ps.library.util.StringUtils;

import java.io.Serializable;
import java.util.Date;

public class PagSeguroResponse implements Serializable {

	public static final PagSeguroResponse ERROR = 
			new PagSeguroResponse("Error", null, new Date(), null, "123", null);
	public static final PagSeguroResponse SUCCESS = 
			new PagSeguroResponse("Success", "aaaabbbbccccddddeeeeffffgggghhhh", new Date(), "visa", "123", null);
	private String cardBrand;
	private Date date;
	private String message;
	private String referenceCode;
	private PagSeguroRequest request;
	private String transactionId;

	public PagSeguroResponse(PaymentResponseVO paymentResponseVO, PagSeguroRequest request, String cardBrand) {
		this.message = paymentResponseVO.getOperationResult().getMessage();
		this.transactionId = paymentResponseVO.getPaymentResult() != null ? paymentResponseVO.getPaymentResult().getCode() : null;
		this.request = request;
		this.date = new Date();
		this.referenceCode = request.getReferenceCode();
		this.cardBrand = cardBrand;
	}

	public PagSeguroResponse(String message, String transactionId, Date date, String cardBrand, String referenceCode, PagSeguroRequest request) {
		this.message = message;
		this.transactionId = transactionId;
		this.date = date;
		this.cardBrand = cardBrand;
		this.referenceCode = referenceCode;
		this.request = request;
	}

	/**
	 * Retorna a bandeira do cartão. Opcional.
	 * @return a bandeira do cartão.
	 */
	public String getCardBrand() {
		return cardBrand;
	}

	/**
	 * Retorna a data do pagamento.
	 * @return a data do pagamento.
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * Devolve a mensagem enviada diretamente para o usuário.
	 * @return mensagem do pagamento.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Retorna o código de referência do comprador. Opcional.
	 * @return o código de referência do comprador.
	 */
	public String getReferenceCode() {
		return referenceCode;
	}

	/**
	 * Retorna a requisição que foi enviada. Opcional.
	 * @return a requisição que foi enviada.
	 */
	public PagSeguroRequest getRequest() {
		return request;
	}

	/**
	 * Retorna ao ID da transação no PagSeguro.
	 * @return ID da transação.
	 */
	public String getTransactionId() {
		return transactionId;
	}

	/**
	 * Devolve o status da resposta. <b>true</b> se o pagamento foi bem sucedido e <b>false</b> se houve algum erro.
	 * @return o status da resposta.
	 */
	public boolean isSuccess() {
		return StringUtils.isNotBlank(transactionId);
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer("PagSeguroResponse{");
		sb.append("message='").append(message).append('\'');
		sb.append(", transactionId='").append(transactionId).append('\'');
		sb.append(", date=").append(date);
		sb.append(", cardBrand='").append(cardBrand).append('\'');
		sb.append(", referenceCode='").append(referenceCode).append('\'');
		sb.append(", request=").append(request);
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Configura a bandeira do cartão.
	 * @param cardBrand a bandeira do cartão.
	 * @return a própria resposta para o encadeamento de chamadas.
	 */
	public PagSeguroResponse withCardBrand(String cardBrand) {
		this.cardBrand = cardBrand;
		return this;
	}

	/**
	 * Configura a data do pagamento.
	 * @param date a data do pagamento.
	 * @return a própria resposta para o encadeamento de chamadas.
	 */
	public PagSeguroResponse withDate(Date date) {
		this.date = date;
		return this;
	}

	/**
	 * Configura a mensagem enviada diretamente para o usuário.
	 * @param message mensagem do pagamento.
	 * @return a própria resposta para o encadeamento de chamadas.
	 */
	public PagSeguroResponse withMessage(String message) {
		this.message = message;
		return this;
	}

	/**
	 * Configura o código de referência do comprador.
	 * @param referenceCode o código de referência do comprador.
	 * @return a própria resposta para o encadeamento de chamadas.
	 */
	public PagSeguroResponse withReferenceCode(String referenceCode) {
		this.referenceCode = referenceCode;
		return this;
	}

	/**
	 * Configura a requisição que foi enviada.
	 * @param request a requisição que foi enviada.
	 * @return a própria resposta para o encadeamento de chamadas.
	 */
	public PagSeguroResponse withRequest(PagSeguroRequest request) {
		this.request = request;
		return this;
	}

	/**
	 * Configura o ID da transação no PagSeguro.
	 * @param transactionId ID da transação.
	 * @return a própria resposta para o encadeamento de chamadas.
	 */
	public PagSeguroResponse withTransactionId(String transactionId) {
		this.transactionId = transactionId;
		return this;
	}
}
