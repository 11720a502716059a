/*
 * Defines the input kinds a form step can use. Each pairs a string of allowed characters with an
 * integer input type, and the getters hand both back unchanged.
 */
package br.com.obnelia.ps.library.config.vo;

/**
 * Enum with format step types.
 *
 */
public enum StepType {

    /** Alpha keyboard type */
    ALPHA("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", 4096),
    /** Alphanumeric keyboard type */
    ALPHANUMERIC("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 4096),
    /** Numeric key type with a collection of chars permited */
    NUMERIC("0123456789", 3),
    /** email key type */
    EMAIL(null, 209),
    /** Expiration Date type */
    EXPIRATION("0123456789/", 3),
    /** Password key type */
    PASSWORD("0123456789", 16);

    /**
     * Holds the allowed characters. EMAIL passes null, so getKeys returns null for it.
     */
    private String keys;
    private int inputType;

    StepType(String keys, int inputType){
        this.keys = keys;
        this.inputType = inputType;
    }

    public int getInputType() {
        return inputType;
    }

    public String getKeys() {
        return keys;
    }
}
