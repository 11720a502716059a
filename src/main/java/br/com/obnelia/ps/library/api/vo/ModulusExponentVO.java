package br.com.obnelia.ps.library.api.vo;

import br.com.obnelia.ps.library.api.OperationResult;
import br.com.obnelia.ps.library.api.ResponseInterface;
import br.com.obnelia.ps.library.util.StringUtils;

/**
 * This class represents a pair modulus-exponent used to encrypt sensitive data
 * like credit card number.
 *
 * @see br.com.obnelia.ps.library.api.security.RSACrypt
 */
public class ModulusExponentVO implements ResponseInterface {

    private String modulus;

    private String exponent;

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ModulusExponentVO that = (ModulusExponentVO) o;

        if (exponent != null ? !exponent.equals(that.exponent) : that.exponent != null) return false;
        if (modulus != null ? !modulus.equals(that.modulus) : that.modulus != null) return false;

        return true;
    }

    /**
     * @return the exponent to be used to encrypt card data.
     * It is in hexadecimal representation.
     */
    public String getExponent() {
        return exponent;
    }

    /**
     * @return the modulus to be used to encrypt card data.
     * It is in hexadecimal representation.
     */
    public String getModulus() {
        return modulus;
    }

    @Override
    public OperationResult getOperationResult() {
        return isSuccess() ? OperationResult.SUCCESS : OperationResult.ERROR;
    }

    @Override
    public int hashCode() {

        int result = modulus != null ? modulus.hashCode() : 0;
        result = 31 * result + (exponent != null ? exponent.hashCode() : 0);

        return result;
    }

    @Override
    public boolean isSuccess() {
        return StringUtils.isNotBlank(exponent) && StringUtils.isNotBlank(modulus);
    }

    public void setExponent(String exponent) {
        this.exponent = exponent;
    }

    public void setModulus(String modulus) {
        this.modulus = modulus;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("ModulusExponentVO{");
        sb.append("modulus='").append(modulus).append('\'');
        sb.append(", exponent='").append(exponent).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
