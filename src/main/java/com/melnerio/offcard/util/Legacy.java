package com.melnerio.offcard.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteOrder;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.TerminalTimeoutException;

/**
 * Static helpers for what the platform offers in different forms: string splitting, XML documents
 * (create, load, validate, save), class resources, base64, RSA key specifications and sockets.
 */
public final class Legacy
{
	private Legacy()
	{
	}

	/**
	 * Splits a string at each of the separator characters. Empty parts are dropped, so an empty
	 * string gives an empty array.
	 */
	public static String[] split(String value, String separators)
	{
		StringTokenizer tokenizer = new StringTokenizer(value, separators);
		List parts = new ArrayList();
		while (tokenizer.hasMoreTokens())
		{
			parts.add(tokenizer.nextToken());
		}
		return (String[])parts.toArray(new String[parts.size()]);
	}

	/**
	 * @return true if the whole value matches the regular expression.
	 */
	public static boolean match(String value, String regex)
	{
		return Pattern.matches(regex, value);
	}

	public static String getClassGetSimpleName(Class clazz)
	{
		return clazz.getSimpleName();
	}

	public static String getClassGetSimpleName(Object object)
	{
		return object.getClass().getSimpleName();
	}

	public static String getOsName()
	{
		return System.getProperty("os.name", "");
	}

	public static boolean isBigEndian()
	{
		return ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
	}

	/**
	 * @return the directory for temporary files of the user.
	 */
	public static String getUserTempPath()
	{
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * Decodes base64 text; line breaks and other whitespace are ignored.
	 */
	public static Bytes fromBase64(String base64)
	{
		return new Bytes(Base64.getMimeDecoder().decode(base64));
	}

	public static String toBase64(Bytes bytes)
	{
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/**
	 * Wraps a parse error into an XmlLoadException telling the source and the position.
	 */
	public static XmlLoadException wrapException(SAXParseException e, String source)
	{
		return new XmlLoadException(source + " (line " + e.getLineNumber() + ", column "
			+ e.getColumnNumber() + "): " + e.getMessage(), e);
	}

	private static DocumentBuilder createBuilder(XmlSchema schema) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		if (schema != null)
		{
			factory.setSchema(schema.getSchemaImplementation());
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Validation errors are reported as errors; they must fail the load.
		builder.setErrorHandler(new ErrorHandler()
		{
			public void warning(SAXParseException exception)
			{
			}

			public void error(SAXParseException exception) throws SAXException
			{
				throw exception;
			}

			public void fatalError(SAXParseException exception) throws SAXException
			{
				throw exception;
			}
		});
		return builder;
	}

	/**
	 * @return a new empty namespace-aware document.
	 */
	public static Document createDocument() throws XmlLoadException
	{
		try
		{
			return createBuilder(null).newDocument();
		}
		catch (Exception e)
		{
			throw new XmlLoadException("failed to create XML document", e);
		}
	}

	/**
	 * Parses an XML string, validating it against the schema when one is given.
	 */
	public static Document createDocument(String xml, XmlSchema schema) throws XmlLoadException
	{
		try
		{
			return createBuilder(schema).parse(new InputSource(new StringReader(xml)));
		}
		catch (SAXParseException e)
		{
			throw wrapException(e, "XML content");
		}
		catch (Exception e)
		{
			throw new XmlLoadException("failed to parse XML content", e);
		}
	}

	/**
	 * Parses an XML file, validating it against the schema when one is given.
	 */
	public static Document loadDocument(String file, XmlSchema schema) throws XmlLoadException
	{
		try
		{
			return createBuilder(schema).parse(new File(file));
		}
		catch (SAXParseException e)
		{
			throw wrapException(e, file);
		}
		catch (Exception e)
		{
			throw new XmlLoadException("failed to load " + file, e);
		}
	}

	private static void transform(Document document, StreamResult result) throws Exception
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		transformer.transform(new DOMSource(document), result);
	}

	/**
	 * @return the document as XML text.
	 */
	public static String saveDocument(Document document) throws XmlSaveException
	{
		try
		{
			StringWriter writer = new StringWriter();
			transform(document, new StreamResult(writer));
			return writer.toString();
		}
		catch (Exception e)
		{
			throw new XmlSaveException("failed to serialize XML document", e);
		}
	}

	/**
	 * Writes the document into the file (UTF-8).
	 */
	public static void saveDocument(Document document, String file) throws XmlSaveException
	{
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(file);
			transform(document, new StreamResult(out));
		}
		catch (Exception e)
		{
			throw new XmlSaveException("failed to save " + file, e);
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (IOException ignore) { }
		}
	}

