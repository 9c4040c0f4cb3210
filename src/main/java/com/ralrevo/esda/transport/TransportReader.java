package com.ralrevo.esda.transport;

import com.ralrevo.workbench_prod_esda_mobile.ProcessFeatures;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads a transport message, which is a header followed by any number of sections.
 *
 * This class is not thread safe.
 */
public class TransportReader
{
	/**
	 * A group of bytes identifying this as a transport message.
	 */
	public static final byte[] HEADER = { 's', 'a', 'm', '6'};


	public interface MapTileProcessor
	{
	}


	public interface FeatureStreamProcessor
	{
	}


	public final InputStream in;

	public final CRCInputStream crcIn;

	public final DataInputStream dataIn;

	public int _featureTypeId;


	/**
	 * The order of wrapping matters. Every byte read through dataIn passes through crcIn and is
	 * folded into the CRC. Reading from in directly bypasses the CRC.
	 */
	public TransportReader( final InputStream raw )
	{
		this.in = new BufferedInputStream( raw );

		this.crcIn = new CRCInputStream( this.in );

		this.dataIn = new DataInputStream( this.crcIn );
	}


	/**
	 * Reads and verifies the header.
	 *
	 * @throws IOException if the header is invalid
	 */
	public void readAndVerifyHeader()
			throws IOException
	{
		final byte[] headerBytes = new byte[HEADER.length];
		this.dataIn.readFully( headerBytes );

		if ( !Arrays.equals( headerBytes, HEADER ) )
		{
			throw new TransportException( "Invalid message header" );
		}

		// Header checksum is unused - we can verify the entire file when all has been read
		this.dataIn.readShort();
	}


	/**
	 * Reads a UTF8 string.
	 */
	public String readUTF8String()
			throws IOException
	{
		final byte[] bytes = readByteArrayWithLength();
		return bytes == null ? null : new String( bytes, "UTF-8" );
	}


	/**
	 * Reads a byte array with length into a byte array.
	 */
	public byte[] readByteArrayWithLength()
			throws IOException
	{
		// A length of -1 encodes null. Any other negative length is rejected. A length of 0 gives
		// an empty array.
		final int length = this.dataIn.readInt();

		if ( length == -1 )
		{
			return null;
		}

		if ( length < 0 )
		{
			throw new TransportException( "Invalid byte array length " + length );
		}

		return readBytes( length );
	}


	/**
	 * Reads the given number of bytes, growing the buffer as data arrives.
	 */
	private byte[] readBytes( final int length )
			throws IOException
	{
		// The buffer grows only as data actually arrives, so a large declared length cannot force
		// a large allocation up front. For example, a length of 20000 grows 8192 → 16384 → 20000.
		// A truncated stream makes readFully throw EOFException.
		byte[] bytes = new byte[Math.min( length, 8192 )];
		int read = 0;

		while ( read < length )
		{
			if ( read == bytes.length )
			{
				// The doubling is done in long so it cannot overflow int before being capped at
				// length.
				bytes = Arrays.copyOf( bytes, (int) Math.min( length, 2L * bytes.length ) );
			}

			this.dataIn.readFully( bytes, read, bytes.length - read );
			read = bytes.length;
		}

		return bytes;
	}


	/**
	 * Reads the given number of floats, growing the array as data arrives.
	 */
	private float[] readFloats( final int count )
			throws IOException
	{
		// Grows the same way as readBytes. For example, a count of 3000 grows 1024 → 2048 → 3000.
		float[] values = new float[Math.min( count, 1024 )];

		for ( int i = 0; i < count; i++ )
		{
			if ( i == values.length )
			{
				values = Arrays.copyOf( values, (int) Math.min( count, 2L * values.length ) );
			}

			values[i] = this.dataIn.readFloat();
		}

		return values;
	}


	public MessageType readMessageType()
			throws IOException
	{
		// Reads a 16-bit code. An unknown code throws TransportException.
		final short value = this.dataIn.readShort();

		MessageType result = null;
		for ( final MessageType type : MessageType.values() )
		{
			if ( type.value == value )
			{
				result = type;
				break;
			}
		}

		if ( result == null )
		{
			throw new TransportException( "Unknown message type " + value );
		}

		return result;
	}


