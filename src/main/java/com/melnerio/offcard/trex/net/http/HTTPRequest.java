package com.melnerio.offcard.trex.net.http;

import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.net.http.wrapper.HttpRequestLineWrapper;
import com.melnerio.offcard.trex.net.http.wrapper.HttpRequestWrapper;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.params.HttpParams;

/**
 * HTTP Request sent by the client.
 *
 * It wraps an HttpRequestWrapper and delegates the methods of
 * HttpEntityEnclosingRequest to it.
 *
 */
public class HTTPRequest extends DataUnit implements HttpEntityEnclosingRequest {

    // the actual request:
    private HttpRequestWrapper request;

    /**
     * HTTP_1_1 is the initial default for new requests.
     */
    public static final ProtocolVersion HTTP_1_0 = new ProtocolVersion("HTTP", 1, 0);
    public static final ProtocolVersion HTTP_1_1 = new ProtocolVersion("HTTP", 1, 1);

    /**
     * Static and shared by every request. HTTPClientSession.configure() overwrites it with the
     * client version, and requests created earlier keep the version they were built with.
     */
    static ProtocolVersion defProtocolVersion = HTTP_1_1; // is the default

    /**
     * creates a HTTP GET request for "index.html" using the default protocol version.
     */
    public HTTPRequest() {
        // The URI "index.html" is passed as is, without a leading slash.
        this("GET", "index.html", defProtocolVersion);
    }

    /**
     * creates a GET request using the default protocol version.
     *  @param uri			points to the resource to be addressed
     */
    public HTTPRequest(String uri) {
        this("GET", uri, defProtocolVersion);
    }

    /**
     * creates a prepared HTTP request using the default protocol version.
     *  @param method			The request method to be executed e.g. GET, POST or DELETE
     *  @param uri			points to the resource to be addressed
     */
    public HTTPRequest(Method method, String uri) {
        this(method.toString(), uri, defProtocolVersion);
    }

    /**
     * creates a prepared HTTP request.
     *  @param method 		The request method that must be used, e.g. GET, PUT, POST, HEAD, etc
     *  @param uri			points to the resource to be addressed
     *  @param ver			the protocol version of the request
     */
    public HTTPRequest(Method method, String uri, ProtocolVersion ver) {
        this(method.toString(), uri, ver);
    }

    /**
     * creates a HTTP request using the default protocol version.
     *  @param method 		The request method that must be used, e.g. GET, PUT, POST, HEAD, etc
     *  @param uri			points to the resource to be addressed
     */

    public HTTPRequest(String method, String uri) {
        this(method, uri, defProtocolVersion);

    }

    /**
     * creates a HTTP request.
     *  @param method 		The request method that must be used, e.g. GET, PUT, POST, HEAD, etc
     *  @param uri			points to the resource to be addressed
     *  @param ver			the protocol version of the request
     */
    public HTTPRequest(String method, String uri, ProtocolVersion ver) {
        // Every constructor ends in a wrapper, and every HttpEntityEnclosingRequest method
        // delegates to it. Headers, params and entity therefore live only in the wrapper.
        request = new HttpRequestWrapper(method, uri, ver);
    }

    /**
     * creates a HTTP request.
     *  @param pMethod 		The request method that must be used, e.g. GET, PUT, POST, HEAD, etc
     *  @param pUri			points to the resource to be addressed
     *  @param pVersion		the protocol version string of the request
     */
    public HTTPRequest(Method pMethod, String pUri, String pVersion) {
        this(pMethod.toString(), pUri, pVersion);
    }

    /**
     * creates a HTTP request.
     *  @param pMethod 		The request method that must be used, e.g. GET, PUT, POST, HEAD, etc
     *  @param pUri			points to the resource to be addressed
     *  @param pVersion		the protocol version string of the request
     */

    public HTTPRequest(String pMethod, String pUri, String pVersion) {
        // The version string goes to the wrapper. The session reads it back from the request line
        // to set the parsing version on the connection.
        request = new HttpRequestWrapper(pMethod, pUri, pVersion);
    }

    /**
     * creates a HTTP request.
     *  @param pMethod 			The request method that must be used, e.g. GET, PUT, POST, HEAD, etc
     *  @param pUri			points to the resource to be addressed
     *  @param pVersion		the protocol version string of the request
     *  @param pNoStringCheck      Indicate whether the method/version has to be used verbatim
     */
    public HTTPRequest(Method pMethod, String pUri, String pVersion, boolean pNoStringCheck) {
        request = new HttpRequestWrapper(pMethod.toString(), pUri, pVersion, pNoStringCheck);
    }

