package com.melnerio.offcard.trex.net.http;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.net.http.impl.TestHttpClientConnection;
import com.melnerio.offcard.trex.net.http.wrapper.HttpRequestLineWrapper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;

/**
 *
 * HTTPClientSession configuration:
 *
 *
 * [Session/HTTPClientSession] Host = localhost Port = 80 ReUseConnection =
 * false ConnectTimeout = 600000 SoTimeout = 600000
 * ServerHTTPVersion=HTTP/1.1 ClientHTTPVersion=HTTP/1.1
 *
 */
public class HTTPClientSession extends Session<HTTPRequest, HTTPResponse, Object> implements Configurable {

  /**
   * Resolves to "Session/HTTPClientSession", the section header shown in the class comment.
   * Renaming either class changes which section configure() reads.
   */
  protected static final String SECTION_NAME = Session.class.getSimpleName() + '/' + HTTPClientSession.class.getSimpleName();

  // configuration parameters
  protected static final String HOST = "Host";

  protected static final String PORT = "Port";

  protected static final String CONNECT_TIMEOUT = "ConnectTimeout";

  protected static final String SO_TIMEOUT = "SoTimeout";

  protected static final String REUSE_CONNECTION = "ReUseConnection";

  /** String: "HTTP/1.1", "HTTP/1.0", etc.... */
  protected static final String HTTP_PROTOCOL_SERVER = "ServerHTTPVersion";

  /** String: "HTTP/1.1", "HTTP/1.0", etc.... */
  protected static final String HTTP_PROTOCOL_CLIENT = "ClientHTTPVersion";

  // defaults
  private static final String DEFAULT_HOST = "localhost";

  private static final int DEFAULT_PORT = 80;

  /**
   * 10 * 60 * 1000 = 600000 ms, ten minutes, matching the values in the class comment. It is the
   * default for both the connect timeout and the socket timeout.
   */
  private static final int DEFAULT_TIMEOUT = 10 * 60 * 1000;

  private static final String DEFAULT_HTTP_PROTOCOL = "HTTP/1.1";

  /**
   * Shared by all sessions and keyed by the resolved address string, so sessions aimed at the same
   * host and port get the same physical interface ID. Access is guarded by synchronizing on the
   * map itself.
   */
  private static final HashMap<String,Integer> interfaceIDs = new HashMap<String,Integer>();

  protected InetSocketAddress hostAddress;

  protected int connectTimeout;

  // Apache uses SO_TIMEOUT, but TRex uses timeoutPacket

  @SuppressFBWarnings(value = "NM_FIELD_NAMING_CONVENTION", justification = "cannot change name for backwards compatibility")
  protected int UrlMaxLen = 1024;

  /** protocol version that is used by the client */
  protected ProtocolVersion clientProtocolVersion;

  /** protocol version that is expected to be sent by the server */
  protected ProtocolVersion serverProtocolVersion;

  protected boolean bReUseConnection = false;

  /** The connection between client and server over which the data is send */
  private TestHttpClientConnection conn = null;

  /** strategy that decides whether the connection is kept open after a response. */
  private ConnectionReuseStrategy connStrategy = null;

  /** indicates the request passes through several stages of the request/response cycle */
  private HttpContext context = null;

  /** General settings */
  private HttpParams params = null;

  /** handler for very basic request pre-processing. */
  private BasicHttpProcessor httpproc = null;

  /** The request execution class is a protocol engine for executing the outgoing request messages and their respective incoming responses. */
  private HttpRequestExecutor httpexecutor = null;

  /**
   *  creates a session; host and port are set by configure().
   */
  public HTTPClientSession() {
    params = new BasicHttpParams();
    // init fields, make sure params and fields are present as the connection does not
    // protect against callers with null values in the fields.
    httpproc = new BasicHttpProcessor();
    httpexecutor = new HttpRequestExecutor();
    // No parent context, so attributes come only from this session.
    context = new BasicHttpContext(null);

    conn = new TestHttpClientConnection();
    connStrategy = new DefaultConnectionReuseStrategy();

    // Registered once here. connectRaw() rebinds this same connection object, so the context entry
    // stays valid across reconnects.
    context.setAttribute(ExecutionContext.HTTP_CONNECTION, conn);
  }

