/*
 * Unchecked exception with an optional message and cause; as a RuntimeException it passes through
 * methods without throws clauses.
 */
package com.obmevan.plugins.publish.box_plugin.publisher.exceptions;

public class PublishingInterruptedException extends RuntimeException {

    public PublishingInterruptedException() {
    }

    public PublishingInterruptedException(final String message) {
        super(message);
    }

    public PublishingInterruptedException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
