/*
 * Unchecked exception with no state of its own; its three constructors pass an optional message
 * and cause on to RuntimeException, so callers need not declare it.
 */
package com.obmevan.plugins.publish.youtube_plugin.publisher.exceptions;

public class PublishingAuthenticationException extends RuntimeException
{
	public PublishingAuthenticationException()
	{
	}

	public PublishingAuthenticationException(String message)
	{
		super(message);
	}

	public PublishingAuthenticationException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
