package br.com.obnelia.ps.library.api.vo;

import br.com.obnelia.ps.library.api.OperationResult;
import br.com.obnelia.ps.library.api.ResponseInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This base class provides a common behavior used by all response objects of
 * the library API.
 */
public class BaseResponseVO implements ResponseInterface, Serializable {

    private List<LinkVO> links = new ArrayList<LinkVO>();

    private OperationResult operationResult;

    /**
     * @return the links related to this response.
     */
    public List<LinkVO> getLinks() {
        return links;
    }

    /**
     * @return the result of the requested operation.
     */
    @Override
    public OperationResult getOperationResult() {
        return operationResult;
    }

    /**
     * Indicate whether this request was succeed or not.
     *
     * @return true when the operation result status is OK.
     */
    @Override
    public boolean isSuccess() {
        return OperationResult.OperationResultStatus.OK.toString().equals(operationResult.getStatus());
    }

    public void setLinks(List<LinkVO> links) {
        this.links = links;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("BaseResponseVO{");
        sb.append("operationResult=").append(operationResult);
        sb.append(", links=").append(links);
        sb.append('}');
        return sb.toString();
    }
}
