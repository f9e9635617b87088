package com.melnerio.offcard.httpota.server;

import com.melnerio.offcard.util.IXmlNsSerializable;

import java.io.Serializable;

/**
 * Parameters of the HTTP responses of an HTTP OTA session (part of IHttpParameters).
 */
public interface IHttpResponseParameters extends IXmlNsSerializable, Cloneable, Serializable
{
}
