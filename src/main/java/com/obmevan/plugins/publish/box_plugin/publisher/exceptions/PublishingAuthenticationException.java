/*
 * Unchecked exception with an optional message and cause; extending RuntimeException means callers
 * need not declare or catch it.
 */
package com.obmevan.plugins.publish.box_plugin.publisher.exceptions;

public class PublishingAuthenticationException extends RuntimeException {

    public PublishingAuthenticationException() {
    }

    public PublishingAuthenticationException(final String message) {
        super(message);
    }

    public PublishingAuthenticationException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
