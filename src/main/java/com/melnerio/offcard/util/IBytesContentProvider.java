package com.melnerio.offcard.util;

/**
 * Provides content that fills a container of bytes (e.g. the data of an APDU).
 */
public interface IBytesContentProvider extends IXmlNsSerializable
{
	/**
	 * @return the smallest container length the content fits in.
	 */
	public int getMinContainerLength();

	/**
	 * Fills the container with the content.
	 */
	public void fill(Bytes container);
}