	/**
	 * Opens a resource found relative to the class.
	 * @throws IOException if there is no such resource.
	 */
	public static InputStream getResourceStream(Class clazz, String resource) throws IOException
	{
		InputStream in = clazz.getResourceAsStream(resource);
		if (in == null)
		{
			throw new IOException("resource not found: " + resource);
		}
		return in;
	}

	/**
	 * @return the content of a resource found relative to the class.
	 */
	public static Bytes getResourceContent(Class clazz, String resource) throws IOException
	{
		InputStream in = getResourceStream(clazz, resource);
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
			}
			return new Bytes(out.toByteArray());
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Parses an XML resource found relative to the class (not validated).
	 */
	public static Document getResourceDocument(Class clazz, String resource) throws XmlLoadException
	{
		InputStream in = null;
		try
		{
			in = getResourceStream(clazz, resource);
			return createBuilder(null).parse(in);
		}
		catch (SAXParseException e)
		{
			throw wrapException(e, resource);
		}
		catch (Exception e)
		{
			throw new XmlLoadException("failed to load resource " + resource, e);
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException ignore) { }
		}
	}

	/**
	 * @return the file that holds a resource of the class: the resource file itself in a class
	 *         folder, or the archive (jar) it is packed in.
	 * @throws IOException if there is no such resource.
	 */
	public static File getArchive(Class clazz, String resource) throws IOException
	{
		URL url = clazz.getResource(resource);
		if (url == null)
		{
			throw new IOException("resource not found: " + resource);
		}
		try
		{
			if ("jar".equals(url.getProtocol()))
			{
				url = ((JarURLConnection)url.openConnection()).getJarFileURL();
			}
			return new File(url.toURI());
		}
		catch (Exception e)
		{
			throw new IOException("resource not in a file: " + url, e);
		}
	}

	public static Object createRsaPublicKeySpec(Bytes modulus, Bytes publicExponent)
	{
		return new RSAPublicKeySpec(modulus.toBigInteger(false), publicExponent.toBigInteger(false));
	}

	public static Object createRsaPrivateKeySpec(Bytes modulus, Bytes privateExponent)
	{
		return new RSAPrivateKeySpec(modulus.toBigInteger(false), privateExponent.toBigInteger(false));
	}

	public static Object createRsaCrtPrivateKeySpec(Bytes modulus, Bytes publicExponent,
		Bytes privateExponent, Bytes primeP, Bytes primeQ, Bytes primeExponentP,
		Bytes primeExponentQ, Bytes crtCoefficient)
	{
		return new RSAPrivateCrtKeySpec(modulus.toBigInteger(false),
			publicExponent.toBigInteger(false), privateExponent.toBigInteger(false),
			primeP.toBigInteger(false), primeQ.toBigInteger(false),
			primeExponentP.toBigInteger(false), primeExponentQ.toBigInteger(false),
			crtCoefficient.toBigInteger(false));
	}

	/**
	 * Connects a socket to host:port.
	 * @param timeout connect timeout in ms; 0 or less waits without limit.
	 * @throws TerminalTimeoutException if the connection is not made in time.
	 */
	public static Socket createSocket(String host, int port, int timeout)
	throws IOException, TerminalException
	{
		Socket socket = new Socket();
		try
		{
			socket.connect(new InetSocketAddress(host, port), Math.max(timeout, 0));
			return socket;
		}
		catch (SocketTimeoutException e)
		{
			socket.close();
			throw new TerminalTimeoutException(e);
		}
		catch (IOException e)
		{
			socket.close();
			throw e;
		}
	}
}
