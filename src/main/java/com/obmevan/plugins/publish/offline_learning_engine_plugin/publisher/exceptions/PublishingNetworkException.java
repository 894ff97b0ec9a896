/*
 * Unchecked exception for network failures during publishing. Its constructors forward message and
 * cause to RuntimeException.
 */
package com.obmevan.plugins.publish.offline_learning_engine_plugin.publisher.exceptions;

public class PublishingNetworkException extends RuntimeException {

	public PublishingNetworkException() { }

	public PublishingNetworkException( String message ) {
		super( message );
	}

	public PublishingNetworkException( String message, Throwable cause ) {
		super( message, cause );
	}
}
