package br.com.obnelia.ps.library.api;

import java.io.Serializable;

/**
 * The gateway's {@code operationResult} object: the status of the requested operation and a
 * message for the user.
 */
public class OperationResult implements Serializable {

    /**
     * The statuses an operation can end with.
     */
    public enum OperationResultStatus {
        OK,
        ERROR
    }

    /**
     * A successful operation, used where no answer from the gateway is involved.
     */
    public static final OperationResult SUCCESS = new OperationResult(OperationResultStatus.OK.toString(), "Success");

    /**
     * A failed operation, used where no answer from the gateway is involved.
     */
    public static final OperationResult ERROR = new OperationResult(OperationResultStatus.ERROR.toString(), "Error");

    private String status;

    private String message;

    public OperationResult() {}

    private OperationResult(String status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * @return the message for the user.
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the status name, "OK" when the operation succeeded.
     */
    public String getStatus() {
        return status;
    }

    /**
     * @return true when the status is OK.
     */
    public boolean isSuccess() {
        return OperationResultStatus.OK.toString().equals(status);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("OperationResult{");
        sb.append("status='").append(status).append('\'');
        sb.append(", message='").append(message).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
