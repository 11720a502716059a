package br.com.obnelia.ps.library.config.vo;

/**
 * Enum with format step types.
 *
 */
public enum StepInfo {

    /*Card Number*/
    CARD,

    /*Card Holder Name*/
    NAME,

    /*Card Expiration Date*/
    EXPIRATION,

    /*Card Cvv*/
    CVV,

    /*Email address*/
    EMAIL,

    /*Phone Number*/
    PHONENUMBER,

    /*Cpf number*/
    CPF,

    /*Address data*/
    ADDRESS

}
