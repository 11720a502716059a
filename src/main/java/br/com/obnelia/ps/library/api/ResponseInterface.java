/*
 * Serializable response contract exposing an operation result and a success flag.
 */
package br.com.obnelia.ps.library.api;

import java.io.Serializable;

public interface ResponseInterface extends Serializable {
    OperationResult getOperationResult();
    
    boolean isSuccess();
}
