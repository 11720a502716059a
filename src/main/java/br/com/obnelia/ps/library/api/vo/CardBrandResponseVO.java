/*
 * Response carrying a BinVO. It implements ResponseInterface directly, so it has no links, and it
 * reports success no matter what it holds.
 */
package br.com.obnelia.ps.library.api.vo;

import br.com.obnelia.ps.library.api.OperationResult;
import br.com.obnelia.ps.library.api.ResponseInterface;

import java.io.Serializable;

public class CardBrandResponseVO implements ResponseInterface, Serializable {

    private BinVO bin;

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CardBrandResponseVO that = (CardBrandResponseVO) o;

        // Delegates to BinVO.equals, which compares only bin and brand; two null bins are equal.
        if (bin != null ? !bin.equals(that.bin) : that.bin != null) return false;

        return true;
    }

    public BinVO getBin() {
        return bin;
    }

    @Override
    public OperationResult getOperationResult() {
        // Returns OperationResult.SUCCESS whatever bin holds, even null, in line with isSuccess
        // below.
        return OperationResult.SUCCESS;
    }

    @Override
    public int hashCode() {
        // A null bin hashes to 0, otherwise BinVO's bin-and-brand hash is used, which keeps
        // hashCode consistent with equals.
        return bin != null ? bin.hashCode() : 0;
    }

    @Override
    public boolean isSuccess() {
        return true;
    }

    public void setBin(BinVO bin) {
        this.bin = bin;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("CardBrandResponseVO{");
        sb.append("bin=").append(bin);
        sb.append('}');
        return sb.toString();
    }
}
