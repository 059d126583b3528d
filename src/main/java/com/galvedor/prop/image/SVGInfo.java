package com.galvedor.prop.image;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An SVG image: its text, checked to be an SVG document, and its size.
 */
public final class SVGInfo {

	private final String svg;
	private final double width;
	private final double height;

	private SVGInfo(String svg, double width, double height) {
		this.svg = svg;
		this.width = width;
		this.height = height;
	}

	/**
	 * @param svg the text of an SVG document
	 * @return the image
	 * @throws SAXException if the text is no XML document, or not an SVG one
	 * @throws IOException if the text cannot be read
	 */
	public static SVGInfo fromString(String svg) throws IOException, SAXException {
		final Element root;
		try {
			final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			f.setNamespaceAware(true);
			root = f.newDocumentBuilder().parse(new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		}
		catch(final ParserConfigurationException e) {
			throw new IOException("No XML parser: " + e.getMessage(), e); //$NON-NLS-1$
		}
		if(!"svg".equals(root.getLocalName())) //$NON-NLS-1$
			throw new SAXException("Not an SVG document: its root element is <" + root.getTagName() + '>'); //$NON-NLS-1$
		double[] viewBox = null;
		final String vb = root.getAttribute("viewBox"); //$NON-NLS-1$
		if(!vb.isBlank()) {
			final String[] parts = vb.trim().split("[\\s,]+"); //$NON-NLS-1$
			if(parts.length == 4)
				viewBox = new double[] { parseLength(parts[2]), parseLength(parts[3]) };
		}
		final double w = parseLength(root.getAttribute("width")); //$NON-NLS-1$
		final double h = parseLength(root.getAttribute("height")); //$NON-NLS-1$
		return new SVGInfo(svg, w > 0 || viewBox == null ? w : viewBox[0], h > 0 || viewBox == null ? h : viewBox[1]);
	}

	private static double parseLength(String text) {
		final String t = text.trim().replaceAll("(px|pt)$", ""); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			return t.isEmpty() ? 0 : Double.parseDouble(t);
		}
		catch(final NumberFormatException e) {
			return 0;
		}
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	/**
	 * @return the SVG element, without the XML declaration and comments before it, to put in an HTML page
	 */
	public String getSVGForHTML() {
		final int start = svg.indexOf("<svg"); //$NON-NLS-1$
		return start > 0 ? svg.substring(start) : svg;
	}
}
