/*
 * Wraps an Apache HttpCore response as a framework Response so a test can chain checks on it: each
 * check method reads the status line, headers or entity from the wrapped HttpResponseWrapper,
 * asserts a condition and returns this. The HttpResponse interface is met by forwarding every call
 * to that same wrapper, so changes made through the setters are what later checks see. Every
 * checkOK form also pins the protocol version to a class-wide default held in a static field. All
 * checks use Java assert statements, so they fail, with an AssertionError, only when the JVM runs
 * with assertions enabled.
 */
package com.melnerio.offcard.trex.net.http;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.net.http.wrapper.HttpResponseWrapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HTTPResponse extends Response<HTTPResponse, Timing> implements HttpResponse {

    /**
     * Single holder of the response state; every read and write in this class goes through it.
     */
    private HttpResponseWrapper response;

    public static final ProtocolVersion HTTP_1_0 = new ProtocolVersion("HTTP", 1, 0);
    public static final ProtocolVersion HTTP_1_1 = new ProtocolVersion("HTTP", 1, 1);
    /**
     * Expected version for every checkOK variant; being static and package-private, a change
     * through setDefaultProtocolVersion affects every later checkOK call on any instance.
     */
    static ProtocolVersion defProtocolVersion = HTTP_1_1;

    /**
     * Builds a fresh HttpResponseWrapper around the given response and hands the timing to
     * Response.
     */
    HTTPResponse(Timing timing, HttpResponse pResponse) {
        super(timing);
        response = new HttpResponseWrapper(pResponse);
    }

    /**
     * Passes the other instance's wrapper rather than the instance itself, so the new object wraps
     * that wrapper in another HttpResponseWrapper under the new timing.
     */
    public HTTPResponse(Timing timing, HTTPResponse pResponse) {
        this(timing, pResponse.response);
    }

    static void setDefaultProtocolVersion(ProtocolVersion pVersion) {
        defProtocolVersion = pVersion;
    }

    /**
     * Same as checkOK(200): the status must be 200 and the protocol version must equal
     * defProtocolVersion, which is HTTP/1.1 unless changed.
     */
    @Override
    public HTTPResponse checkOK() {
        // default test:
        return checkStatusCode(200).checkProtocolVersion(defProtocolVersion);
    }

    /**
     * With a single argument Java picks this fixed-arity overload over the varargs one, so the
     * exact-match message naming both reason phrases is used.
     */
    public HTTPResponse checkOK(int pExpectedStatusCode) {
        return checkStatusCode(pExpectedStatusCode).checkProtocolVersion(defProtocolVersion);
    }

    /**
     * Passes when the status matches any listed code, e.g. checkOK(200, 204) accepts a 204
     * response.
     */
    public HTTPResponse checkOK(int... pExpectedStatusCodes) {
        return checkStatusCode(pExpectedStatusCodes).checkProtocolVersion(defProtocolVersion);
    }

    public HTTPResponse checkStatusCode(int pExpStatusCode) {
        final int statusCode = response.getStatusLine().getStatusCode();
        // The message names both codes with their English reason phrases, e.g. 404 => Not Found !=
        // 200 => OK.
        assert statusCode == pExpStatusCode : "Wrong Status Code: " + statusCode + " => " + EnglishReasonPhraseCatalog.INSTANCE
                .getReason(statusCode, null) + " != " + pExpStatusCode + " => " + EnglishReasonPhraseCatalog.INSTANCE.getReason(pExpStatusCode, null);
        return this;
    }

    public HTTPResponse checkStatusCode(int... pExpectedStatusCodes) {
        final int statusCode = response.getStatusLine().getStatusCode();
        for (int expStatusCode : pExpectedStatusCodes) {
            if (statusCode == expStatusCode) {
                return this;
            }
        }
        // Reached only when no listed code matched, which includes a call with no codes at all.
        assert false : "Wrong Status Code: " + statusCode + " => " + EnglishReasonPhraseCatalog.INSTANCE.getReason(statusCode, null);

        return this;
    }

    public HTTPResponse checkStatusCodeNotEqual(int pExpStatusCode) {
        final int statusCode = response.getStatusLine().getStatusCode();
        assert statusCode != pExpStatusCode : "Wrong Status Code: " + statusCode + " => " + EnglishReasonPhraseCatalog.INSTANCE.getReason(statusCode, null) + " not allowed!";

        return this;
    }

    /**
     * Asserts against each listed code in turn, so the first forbidden code met stops the check.
     */
    public HTTPResponse checkStatusCodeNotEqual(int... pExpectedStatusCodes) {
        final int statusCode = response.getStatusLine().getStatusCode();
        for (int expStatusCode : pExpectedStatusCodes) {
            assert statusCode != expStatusCode : "Wrong Status Code: " + statusCode + " => " + EnglishReasonPhraseCatalog.INSTANCE.getReason(statusCode, null) + "not allowed!";
        }
        return this;
    }


    public HTTPResponse checkForClientError() {
        int statusCode = response.getStatusLine().getStatusCode();
        // Integer division keeps the hundreds digit: 404 / 100 is 4 and passes, 500 / 100 is 5 and
        // fails.
        assert (statusCode / 100) == 4 : "Wrong Status Code: " + statusCode + " is not a Client Error 4xx";
        return this;
    }

    public HTTPResponse checkForServerError() {
        int statusCode = response.getStatusLine().getStatusCode();
        // Same class test for 5xx, e.g. 503 / 100 is 5.
        assert (statusCode / 100) == 5 : "Wrong Status Code: " + statusCode + " is not a Server Error 5xx";
        return this;
    }

    public HTTPResponse checkProtocolVersion(ProtocolVersion pExpVer) {
        // compareToVersion returns 0 only for equal versions; a different protocol name makes it
        // throw IllegalArgumentException instead of failing the assert.
        int comp = response.getStatusLine().getProtocolVersion().compareToVersion(pExpVer);
        assert comp == 0 : "Wrong Protocol Version: " + getProtocolVersion().toString() + " != " + pExpVer.toString();
        return this;
    }

    public HTTPResponse checkEntityPresent() {
        assert response.getEntity() != null : "No Entity present";
        return this;
    }

    public HTTPResponse checkEntityNotPresent() {
        assert response.getEntity() == null : "Entity present";
        return this;
    }

    public HTTPResponse checkEntityEqual(HttpEntity toCompare) {
        byte[] bOrigin = null;
        byte[] bToCompare = null;
        try {
            // Both entities are read fully into byte arrays through EntityUtils, which consumes
            // their content streams; a non-repeatable entity cannot be read again afterwards.
            bOrigin = EntityUtils.toByteArray(getEntity());
            bToCompare = EntityUtils.toByteArray(toCompare);
        } catch (IOException e) {
            // With assertions enabled a read failure ends the check here.
            assert false : "Cannot convert Entity to ByteArray";
        }
        // Arrays.equals compares length and every byte, so the check is byte-exact whatever the
        // content type.
        assert Arrays.equals(bOrigin, bToCompare) : "Entities are not equal";
        return this;
    }

    public void checkEntityContains(HttpEntity toCompare) {
        String sOrigin = null;
        String sToCompare = null;
        try {
            // Both bodies are decoded to text by EntityUtils.toString, and the check is a plain
            // substring test of the other body inside this one.
            sOrigin = EntityUtils.toString(getEntity());
            sToCompare = EntityUtils.toString(toCompare);
        } catch (IOException e) {
            assert false : "Cannot convert Entity to ByteArray";
        }
        assert sOrigin.contains(sToCompare) : "Entity does not contain required Entity";

    }

    /**
     * The enum's toString yields the wire name, e.g. CONTENT_TYPE gives Content-Type; the value
     * comparison is case-sensitive.
     */
    public HTTPResponse checkHeader(HeaderFieldName pName, String pValue) {
        return checkHeader(pName.toString(), pValue, false);
    }

    public HTTPResponse checkHeader(HeaderFieldName pName, String pValue, boolean ignoreCase) {
        return checkHeader(pName.toString(), pValue, ignoreCase);
    }

    public HTTPResponse checkHeader(String pName, String pValue) {
        return checkHeader(pName, pValue, false);
    }

    public HTTPResponse checkHeader(String pName, String pValue, boolean ignoreCase) {
        // Testing presence first gives a separate message for a missing field before any value is
        // compared.
        assert response.containsHeader(pName) : "Header field " + pName + " not present";
        Header[] headers = response.getHeaders(pName);
        // A field may occur several times; the check passes as soon as any one occurrence has the
        // expected value.
        for (Header header : headers) {
            if (ignoreCase) {
                if (header.getValue().equalsIgnoreCase(pValue)) {
                    return this;
                }
            } else {
                if (header.getValue().equals(pValue)) {
                    return this;
                }
            }
        }
        // Reached only when the field exists but no occurrence matched.
        assert false : "Header " + pName + " : " + pValue + " not present";
        return this;
    }

    public HTTPResponse checkForHeader(String pName) {
        assert response.containsHeader(pName) : "Header field " + pName + " not present";
        return this;
    }

    @Override
    public HTTPResponse checkExact(byte... data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public HTTPResponse checkExact(ByteSequence data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public HTTPResponse checkExact(HTTPResponse toCompare) {

        // 1. compare Status Line
        assert response.getStatusLine().getStatusCode() == toCompare.getStatusLine().getStatusCode() : "Status Code not equal";
        // Reason phrase and protocol version are checked after the status code, so a code mismatch
        // is the one reported first.
        assert response.getStatusLine().getReasonPhrase().hashCode() == toCompare.getStatusLine().getReasonPhrase().hashCode() : "Reason Phrase not equal";
        assert response.getStatusLine().getProtocolVersion().compareToVersion(toCompare.getProtocolVersion()) == 0 : "Protocol version not equal";

        // 2. compare header
        assert response.getAllHeaders().length == toCompare.getAllHeaders().length : "Number of headers not equal";
        // Headers are matched by position, so the same headers in another order fail; these
        // per-header asserts carry no message.
        for (int i = 0; i < response.getAllHeaders().length; i++) {
            Header header1 = response.getAllHeaders()[i];
            Header header2 = toCompare.getAllHeaders()[i];
            assert header1.getName().hashCode() == header2.getName().hashCode();
            assert header1.getValue().hashCode() == header2.getValue().hashCode();
        }
        // 3. compare Entity if present
        HttpEntity entity1 = response.getEntity();
        HttpEntity entity2 = toCompare.getEntity();
        // Skipped when neither response has an entity; if only one has, the first assert fails,
        // otherwise the bodies are compared byte for byte.
        if ((entity1 != null) || (entity2 != null)) {
            assert (entity1 != null) && (entity2 != null) : "one entity is set, the other one is empty";
            checkEntityEqual(toCompare.getEntity());
        }

        return this;
    }

    @Override
    public HTTPResponse checkExact(String data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getLength() {
        // There is no byte-level form of this response, so length and byte conversion throw like
        // the raw checkExact overloads.
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] toByteArray() {
        throw new UnsupportedOperationException();
    }

    //
    // Delegate HttpResponse into HttpReponse
    //


    @Override
    public HttpEntity getEntity() {
        // From here on each HttpResponse method forwards to the wrapper, so status, headers and
        // entity set through these methods are exactly what the checks read.
        return response.getEntity();
    }

    @Override
    public Locale getLocale() {
        return response.getLocale();
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        return response.getProtocolVersion();
    }

    protected String getReasonPhrase() {
        // Looks up the standard phrase for the current status code instead of reading the one in
        // the status line; the catalog gives English text whatever the locale and null for an
        // unlisted code.
        return EnglishReasonPhraseCatalog.INSTANCE.getReason(getStatusLine().getStatusCode(), getLocale());
    }

    protected String getReasonPhrase(int code) {
        return EnglishReasonPhraseCatalog.INSTANCE.getReason(code, getLocale());
    }

    @Override
    public StatusLine getStatusLine() {
        return this.response.getStatusLine();
    }

    @Override
    public void setEntity(HttpEntity entity) {
        response.setEntity(entity);
    }

    @Override
    public void setLocale(Locale loc) {
        response.setLocale(loc);
    }

    @Override
    public void setReasonPhrase(String reason) {
        response.setReasonPhrase(reason);
    }

    @Override
    public void setStatusCode(int code) {
        response.setStatusCode(code);
    }

    @Override
    public void setStatusLine(ProtocolVersion ver, int code, String reason) {
        response.setStatusLine(ver, code, reason);
    }

    @Override
    public void setStatusLine(ProtocolVersion ver, int code) {
        response.setStatusLine(ver, code);
    }

    @Override
    public void setStatusLine(StatusLine statusline) {
        response.setStatusLine(statusline);
    }

    @Override
    public void addHeader(Header header) {
        response.addHeader(header);
    }

    @Override
    public void addHeader(String name, String value) {
        response.addHeader(name, value);
    }

    @Override
    public boolean containsHeader(String name) {
        return response.containsHeader(name);
    }

    @Override
    public Header[] getAllHeaders() {
        return response.getAllHeaders();
    }

    @Override
    public Header getFirstHeader(String name) {
        return response.getFirstHeader(name);
    }

    @Override
    public Header[] getHeaders(String name) {
        return response.getHeaders(name);
    }

    @Override
    public Header getLastHeader(String name) {
        return response.getLastHeader(name);
    }

    @Override
    public HttpParams getParams() {
        return response.getParams();
    }

    @Override
    public HeaderIterator headerIterator() {
        return this.response.headerIterator();
    }

    @Override
    public HeaderIterator headerIterator(String name) {
        return this.response.headerIterator(name);
    }

    @Override
    public void removeHeader(Header header) {
        response.removeHeader(header);
    }

    @Override
    public void removeHeaders(String name) {
        response.removeHeaders(name);
    }

    @Override
    public void setHeader(Header header) {
        response.setHeader(header);
    }

    @Override
    public void setHeader(String name, String value) {
        response.setHeader(name, value);
    }

    @Override
    public void setHeaders(Header[] headers) {
        response.setHeaders(headers);
    }

    @Override
    public void setParams(HttpParams params) {
        response.setParams(params);
    }

    @Override
    public String toString() {
        // Renders only the status line; headers and entity are left out.
        return response.getStatusLine().toString();
    }

    @Override
    public String toLogString() {
        return super.toLogString();
    }
}
