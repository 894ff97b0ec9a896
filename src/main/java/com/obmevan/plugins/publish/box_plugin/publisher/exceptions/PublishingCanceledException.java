/*
 * Unchecked exception with an optional message and cause, thrown without being declared because it
 * extends RuntimeException.
 */
package com.obmevan.plugins.publish.box_plugin.publisher.exceptions;

public class PublishingCanceledException extends RuntimeException {

    public PublishingCanceledException() {
    }

    public PublishingCanceledException(final String message) {
        super(message);
    }

    public PublishingCanceledException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