  /**
   *  	get address of remote HTTP server.
   */
  public @NotLogged
  String getHostName() {
    // hostAddress is null until configure() runs, so these getters fail before configuration.
    return hostAddress.getHostName();
  }

  /**
   *  	get IP address of remote HTTP server.
   */
  public @NotLogged
  String getHostIP() {
    // configure() resolves with InetAddress.getByName, which either resolves or throws, so
    // getAddress() is never null here.
    return hostAddress.getAddress().getHostAddress();
  }

  /**
   *  	get port of remote HTTP server.
   */
  public @NotLogged
  int getPort() {
    return hostAddress.getPort();
  }

  /**
   *  	get maximum URL length.
   */
  public @NotLogged
  int getUrlMaxLen() {
    return UrlMaxLen;
  }

  /**
   *  indicate whether the connection should not be broken after receiving the response.
   */
  public @NotLogged
  boolean isReUseConnection() {
    return bReUseConnection;
  }

  /**
   *  get the strategy to determine whether connection should be broken.
   */
  public @NotLogged
  ConnectionReuseStrategy getConnStrategy() {
    return connStrategy;
  }

  /**
   *  set the strategy to determine whether connection should be broken.
   *  @param connStrategy	The instance of the class which determines if an established HTTP connection may be reused.
   */
  public void setConnStrategy(@LogFormat(format = Form.SIMPLE_CLASS_NAME) ConnectionReuseStrategy connStrategy) {
    // configure() replaces this with NoConnectionReuseStrategy when ReUseConnection is false. A
    // strategy set earlier is kept only when reuse is enabled.
    this.connStrategy = connStrategy;  // a DefaultConnectionReuseStrategy by default
  }

