/*
 * Unchecked exception for publishing failures caused by rejected authentication, with no-arg,
 * message, and message-with-cause constructors.
 */
package com.obmevan.plugins.publish.offline_learning_engine_plugin.publisher.exceptions;

public class PublishingAuthenticationException extends RuntimeException {

	public PublishingAuthenticationException() { }

	public PublishingAuthenticationException( String message ) {
		super( message );
	}

	public PublishingAuthenticationException( String message, Throwable cause ) {
		super( message, cause );
	}
}
