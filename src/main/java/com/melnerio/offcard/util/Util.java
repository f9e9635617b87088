package com.melnerio.offcard.util;

import com.melnerio.offcard.OffcardConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All kinds of helper methods.
 */
public class Util {
	
    /**
	 * Extends a byte array with one byte. 
     */
    public static byte[] add(byte[] src, byte data) {
        // Always allocates a new array one longer than src, so src must not be null. For example,
        // {1, 2} with 3 gives {1, 2, 3}.
        byte[] newArray = new byte[src.length + 1];
        System.arraycopy(src, 0, newArray, 0, src.length);
        newArray[src.length] = data;
        return newArray;
    }

    /**
	 * Extends a byte array with another byte array. 
     */
    public static byte[] add(byte[] src, byte[] data) {
        // For null or empty data, the same src instance is returned without copying, so callers
        // must not rely on getting a new array.
        if (data == null || data.length == 0) {
        	return src;
        } else {
	        // Lengths add up: 3 bytes plus 2 bytes give a new 5-byte array, with src first and
	        // data after it.
	        byte[] newArray = new byte[src.length + data.length];
	        System.arraycopy(src, 0, newArray, 0, src.length);
	        System.arraycopy(data, 0, newArray, src.length, data.length);
	        return newArray;
        }
    }
    
	/**
	 * Appends all objects from an array into a collection. 
	 * Null entries from the given array are ignored.
	 * @return Returns the given collection.
	 */
    public static Collection append(Collection list, Object[] array) {
        // A null array leaves the collection unchanged. Duplicates are kept or dropped by the
        // collection's own add rules.
        if (array != null) {
            for (int i = 0 ; i < array.length ; i++) {
            	if (array[i] != null) {
	                list.add(array[i]);
            	}
            }
        }
        return list;
    }

	/**
	 * Asserts that the given object is not null.
	 */
	public static void assertParameter(Object o) {
		if (o == null) {
			throw new NullPointerException("parameter is null");
		}
	}
	
	/**
	 * Returns string if it is not null and not empty.
	 * Otherwise, returns an empty string ("").
	 */
	public static String assign(String string) 
	{
		// Only null is replaced. An empty string is returned as is, which is also "".
		if (string == null) {
			return "";
		} else {
			return string;
		}
	}
		
	/**
	 * Returns string if it is not null and not empty and defaultString otherwise.
	 */
	public static String assign(String string, String defaultString) {
		if (string == null || string.length() == 0) {
			return defaultString;
		} else {
			return string;
		}
	}

	/**
	 * Returns string if it is not null and not empty and defaultString otherwise.
	 * Optionally adds spaces before or/and after string.
	 */
	public static String assign(String string, String defaultString, boolean start, boolean end) 
	{
		String content = null;
		if (string == null || string.length() == 0) {
			content = defaultString;
		} else {
			content = string;
		}
		// Padding applies only to non-empty content. For example, "ab" with start and end set
		// gives " ab ", while an empty default stays "".
		if (content.length() == 0 || (!start && !end)) 
		{
			return content;
		}
		else
		{
			StringBuffer sb = new StringBuffer();
			if (start) sb.append(' ');
			sb.append(content);
			if (end) sb.append(' ');
			return sb.toString();
		}
	}

	/**
	 * Returns a 2-digit hexadecimal string for the given byte.
	 */
	public static String byteToHexString(int byteValue) {
		Bytes.assertByte(byteValue);
        StringBuffer sb = new StringBuffer();
        // Integer.toHexString drops leading zeros, so values below 16 are padded. For example, 10
        // gives "0A" and 200 gives "C8".
        if (byteValue < 16) {
            sb.append('0');
        }
        sb.append(Integer.toHexString(byteValue).toUpperCase());
        return sb.toString();
	}
	
