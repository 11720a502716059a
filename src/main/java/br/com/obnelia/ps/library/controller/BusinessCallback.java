/*
 * Generic callback that receives either the failure's exception or the typed success result.
 */
package br.com.obnelia.ps.library.controller;

/**
 * Callback used every service.
 *
 */
public interface BusinessCallback<T> {

    void onFailure(Exception e);

    void onSuccess(T object);

}
