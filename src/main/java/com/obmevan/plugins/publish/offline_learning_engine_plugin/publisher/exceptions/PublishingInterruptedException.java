/*
 * Unchecked exception for a publish stopped by interruption, with no-arg, message, and
 * message-with-cause constructors delegating to RuntimeException.
 */
package com.obmevan.plugins.publish.offline_learning_engine_plugin.publisher.exceptions;

public class PublishingInterruptedException extends RuntimeException {

	public PublishingInterruptedException() { }

	public PublishingInterruptedException( String message ) {
		super( message );
	}

	public PublishingInterruptedException( String message, Throwable cause ) {
		super( message, cause );
	}
}
