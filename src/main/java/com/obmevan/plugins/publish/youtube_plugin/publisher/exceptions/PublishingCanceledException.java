/*
 * Unchecked exception without fields; each constructor forwards nothing, a message, or a message
 * and cause to RuntimeException, so no throws clause is needed.
 */
package com.obmevan.plugins.publish.youtube_plugin.publisher.exceptions;

public class PublishingCanceledException extends RuntimeException
{
	public PublishingCanceledException()
	{
	}

	public PublishingCanceledException(String message)
	{
		super(message);
	}

	public PublishingCanceledException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
