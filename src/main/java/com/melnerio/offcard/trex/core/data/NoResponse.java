package com.melnerio.offcard.trex.core.data;

/**
 * The response type of sessions that receive no responses. It is never instantiated.
 */
public final class NoResponse extends Response<NoResponse, Timing>
{
	private NoResponse()
	{
		super(new Timing());
		throw new UnsupportedOperationException();
	}

	@Override
	public NoResponse checkOK()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] toByteArray()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int getLength()
	{
		throw new UnsupportedOperationException();
	}
}
