/*
 * Holds a numeric bin, its brand, and the expirable, cvvSize and validationAlgorithm values.
 * Equality and hashing use only bin and brand. So two BinVO objects that differ only in cvvSize,
 * expirable or validationAlgorithm compare equal, and CardBrandResponseVO builds its own equality
 * on this one.
 */
package br.com.obnelia.ps.library.api.vo;

import java.io.Serializable;

public class BinVO implements Serializable {

    private int bin;

    private BrandVO brand;

    private String expirable;

    private int cvvSize;

    private String validationAlgorithm;

    /**
     * BrandVO is an inner class, not a static one, so each instance is tied to an enclosing BinVO
     * and is created from outside as binVO.new BrandVO(). It is compared by name alone.
     */
    public class BrandVO implements Serializable {

        private String name;

        @Override
        public boolean equals(Object o) {

            if (this == o) return true;
            // getClass() is used rather than instanceof, so an instance of a subclass never equals
            // a plain BrandVO.
            if (o == null || getClass() != o.getClass()) return false;

            BrandVO brandVO = (BrandVO) o;

            // The check is null-safe: two null names are equal, and a null name against a non-null
            // one is not.
            if (name != null ? !name.equals(brandVO.name) : brandVO.name != null) return false;

            return true;
        }

        public String getName() {
            return name;
        }

        @Override
        public int hashCode() {
            // Matches equals: a null name hashes to 0, otherwise the name's own hash is used.
            return name != null ? name.hashCode() : 0;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("BrandVO{");
            sb.append("name='").append(name).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BinVO binVO = (BinVO) o;

        // Only bin and brand decide equality; the other three fields are ignored, and hashCode
        // uses the same two.
        if (bin != binVO.bin) return false;
        if (brand != null ? !brand.equals(binVO.brand) : binVO.brand != null) return false;

        return true;
    }

    public int getBin() {
        return bin;
    }

    public BrandVO getBrand() {
        return brand;
    }

    public int getCvvSize() {
        return cvvSize;
    }

    public String getExpirable() {
        return expirable;
    }

    public String getValidationAlgorithm() {
        return validationAlgorithm;
    }

    @Override
    public int hashCode() {

        // Example: bin 5 with a null brand gives 5 * 31 + 0 = 155.
        int result = bin;
        result = 31 * result + (brand != null ? brand.hashCode() : 0);

        return result;
    }

    public void setBin(int bin) {
        this.bin = bin;
    }

    public void setBrand(BrandVO brand) {
        this.brand = brand;
    }

    public void setCvvSize(int cvvSize) {
        this.cvvSize = cvvSize;
    }

    public void setExpirable(String expirable) {
        this.expirable = expirable;
    }

    public void setValidationAlgorithm(String validationAlgorithm) {
        this.validationAlgorithm = validationAlgorithm;
    }

    @Override
    public String toString() {

        final StringBuffer sb = new StringBuffer("BinVO{");
        sb.append("bin=").append(bin);
        sb.append(", brand=").append(brand);
        sb.append(", cvvSize=").append(cvvSize);
        sb.append(", expirable='").append(expirable).append('\'');
        sb.append(", validationAlgorithm='").append(validationAlgorithm).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
