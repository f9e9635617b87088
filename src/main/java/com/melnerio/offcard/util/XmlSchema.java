/*
 * Wraps a compiled W3C XML Schema, built from a DOM document, a schema file or an existing Schema.
 * It validates DOM documents, files or strings against that schema. Each validation call makes a
 * fresh Validator from the one shared Schema. SAX parse errors pass through Legacy.wrapException
 * with a label naming the input, and any other failure becomes an XmlLoadException with a fixed
 * message.
 */
package com.melnerio.offcard.util;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

/**
 * W3C XML schema validation.
 */
public class XmlSchema {

	/**
	 * Set by every constructor. The DOM and file constructors throw rather than return an object
	 * with this left null.
	 */
	private Schema _schema;
	
	/**
	 * Creates an XML schema from a given DOM representation. 
	 * @throws XmlLoadException
	 */
	public XmlSchema(Document document) throws XmlLoadException
	{
		try {
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			_schema = factory.newSchema(new DOMSource(document));
		} catch (SAXParseException e) {
			throw Legacy.wrapException(e, "XML schema document");
		} catch (Exception e) {
			throw new XmlLoadException("failed to create XML schema", e);
		}
	}
	
	/**
	 * Creates an XML schema object from a given schema implementation.
	 */
	public XmlSchema(Schema schemaImplementation)
	{
		// A null argument throws NullPointerException here, so the validate methods never see a
		// null schema.
		Util.assertParameter(schemaImplementation);
		_schema = schemaImplementation;
	}

	/**
	 * Creates an XML schema from a given file. 
	 * @throws XmlLoadException
	 */
	public XmlSchema(String filename) throws XmlLoadException
	{
		try {
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			_schema = factory.newSchema(new File(filename));
		}
		catch (SAXParseException e) {
			throw Legacy.wrapException(e, filename);
		} catch (Exception e) {
			throw new XmlLoadException("failed to load schema for validation", e);
		}
	}

	public Schema getSchemaImplementation()
	{
		return _schema;
	}
	
	public void validateDocument(Document document) throws XmlLoadException
	{
		try {
			// A new Validator per call, since a Schema may be shared across threads but a
			// Validator must not be.
			Validator validator = _schema.newValidator();
			validator.validate(new DOMSource(document));
		} catch (SAXParseException e) {
			throw Legacy.wrapException(e, "XML document");
		} catch (Exception e) {
			throw new XmlLoadException("schema validation failed", e);
		}
	}
	
	public void validateXmlFile(String filename) throws XmlLoadException
	{
		try {
			Validator validator = _schema.newValidator();
			// no external DTDs or entities while parsing the validated file
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			// The file is read and parsed by the validator itself, not through the DOM loading
			// helpers.
			validator.validate(new StreamSource(new File(filename)));
		} catch (SAXParseException e) {
			throw Legacy.wrapException(e, filename);
		} catch (Exception e) {
			throw new XmlLoadException("schema validation failed", e);
		}
	}

	public void validateXmlString(String xmlString) throws XmlLoadException
	{
		Reader sr = null;
		try {
			Validator validator = _schema.newValidator();
			// no external DTDs or entities while parsing the validated content
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			sr = new StringReader(xmlString);
			validator.validate(new StreamSource(sr));
		} catch (SAXParseException e) {
			throw Legacy.wrapException(e, "XML content");
		} catch (Exception e) {
			throw new XmlLoadException("schema validation failed", e);
		}
		finally {
			// Close failures are ignored, including the case where sr was never assigned because
			// an earlier step threw.
			try { sr.close(); } catch (Exception ignore) {}
		}
	}

}