  /**
   *  connect to specified server.
   *  	@see com.melnerio.offcard.trex.core.data.Session#connectRaw()
   */
  @Override
  protected Object connectRaw() throws IOException {
    // An open connection is always closed first, so each call starts from a fresh socket to the
    // configured address.
    if (isConnected()) {  // make sure underlying socket object is closed before creating the Socket
      disconnect();
    }

    try {
      if (!conn.isOpen()) {
        Socket socket = new Socket();
        socket.connect(hostAddress, connectTimeout);
        // The timeouts are put into params before bind, which hands them to the connection. With
        // timeouts disabled both are 0.
        params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeout);
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, timeoutPacket);
        conn.bind(socket, params);
      }
    } catch (IOException iox) {
      // The connection is closed before rethrowing, so isConnected() reports false after a failed
      // attempt.
      disconnectRaw(); // peer device did not respond, or not accept command, treat as disconnected
      throw iox; // but also pass through to caller
    }
    return null;
  }

  /**
   *  disconnect from server to which connection may be established.
   */
  @Override
  protected void disconnectRaw() throws IOException {
    // Does nothing when the connection is not open. Close errors are dropped, so disconnecting
    // never fails on them.
    if (conn != null && conn.isOpen()) {
      try {
        conn.close();
      } catch (IOException iox) {
      } // ignore
    }
  }

  /** 
   *  @return indication whether a logical connection with peer system exists
   */
  @Override
  public @NotLogged
  boolean isConnected() throws IOException {
    if (conn != null) {
      return conn.isOpen();
    }
    return false;
  }

  /**
   * Reset is not supported.
   */
  @Override
  protected Object resetRaw() throws IOException {
    // Callers have to disconnect and connect again instead.
    throw new UnsupportedOperationException();
  }

  /**
   * Simple execution using transmit()
   */
  @Override
  protected HTTPResponse transmitRaw(HTTPRequest command) throws IOException {
    HTTPResponse ret = null;
    Timing timing = new Timing(TimeUnit.MICROSECONDS);
    timing.start();
    try {
      // Order matters: interceptors run before the request is written, the protocol version is set
      // before the response is parsed, and postProcess sees the response before it is wrapped.
      httpexecutor.preProcess(command, httpproc, context);
      // get protocol version from associated status line and set it on connection
      // so that any response from the server matching that version is parsed properly:
      if (command.getRequestLine() instanceof HttpRequestLineWrapper){
        String pProtocolVersion = ((HttpRequestLineWrapper)command.getRequestLine()).getProtocolVersionString();
        // The connection parses the response status line using this version string.
        conn.setProtocolVersionString(pProtocolVersion);
      }
      HttpResponse response = httpexecutor.execute(command, conn, context);
      // it seems required to set the params on response:
      response.setParams(params);
      httpexecutor.postProcess(response, httpproc, context);
      // The timing is in microseconds and covers pre-processing, the exchange and post-processing.
      timing.stop();
      ret = new HTTPResponse(timing, response);
      // Checked after the response is wrapped, so the caller still receives it when the connection
      // is closed. With NoConnectionReuseStrategy this always disconnects.
      if (!connStrategy.keepAlive(response, context)) {
        this.disconnect();
      }
    } catch (HttpException e) {
      // A protocol error, such as a malformed response, reaches the caller as an IOException, like
      // any other failure of the exchange.
      throw new IOException(e);
    }
    return ret;
  }

  /**
   *  read configuration for HTTP client section.
   *  	@param	mySection		Configuration section that must be used to configure this command.
   *  	@param	allConfig		The full tree of configuration info.
   */
  @Override
  public @NotLogged
  void configure(ConfigSection mySection, Configuration allConfig) throws UnknownHostException {
    boolean timeoutEnabled = getTestContext().isTimeoutEnabled();
    mySection = allConfig.getSection(SECTION_NAME);
    // reuse host address from previous configuration
    if (hostAddress == null) {
      hostAddress = new InetSocketAddress(InetAddress.getByName(mySection.getValue(HOST, DEFAULT_HOST)), mySection.getValue(PORT, DEFAULT_PORT));
      context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, hostAddress.toString()); // expose it to the HttpRequestExecutor
      // the physical interface ID is assigned here, since the hostAddress is only resolved here:
      String key = hostAddress.toString();
      int id;
      synchronized (interfaceIDs) {
        // 0 marks an address without an ID, so a new unique ID is created and stored once per
        // address.
        if ((id = interfaceIDs.containsKey(key) ? interfaceIDs.get(key) : 0) == 0) {
          interfaceIDs.put(key, id = createUniquePhysicalInterfaceID());
        }
      }
      // Assigned outside the lock, since id is a local copy.
      physicalInterfaceID = id;
    }
    // With timeouts disabled both values are 0, which a socket treats as waiting without limit.
    connectTimeout = (timeoutEnabled ? mySection.getValue(CONNECT_TIMEOUT, DEFAULT_TIMEOUT) : 0);
    timeoutPacket = (timeoutEnabled ? mySection.getValue(SO_TIMEOUT, DEFAULT_TIMEOUT) : 0);
    // Read on every configure(), unlike the address.
    bReUseConnection = mySection.getValue(REUSE_CONNECTION, false);
    if (!bReUseConnection) {
      this.setConnStrategy(new NoConnectionReuseStrategy());  // break connection after response is received
    }

    // get configuration parameters
    String s = mySection.getValue(HTTP_PROTOCOL_SERVER, DEFAULT_HTTP_PROTOCOL);
    serverProtocolVersion = HTTPUtil.parseProtocolString(s);

    // The client version becomes the default for HTTPRequest constructors without a version. The
    // setter is static, so the last configured session sets it for all later requests.
    s = mySection.getValue(HTTP_PROTOCOL_CLIENT, DEFAULT_HTTP_PROTOCOL);
    clientProtocolVersion = HTTPUtil.parseProtocolString(s);

    // the default protocol version of the response is the protocol used by the client:
    HTTPResponse.setDefaultProtocolVersion(this.clientProtocolVersion);

    // the default protocol version of the request is the protocol of the client:
    HTTPRequest.setDefaultProtocolVersion(this.clientProtocolVersion);
  }
}
