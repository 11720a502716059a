/*
 * Holds the dfToken, accessID and requiredCVV flag of one session. It has no equals or hashCode,
 * so two instances are equal only if they are the same object.
 */
package br.com.obnelia.ps.library.api.vo;

import java.io.Serializable;

public class DFSessionVO implements Serializable {

    private String dfToken;

    private String accessID;

    /**
     * A primitive boolean, so a new instance reports false until setRequiredCVV is called.
     */
    private boolean requiredCVV;

    public String getAccessID() {
        return accessID;
    }

    public String getDfToken() {
        return dfToken;
    }

    public boolean isRequiredCVV() {
        return requiredCVV;
    }

    public void setAccessID(String accessID) {
        this.accessID = accessID;
    }

    public void setDfToken(String dfToken) {
        this.dfToken = dfToken;
    }

    public void setRequiredCVV(boolean requiredCVV) {
        this.requiredCVV = requiredCVV;
    }

    @Override
    public String toString() {

        // Prints all three fields in declaration order, token and access id included.
        final StringBuffer sb = new StringBuffer("DFSessionVO{");
        sb.append("dfToken='").append(dfToken).append('\'');
        sb.append(", accessID='").append(accessID).append('\'');
        sb.append(", requiredCVV=").append(requiredCVV);
        sb.append('}');
        return sb.toString();
    }
}
