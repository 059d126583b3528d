/*
 * Reads XML documents from files into DOM trees and writes them back to files. Both public loaders
 * go through one private method and differ only in whether element and attribute names are read
 * with their name spaces. That method turns off external entities and external DTD loading before
 * it builds the parser. Saving runs a transform from the DOM tree straight into the file.
 */
package com.galvedor;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Loads and saves XML documents.
 */
public final class XMLUtilities {

	private XMLUtilities() {}

	/** Loads an XML document of the server's own. */
	public static Document loadXMLDocument(File file) throws IOException, SAXException {
		return load(file, false);
	}

	/** Loads an XML document written by other software, with its name spaces. */
	public static Document loadForeignXMLDocument(File file) throws IOException, SAXException {
		return load(file, true);
	}

	private static Document load(File file, boolean namespaceAware) throws IOException, SAXException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		DocumentBuilder builder;
		try {
			// A factory that does not support one of these features throws
			// ParserConfigurationException, which is rethrown as IOException with the cause kept,
			// so callers handle only I/O and parse errors.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IOException("No XML parser: " + e.getMessage(), e);
		}
		return builder.parse(file);
	}

	/** Saves an XML document in UTF-8, indented. */
	public static void saveXMLDocument(Document document, File file) throws IOException, TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// INDENT alone only turns indentation on; this property sets two spaces per level for
		// transformers that read it.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		transformer.transform(new DOMSource(document), new StreamResult(file));
	}
}
