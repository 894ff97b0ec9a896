/*
 * Value object for the outcome of an authentication attempt, holding a result type, an optional
 * error message and an optional throwable, with Lombok generating accessors.
 */
package com.obmevan.plugins.publish.youtube_plugin.publisher.vos;

import lombok.Data;

@Data
public class AuthenticationResult {
    public AuthenticationResult(){ }
    public AuthenticationResult(Type type){ _type = type; }

    public enum Type {
        FAIL,
        PASS,
        COULD_NOT_CONNECT
    }

    public static AuthenticationResult success(){ return new AuthenticationResult(Type.PASS); }

    /**
     * Produces a FAIL result with the throwable's localized message as the error text and keeps
     * the throwable itself.
     */
    public static AuthenticationResult fromException(Throwable exception) {
        AuthenticationResult result = AuthenticationResult.failure(exception.getLocalizedMessage());
        result.setException(exception);
        return result;
    }

    public static AuthenticationResult failure(String errorMessage){
        AuthenticationResult result = new AuthenticationResult(Type.FAIL);
        result.setErrorMessage(errorMessage);
        return result;
    }

    /**
     * Defaults to FAIL, so a result built with the no-argument constructor counts as a failure
     * until the type is set.
     */
    public Type _type  = Type.FAIL;
    public String _errorMessage;
    public Throwable _exception;
}
