/*
 * Unchecked exception carrying nothing beyond RuntimeException; its constructors just forward an
 * optional message and an optional cause to the superclass.
 */
package com.obmevan.plugins.publish.youtube_plugin.publisher.exceptions;

public class PublishingNetworkException extends RuntimeException
{
	public PublishingNetworkException()
	{
	}

	public PublishingNetworkException(String message)
	{
		super(message);
	}

	public PublishingNetworkException(String message, Throwable cause)
	{
		super(message, cause);
	}


}
