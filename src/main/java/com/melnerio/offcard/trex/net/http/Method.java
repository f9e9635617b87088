package com.melnerio.offcard.trex.net.http;

/**
 * The HTTP request methods; toString() gives the method token of the request line.
 */
public enum Method {
	GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE, CONNECT
}