	/**
	 * Calculates the CRC value so far then reads the CRC from the stream.
	 *
	 * @return the expected CRC value read from the stream
	 */
	public int readCRC()
			throws IOException
	{
		this.crcIn.crc.getValue();
		return this.dataIn.readInt();
	}


	/**
	 * Loops over opcodes until 0xAF. The processor must be a ProcessFeatures, or the casts below
	 * throw ClassCastException.
	 */
	public void readFeatureStream( final FeatureStreamProcessor featureStreamProcessor )
			throws IOException
	{
		boolean streamEnded = false;

		while ( !streamEnded )
		{
			final byte opcode = this.dataIn.readByte();

			switch ( opcode )
			{
				case (byte) 0xA0:

					// Bit 0 of the flags byte means hidden. Bit 1 means excluded from listing.
					final byte flags = this.dataIn.readByte();

					final boolean hidden = ( flags & 0x01 ) != 0;
					final boolean excludedFromListing = ( flags & 0x02 ) != 0;

					// Remembered so that each following 0xA1 feature is tagged with the most
					// recent feature type. A feature that arrives before any 0xA0 gets 0.
					this._featureTypeId = this.dataIn.readInt();

					final String _name = readUTF8String();
					final String _color = readUTF8String();

					( (ProcessFeatures) featureStreamProcessor )
							.processFeatureType( this._featureTypeId, _name, _color, hidden, excludedFromListing );

					break;

				case (byte) 0xA1:

					final int id = this.dataIn.readInt();

					final int featureTypeId = this._featureTypeId;

					final byte[] geometry = readByteArrayWithLength();

					String typeName = readUTF8String();

					String typeColor = readUTF8String();

					// These are the defaults used when a field opcode is absent. Fields may come
					// in any order, a repeated field overwrites the earlier value, and 0xBF ends
					// the list.
					float dashArrayCoefficient = 1f;
					float dashArrayOffset = 0f;
					Integer color = null;
					Integer fillColor = null;
					Float lineWidth = null;
					float[] dashPattern = null;
					String symbolName = null;

					// Read fields
					boolean fieldsEnded = false;
					while ( !fieldsEnded )
					{
						final byte fieldOpcode = this.dataIn.readByte();

						switch ( fieldOpcode )
						{
							case (byte) 0xB0:
								dashArrayCoefficient = this.dataIn.readFloat();
								break;

							case (byte) 0xB1:
								dashArrayOffset = this.dataIn.readFloat();
								break;

							case (byte) 0xB2:
								color = this.dataIn.readInt();
								break;

							case (byte) 0xB3:
								fillColor = this.dataIn.readInt();
								break;

							case (byte) 0xB4:
								lineWidth = this.dataIn.readFloat();
								break;

							case (byte) 0xB5:
								symbolName = readUTF8String();
								break;

							case (byte) 0xB6:
								final int length = this.dataIn.readInt();

								// Same length rule as readByteArrayWithLength: -1 means null and
								// any other negative length is rejected.
								if ( length == -1 ) // null
								{
									dashPattern = null;
								}
								else if ( length < 0 )
								{
									throw new TransportException( "Invalid float array length " + length );
								}
								else
								{
									dashPattern = readFloats( length );
								}
								break;

							case (byte) 0xBF:
								fieldsEnded = true;
								break;

							default:
								// An unknown field opcode aborts the read. Its payload length is
								// unknown, so the rest of the stream could not be parsed.
								throw new TransportException( "Unknown feature field " + Integer.toHexString( fieldOpcode ) );
						}
					}

					( (ProcessFeatures) featureStreamProcessor ).processFeature(
							id,
							geometry,
							featureTypeId,
							typeName,
							typeColor,
							dashArrayCoefficient,
							dashArrayOffset,
							color,
							fillColor,
							lineWidth,
							dashPattern,
							symbolName
					);

					break;

				// Consumes a four-byte CRC and keeps reading.
				case (byte) 0xAE:
					readCRC();
					break;

				// Consumes a four-byte CRC and ends the stream.
				case (byte) 0xAF:

					readCRC();

					streamEnded = true;

					break;
			}
		}
	}

}
