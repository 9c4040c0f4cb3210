package com.ralrevo.esda.transport;

/**
 * Specifies message types.
 */
public enum MessageType
{
	/**
	 * Map tile message type.
	 */
	MAP_TILE( 0x01 ),

	/**
	 * Data update message type.
	 */
	DATA_UPDATE( 0x2 );


	/**
	 * Matched against the 16-bit code read by TransportReader.readMessageType. The first enum
	 * constant whose value matches wins.
	 */
	public final int value;


	private MessageType( final int value )
	{
		this.value = value;
	}
}