    /**
     * @see InputStream#close()
     */
    public static void close(InputStream in) {
        // Exceptions from close are swallowed, so these helpers can run in finally blocks without
        // hiding the exception that is already propagating.
        if (in != null) {
            try {
                in.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * @see OutputStream#close()
     */
    public static void close(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * @see Reader#close()
     */
    public static void close(Reader in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * @see ServerSocket#close()
     */
    public static void close(ServerSocket serverSocket) {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * @see Socket#close()
     */
    public static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignore) {
            }
        }
    }

    public static ArrayList createArrayList(Object[] array) {
		// Unlike append, null entries are kept here, and a null array yields an empty list.
		if (array == null) {
			return new ArrayList();
		} else {
			ArrayList list = new ArrayList(array.length);
			for (int i = 0 ; i < array.length ; i++) {
				list.add(array[i]);
			}
			return list;
		}
    }

    public static void createFile(File file, Bytes content) throws IOException 
	{
		FileOutputStream out = null;
		try 
		{
			// FileOutputStream truncates an existing file. Only the first getLength() bytes of the
			// buffer are written.
			out = new FileOutputStream(file);
			out.write(content.getInternalBuffer(true), 0, content.getLength());
		}
		finally { Util.close(out); }
	}
    
    public static Bytes decode(String encodedValue, String encodingType) {
    	// The encoding name is matched case-sensitively. Hex input is trimmed, but base64 input is
    	// passed through untrimmed.
    	if (encodingType.equals("hex")) {
			return new Bytes(encodedValue.trim());
    	} else
		if (encodingType.equals("base64")) {
			return Legacy.fromBase64(encodedValue);
		} else {
			throw new IllegalArgumentException("encoding " + encodingType + " not supported");
		}    	
    }
    
    public static Bytes extractZipEntry(File jar, String entryName) throws IOException
	{
        ZipInputStream unzip = null;
        try
        {
            unzip = new ZipInputStream(new FileInputStream(jar));
	        ZipEntry entry = unzip.getNextEntry();
	        while (entry != null)
	        {
	            // Only the last path component is compared, case-insensitively. The first entry
	            // with a matching file name wins, whatever directory it is in.
	            File zipFile = new File(entry.getName());
	            String componentName = zipFile.getName();
	        	componentName = componentName.toLowerCase();
	        	if (componentName.equals(entryName.toLowerCase()))
	        	{
		            // After getNextEntry the zip stream yields only this entry's data. The finally
		            // block still closes the stream after this return.
		            return Util.read(unzip, 1024);
	        	}
	            entry = unzip.getNextEntry();
	        }
        	throw new IOException("entry not found");
        }
        finally { Util.close(unzip); }
	}    	

    /**
     * Appends a specific character several times to a string buffer to enlarge the total length of the buffer content to the specified length. Nothing happens if the buffer already had the target length.
     */
    public static StringBuffer fill(StringBuffer sb, char c, int length) {
        // If the buffer is already at or beyond the target length, count is zero or negative and
        // nothing is appended or removed. For example, "ab" filled to 5 gives "ab   ".
        int count = length - sb.length();
        for (int i = 0 ; i < count ; i++) {
            sb.append(c);
        }
        return sb;
    }

	/**
	 * Extracts the file name from a path name which may use backslash or/and slash as separators. 
	 * Returns an empty string for null or empty input data. 
	 */
	public static String getFileName(String pathName) 
	{
		// Backslashes become slashes so Windows-style paths split on any platform. For example,
		// "C:\dir\a.txt" gives "a.txt". A null path becomes "" and yields "".
		String normalizedPath = assign(pathName).replace('\\', '/');
		File path = new File(normalizedPath);
		return path.getName();
	}

	public static String getStaticFieldName(Class clazz, Object object)
	{
		// getFields returns public fields only, including inherited ones. For static fields the
		// object argument to get is ignored, so each field's value is compared with object, and
		// the first match in getFields order wins.
		Field[] fields = clazz.getFields();
		for (int i = 0 ; i < fields.length ; i++)
		{
			try
			{
				if (object.equals(fields[i].get(object))) {
					return fields[i].getName();
				}
			}
			catch (Exception ignore) {}
		}
		return null;
	}

	public static String getStaticFieldName(Object object)
	{
		return getStaticFieldName(object.getClass(), object);
	}

	public static String indent(String source, String indent)
	{
		if (source.length() == 0) 
		{
			return source;
		}
		else
		{		
			StringBuffer sb = new StringBuffer(indent).append(source);
			// The bound length - 1 skips a trailing newline, so no indent is added after it. For
			// example, "a\nb" with "  " gives "  a\n  b", and "a\n" gives "  a\n".
			for (int i = 0 ; i < sb.length() - 1 ; i++) {
				if (sb.charAt(i) == '\n') {
					sb.insert(i + 1, indent);
				}
			}
			return sb.toString();
		}		
	}
	
	public static void loadLibrary(Class clazz, String libraryName) throws IOException
	{
		// The file name defaults to the Windows form. The Mac check runs after the Linux check, so
		// it wins if both match.
		String libExt = libraryName + ".dll";
		if (Legacy.getOsName().toUpperCase().indexOf("LINUX") >= 0) {
			libExt = "lib" + libraryName + ".so";
		}
		if (Legacy.getOsName().toUpperCase().indexOf("MAC") >= 0) {
			libExt = "lib" + libraryName + ".dylib";
		}

		File localLibFile = null;
		File tempLibFile = null;

		try
		{
			// Lookup order is the resource path, then the user temp path, then java.library.path.
			// Only after that is the library extracted from the class resources. Failures in the
			// first two steps are ignored.
			localLibFile = new File(OffcardConfig.getInstance().getResourcePath(), libExt);
			if (localLibFile.exists())
			{
				System.load(localLibFile.getAbsolutePath());
				return;
			}
		}
		catch (Throwable t) {}

		try
		{
			tempLibFile = new File(Legacy.getUserTempPath(), libExt);		
			if (tempLibFile.exists()) 
			{
				System.load(tempLibFile.getAbsolutePath());
				return;
			}
		}
		catch (Throwable t) {}

		try
		{
			// if the library can be loaded from java.library.path property, we are done
			System.loadLibrary(libraryName);
			return;
		}		
		catch (Throwable t)
		{
			// extract required library from the class resources and save it on the file system
			// finally, load the library from the new file
			Bytes libContent = Legacy.getResourceContent(clazz, libExt);
			// Extraction tries the resource path first and falls back to the temp path. Only that
			// last attempt lets its exception reach the caller.
			if (localLibFile != null) 
			{
				try
				{
					createFile(localLibFile, libContent);
					System.load(localLibFile.getAbsolutePath());
					return;
				}
				catch (Throwable t1) {}
			}
			createFile(tempLibFile, libContent);
			System.load(tempLibFile.getAbsolutePath());
		}	
	}

	/**
	 * Receives content from an input stream until no more content are available.
	 */
	public static Bytes read(InputStream in, int blockSize) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean firstRound = true;
		while (true)
		{
			// Block size rules: positive means fixed-size reads until read returns no data.
			// Negative means the first read asks for -blockSize bytes and later reads use
			// available(). Zero means every read uses available(). With available() the loop ends
			// as soon as it reports 0, which may be before end of stream.
			int currentSize = blockSize;
			if (blockSize < 0 && firstRound) {
				currentSize = -blockSize;
				firstRound = false;
			} else
			if (blockSize <= 0) {
				currentSize = in.available();
			}
			if (currentSize > 0) {
				byte[] buffer = new byte[currentSize];
				int bytesRead = in.read(buffer);
				if (bytesRead > 0) {
					out.write(buffer, 0, bytesRead);
					continue;
				}
			}
			break;
		}
		return new Bytes(out.toByteArray());
	}

	public static Bytes readFile(String filename, int minSize, int maxSize)
	{
		File file = new File(filename);
		// This is thrown before the try block, so it is not wrapped into InvalidDataException like
		// other failures.
		if (!file.canRead()) {
			throw new IllegalStateException("File not readable");
		}
		FileInputStream stream = null;
		try
		{
			long fileSize = file.length();
			// Size limits are checked against the file length before anything is read. A minSize
			// of 1 makes an empty file fail with "File empty".
			if (fileSize < minSize) {
				throw new InvalidDataException("File " + ((fileSize == 0) ? "empty" : "too small"));
			}
			if (fileSize > maxSize) {
				throw new InvalidDataException("File too big");
			}
			byte[] buffer = new byte[(int) fileSize];
			stream = new FileInputStream(file);
			// A single read may return fewer bytes than the file length, so any remainder is
			// appended in 1024-byte blocks.
			int bytesRead = stream.read(buffer);
			Bytes cache = new Bytes(buffer, 0, bytesRead);
			if (stream.available() > 0) 
			{
				Bytes rest = Util.read(stream, 1024);
				cache.append(rest);
			}		
			return cache;
		}
		catch (InvalidDataException e) {
			throw e;
		}
		catch (Exception e) {
			throw new InvalidDataException(e);
		}
		finally
		{
			Util.close(stream);
		}
	}

	public static String removeAll(String source, char c)
	{
		if (source.length() > 0)
		{
			StringBuffer sb = new StringBuffer(source);
			int index = 0;
			// The index advances only when nothing was deleted, so consecutive matches are all
			// removed. For example, "aab" without 'a' gives "b".
			while (index != sb.length())
			{
				if (sb.charAt(index) == c)
				{
					sb.deleteCharAt(index);
				}
				else
				{
					index++;
				}
			}
			return sb.toString();
		}
		else
		{
			return source;
		}
	}
    
	public static Object[] toArray(Collection list, Class clazz) {
		// The typed array makes the result castable to clazz[]. An element that is not an instance
		// of clazz makes toArray throw ArrayStoreException.
		return list.toArray((Object[]) Array.newInstance(clazz, list.size()));
	}

	/**
	 * Converts the first letter of a string to an upper case letter.
	 * If the letter is already upper case, nothing is changed.
	 */
	public static String toUpperFirst(String s) 
	{
		if (s == null || s.length() == 0) 
		{			
			return s;
		}
		else
		{
			char first = s.charAt(0);
			// Null, empty and not-lower-case inputs are returned as the same instance.
			if (!Character.isLowerCase(first))
			{
				return s;
			}
			else {
				StringBuffer sb = new StringBuffer(s);
				sb.setCharAt(0, Character.toUpperCase(first));
				return sb.toString();
			}
		}
	}

	public static class Dom
	{
		/**
		 * Creates a new child element and adds it to the hierarchy. Missing name parts are taken from the parent element or the default name.
		 */
		public static Element appendChild(Element parent, String namespaceUri, String prefix, String localName, XmlElementName defaultName) 
		{
			Element newElement = createElementNs(parent, namespaceUri, prefix, localName, defaultName);
			// The new element is added as the parent's last child.
			parent.appendChild(newElement);
			return newElement;
		}
		
		public static Element appendChildWithContent(Element parent, String namespaceUri, String prefix, String localName, int radix, int content)
		{
        	// The number is not padded and uses lower-case digits. For example, 255 with radix 16
        	// gives "ff", and -255 gives "-ff".
        	return appendChildWithContent(parent, namespaceUri, prefix, localName, Integer.toString(content, radix));		
		}
		
		public static Element appendChildWithContent(Element parent, String namespaceUri, String prefix, String localName, String content)
		{
			Element newElement = createElementNs(parent, namespaceUri, prefix, localName);
			parent.appendChild(newElement);
			newElement.setTextContent(content);
			return newElement;
		}
		
		public static Element appendChildWithContent(Element parent, String namespaceUri, String prefix, String localName, boolean content)
		{
			Element newElement = createElementNs(parent, namespaceUri, prefix, localName);
			parent.appendChild(newElement);
			String contentString = (content) ? "true" : "false";
			newElement.setTextContent(contentString);
			return newElement;
		}		

		public static Document createDocument() throws XmlLoadException
		{
			return Legacy.createDocument();
		}
		
		public static Document createDocument(String xmlString) throws XmlLoadException
		{
			return createDocument(xmlString, null);
		}

		public static Document createDocument(String xmlString, XmlSchema schema) throws XmlLoadException
		{
			return Legacy.createDocument(xmlString, schema);
		}
		
		/**
		 * Creates a new element. All qualified and namespace information from the parent element is used.
		 */
		public static Element createElementNs(Element parent, String localName) 
		{
			return createElementNs(parent, parent.getNamespaceURI(), parent.getPrefix(), localName);
		}
		
		/**
		 * Creates a new element. If the namespace is the parent's namespace, the parent's prefix is used; without a namespace a plain element is created.
		 */
		public static Element createElementNs(Element parent, String namespaceUri, String prefix, String localName) 
		{
			Element element = null;
			// A null or empty namespace creates a plain element and ignores prefix. The prefix
			// argument is also ignored when the namespace equals the parent's, for example a child
			// in the parent's namespace under "ns:root" becomes "ns:child".
			if (namespaceUri != null && namespaceUri.length() > 0)
			{
				String pf = null;
				if (namespaceUri.equals(parent.getNamespaceURI()))
				{
					pf = parent.getPrefix();
				}
				else
				{
					pf = prefix;
				}
				element = parent.getOwnerDocument().createElementNS(namespaceUri, Dom.getQualifiedName(pf, localName));
			}
			else
			{
				element = parent.getOwnerDocument().createElement(localName);
			}
			return element;
		}
		
		/**
		 * Creates a new element. If not specified, the element name is looked up in the default XML element name.
		 */
		public static Element createElementNs(Element parent, String namespaceUri, String prefix, String localName, XmlElementName defaultName) 
		{
			Element element = null;
			// A null or empty localName falls back to the default name's local name.
			String ln = Util.assign(localName, defaultName.getLocalName());
			if (namespaceUri != null && namespaceUri.length() > 0)
			{
				String pf = null;
				if (namespaceUri.equals(parent.getNamespaceURI()))
				{
					pf = parent.getPrefix();
				}
				else
				{
					// Prefix precedence: the parent's prefix for the parent's namespace. For the
					// default name's namespace, the given prefix, or the default prefix if that is
					// null. Otherwise, the given prefix. An empty given prefix is not null, so it
					// is kept and yields an unprefixed name.
					if (namespaceUri.equals(defaultName.getNamespaceUri()))
					{
						if (prefix != null) {
							pf = prefix;
						}
						else {
							pf = defaultName.getPrefix();
						}
					}
					else
					{
						pf = prefix;
					}
				}
				element = parent.getOwnerDocument().createElementNS(namespaceUri, Dom.getQualifiedName(pf, ln));
			}
			else
			{
				element = parent.getOwnerDocument().createElement(ln);
			}
			return element;
		}

		/**
		 * Retrieves the attribute with the specified name (using the default prefix) and returns it as an integer value. The attribute value is interpreted as hexadecimal integer 
		 * if the radix parameter is 16; lower case and upper case are allowed.
		 * @param element The element whose attributes are searched.
		 * @param name The name of the attribute whose value is retrieved.
		 * @param radix The format of the integer representation ( 10 <=> decimal, 16 <=> hexadecimal).
		 * @return Returns defaultValue if the attribute does not exist or is empty.
		 */
		public static int getAttributeValue(Element element, String name, int radix, int defaultValue)
		{
			// DOM returns "" for a missing attribute, so missing, empty and blank values all give
			// defaultValue. Other values go to Integer.parseInt, which accepts no "0x" prefix. For
			// example, "1F" with radix 16 gives 31.
			String value = element.getAttribute(name).trim();
			if (value.length() > 0) 
			{
				return Integer.parseInt(value, radix);
			}
			else
			{
				return defaultValue;
			}
		}

		/**
		 * Retrieves the value of the attribute with the specified name (using the default namespace and prefix).
		 * @param element The element whose attributes are searched.
		 * @param name The name of the attribute whose value is retrieved.
		 * @return Returns defaultValue if the attribute does not exist or is empty.
		 */
		public static String getAttributeValue(Element element, String name, String defaultValue)
		{
			// Unlike the int variant, the value is not trimmed, so a whitespace-only attribute is
			// returned as is.
			return Util.assign(element.getAttribute(name), defaultValue);
		}

		/**
		 * Retrieves the child elements of a given element.
		 * @param element The element whose child elements are retrieved.
		 */
		public static Element[] getChildElements(Element element)
		{
            NodeList list = element.getChildNodes();
            
            List elementList = new ArrayList(list.getLength());
            for (int i = 0 ; i < list.getLength() ; i++) {
                // Only direct child elements are returned. Text, comment and other node types are
                // skipped.
                if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    elementList.add(list.item(i));
                }
            }
            return (Element[]) elementList.toArray(new Element[elementList.size()]);
		}
		
		public static Element getElementByTagNameNs(Element element, String name)
		{
            NodeList list = null;
			String namespaceUri = element.getNamespaceURI();
			if (namespaceUri != null && namespaceUri.length() > 0)
			{
				// getElementsByTagName(NS) searches all descendants, not only direct children, and
				// the first match in document order is returned. With a namespace the name is a
				// local name in the element's own namespace. Without one it is compared to the
				// full tag name.
				list = element.getElementsByTagNameNS(namespaceUri, name);
			}
			else
			{
				list = element.getElementsByTagName(name);
			}
            if (list.getLength() == 0)
            {
            	return null;
            }
            else
            {
            	return (Element) list.item(0);
            }
		}
	
		/**
		 * Gets the first child element from the given element which has the given name and namespace URI.
		 * @throws XmlLoadException an exception is thrown if the child element does not exist.
		 */
		public static Element getElementByTagNameNsAsserted(Element element, String name) throws XmlLoadException
		{
			Element child = getElementByTagNameNs(element, name);
			if (child == null) 
			{
				throw new XmlLoadException("element <" + name + "> not found", null);
			}
			return child;
		}

		/**
		 * Gets the content of the first element from the given element which has the given name and namespace URI and returns it as an integer value. 
		 * The content is interpreted as hexadecimal integer if the radix parameter is 16; lower case and upper case are allowed. 
		 * <p>
		 * Remark: this method tries to access the sub-element without a prefix.
		 * @throws NumberFormatException an exception is thrown if the content cannot be parsed as an integer value.
		 */
		public static int getElementContentByTagNameNs(Element parent, String name, int radix, int defaultContent)
		{
	        // The default "" makes a missing or blank element fall back to defaultContent.
	        // Non-numeric content throws NumberFormatException.
	        String content = getElementContentByTagNameNs(parent, name, "");
	        if (content.length() > 0) 
	        {
	        	return Integer.parseInt(content, radix);
	        }
	        else
	        {
	        	return defaultContent;
	        }
		}

		/**
		 * Gets the content of the first element from the given element which has the given name and namespace URI and returns it as a boolean value. 
		 * Only the content "true" (case-insensitive) yields true.
		 * <p>
		 * Remark: this method tries to access the sub-element without a prefix.
		 */
		public static boolean getElementContentByTagNameNs(Element parent, String name, boolean defaultContent)
		{
			String defaultString = (defaultContent) ? "true" : "false";
	        String content = getElementContentByTagNameNs(parent, name, defaultString);
	        // Any other present content, such as "yes" or "1", yields false.
	        return content.equalsIgnoreCase("true");
		}

		/**
		 * Gets the content of the first element from the given element which has the given name and namespace URI.
		 * <p>
		 * Remark: this method tries to access the sub-element without a prefix.
		 */
		public static String getElementContentByTagNameNs(Element parent, String name, String defaultContent)
		{
	        Element element = getElementByTagNameNs(parent, name);
	        if (element == null)
	        {
	        	return defaultContent;
	        }
	        else
	        {
	        	// Content is trimmed, so whitespace-only content also yields defaultContent.
	        	String content = element.getTextContent().trim();
		        if (content.length() <= 0) 
		        {
		        	content = defaultContent;
		        }
		        return content;
	        }
		}
		
		public static Element[] getElementsByTagNameNs(Element element, String name)
		{
            NodeList list = null;
			String namespaceUri = element.getNamespaceURI();
			if (namespaceUri != null && namespaceUri.length() > 0)
			{
				list = element.getElementsByTagNameNS(namespaceUri, name);
			}
			else
			{
				list = element.getElementsByTagName(name);
			}
            // Copying into an array detaches the result from the live NodeList, so later DOM
            // changes do not alter it.
            Element[] elements = new Element[list.getLength()];
            for (int i = 0 ; i < elements.length ; i++)
            {
            	elements[i] = (Element) list.item(i);
            }
            return elements;
		}
		
		/**
		 * Retrieves the first child element of a given element.
		 * @param element The element whose child elements are retrieved.
		 */
		public static Element getFirstChildElement(Element element)
		{
            NodeList list = element.getChildNodes();            
            for (int i = 0 ; i < list.getLength() ; i++) {
                if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    return (Element) list.item(i);
                }
            }
            return null;
		}
		
    	/**
    	 * Retrieves the local name for a DOM element. Falls back to the node name if no local name is available. 
    	 */
    	public static String getLocalName(Element element)
    	{
    		// if namespace-aware building of DOM trees is configured,
    		// the method returns the local name
    		String localName = element.getLocalName();
    		if (localName == null)
    		{
    			// otherwise, the completely qualified name is returned
    			localName = element.getNodeName();
    		}
    		return localName;
    	}
    	
    	public static String getQualifiedName(Element element, String localName) 
    	{
    		return getQualifiedName(element.getPrefix(), localName);
    	}
    	
    	public static String getQualifiedName(String prefix, String localName) 
    	{
    		// For example, "ns" and "a" give "ns:a". A null or empty prefix gives the local name
    		// alone.
    		if (prefix == null || prefix.length() == 0)
    		{
    			return localName;
    		}
    		else
    		{
    			StringBuffer qualifiedName = new StringBuffer();
    			qualifiedName.append(prefix);
    			qualifiedName.append(':');
    			qualifiedName.append(localName);
    			return qualifiedName.toString();
    		}
    	}
    	
		/**
		 * Parses and validates an XML file.
		 */
		public static Document loadDocument(String filename) throws XmlLoadException
		{
			return Legacy.loadDocument(filename, null);
		}

		/**
		 * Parses and validates an XML file.
		 */
		public static Document loadDocument(String filename, XmlSchema schema) throws XmlLoadException
		{
			return Legacy.loadDocument(filename, schema);
		}

		public static String saveDocument(Document document) throws XmlSaveException
		{
			return Legacy.saveDocument(document);
		}

		public static void saveDocument(Document document, String fileName) throws XmlSaveException
		{
			Legacy.saveDocument(document, fileName);
		}
		
		public static void setAttribute(Element element, String name, String value) {
			// A null or empty value leaves the element untouched. It neither sets an empty
			// attribute nor removes an existing one.
			if (value != null && value.length() > 0) {
				element.setAttribute(name, value);
			}
		}
	}
	
}
