/*
 * Unchecked exception with an optional message and cause; being a RuntimeException, callers need
 * not declare or catch it.
 */
package com.obmevan.plugins.publish.box_plugin.publisher.exceptions;

public class PublishingNetworkException extends RuntimeException {

    public PublishingNetworkException() {
    }

    public PublishingNetworkException(final String message) {
        super(message);
    }

    public PublishingNetworkException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
