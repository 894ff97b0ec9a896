/*
 * Unchecked exception that signals a canceled publish. The Offline Learning Engine upload rethrows
 * it unwrapped and wraps every other exception.
 */
package com.obmevan.plugins.publish.offline_learning_engine_plugin.publisher.exceptions;

public class PublishingCanceledException extends RuntimeException {

	public PublishingCanceledException() { }

	public PublishingCanceledException( String message ) {
		super( message );
	}

	public PublishingCanceledException( String message, Throwable cause ) {
		super( message, cause );
	}
}