    /**
     * creates a HTTP request.
     *  @param pMethod 			The request method that must be used, e.g. GET, PUT, POST, HEAD, etc
     *  @param pUri			points to the resource to be addressed
     *  @param pVersion		the protocol version string of the request
     *  @param pNoStringCheck               Indicate whether the method/version has to be used verbatim
     */

    public HTTPRequest(String pMethod, String pUri, String pVersion, boolean pNoStringCheck) {
        request = new HttpRequestWrapper(pMethod, pUri, pVersion, pNoStringCheck);
    }

    /**
     * creates a request from an existing request line.
     * @param requestLine	the request line to wrap.
     */
    private HTTPRequest(HttpRequestLineWrapper requestLine) {
        request = new HttpRequestWrapper(requestLine);
    }

    /**
     *  Gets the default protocol version that is used by the constructors
     *  that take no protocol version.
     *
     * @return the default protocol version
     */
    public static ProtocolVersion getDefaultProtocolVersion() {
        return defProtocolVersion;
    }

    /**
     * Package-private, so only classes in this package, such as HTTPClientSession, can change the
     * default.
     */
    static void setDefaultProtocolVersion(ProtocolVersion ver) {
        HTTPRequest.defProtocolVersion = ver;
    }

    // delegate methods:
    // HttpRequest:
    public ProtocolVersion getProtocolVersion() {
        return request.getProtocolVersion();
    }

    public RequestLine getRequestLine() {
        return request.getRequestLine();
    }

    // HttpMessage
    public void addHeader(Header header) {
        request.addHeader(header);
    }

    public void addHeader(String name, String value) {
        request.addHeader(name, value);
    }

    public void addHeader(HeaderFieldName fieldName, String fieldValue) {
        // The field name's toString() is used as the header name.
        this.addHeader(fieldName.toString(), fieldValue);
    }

    public boolean containsHeader(HeaderFieldName fieldName) {
        return request.containsHeader(fieldName.toString());
    }

    public boolean containsHeader(String name) {
        return request.containsHeader(name);
    }

    public Header[] getAllHeaders() {
        return request.getAllHeaders();
    }

    public Header getFirstHeader(String name) {
        return request.getFirstHeader(name);
    }

    public Header[] getHeaders(String pName) {
        return request.getHeaders(pName);
    }

    public Header getLastHeader(String name) {
        return request.getLastHeader(name);
    }

    public HttpParams getParams() {
        return request.getParams();
    }

    public HeaderIterator headerIterator() {
        return request.headerIterator();
    }

    public HeaderIterator headerIterator(String name) {
        return request.headerIterator(name);
    }

    public void removeHeader(Header header) {
        request.removeHeader(header);
    }

    public void removeHeaders(String name) {
        request.removeHeaders(name);
    }

    public void setHeader(Header header) {
        request.setHeader(header);
    }

    public void setHeader(String name, String value) {
        request.setHeader(name, value);
    }

    public void setHeaders(Header[] headers) {
        request.setHeaders(headers);
    }

    public void setParams(HttpParams params) {
        request.setParams(params);
    }

    // HttpEntityEnclosingRequest
    public boolean expectContinue() {
        return request.expectContinue();
    }

    /**
     *  gets the request entity.
     *  @return 	the entity of the wrapped request.
     *
     */
    public HttpEntity getEntity() {
        return request.getEntity();
    }

    /**
     *  set the request entity.
     * @param	entity			the outgoing request entity
     */
    public void setEntity(HttpEntity entity) {
        request.setEntity(entity);
    }

    @Override
    public int getLength() {
        // The request has no raw byte form here because the HttpRequestExecutor writes it, so both
        // DataUnit accessors throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] toByteArray() {
        throw new UnsupportedOperationException();
    }

    /**
     * returns the request line as string.
     */
    @Override
    public String toString() {
        // Only the request line is returned; headers and entity are left out.
        return request.getRequestLine().toString();
    }

    private String getEnc() {
        String encoding = "";
        if (request.containsHeader(HeaderFieldName.CONTENT_ENCODING.toString())) {
            encoding = request.getFirstHeader(HeaderFieldName.CONTENT_ENCODING.toString()).getValue();
        }
        return encoding;
    }

    /**
     * returns the log string of the data unit.
     */
    @Override
    public String toLogString() {
        // No request details are added, so the DataUnit form is used.
        return super.toLogString();
    }
}
