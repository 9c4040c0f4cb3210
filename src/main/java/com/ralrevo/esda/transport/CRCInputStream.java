/*
 * Passes reads through to the wrapped stream and adds every byte these reads return to the public
 * CRC32, so the checksum covers exactly the data consumed so far.
 */
package com.ralrevo.esda.transport;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Wraps an InputStream and calculates a CRC on all data read from the stream.
 */
public class CRCInputStream extends FilterInputStream
{
	public final CRC32 crc = new CRC32();


	public CRCInputStream( final InputStream in )
	{
		super( in );
	}


	@Override
	public int read() throws IOException
	{
		final int result = this.in.read();

		if ( result == -1 )
		{
			return result;
		}

		this.crc.update( result );

		return result;
	}


	@Override
	public int read( final byte[] buf, final int off, final int nbytes ) throws IOException
	{
		final int read = this.in.read( buf, off, nbytes );

		// A count of -1 at end of stream, or 0, leaves the checksum unchanged.
		if ( read > 0 )
		{
			this.crc.update( buf, off, read );
		}

		return read;
	}
}
