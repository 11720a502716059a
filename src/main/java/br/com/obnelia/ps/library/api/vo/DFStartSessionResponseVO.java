/*
 * Response that adds one DFSessionVO to the links and operation result it inherits from
 * BaseResponseVO.
 */
package br.com.obnelia.ps.library.api.vo;

public class DFStartSessionResponseVO extends BaseResponseVO {

    private DFSessionVO dfSession;

    public DFSessionVO getDfSession() {
        return dfSession;
    }

    public void setDfSession(DFSessionVO dfSession) {
        this.dfSession = dfSession;
    }

    @Override
    public String toString() {

        // Prints only dfSession; the inherited fields are left out.
        final StringBuffer sb = new StringBuffer("DFStartSessionResponseVO{");
        sb.append("dfSession=").append(dfSession);
        sb.append('}');
        return sb.toString();
    }
}
