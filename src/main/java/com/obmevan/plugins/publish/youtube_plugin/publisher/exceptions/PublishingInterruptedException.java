/*
 * RuntimeException subclass adding no behaviour; the constructors only hand an optional message
 * and cause to the superclass, so throwing sites need no declaration.
 */
package com.obmevan.plugins.publish.youtube_plugin.publisher.exceptions;

public class PublishingInterruptedException extends RuntimeException
{
	public PublishingInterruptedException()
	{
	}

	public PublishingInterruptedException(String message)
	{
		super(message);
	}

	public PublishingInterruptedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
