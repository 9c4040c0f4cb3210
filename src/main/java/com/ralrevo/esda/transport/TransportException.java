package com.ralrevo.esda.transport;

import java.io.IOException;

/**
 * For any transport related IO exception.
 */
public class TransportException extends IOException
{
	/**
	 * Extends IOException, so callers catching IOException also receive transport format errors.
	 */
	public TransportException( final String message )
	{
		super( message );
	}
}
