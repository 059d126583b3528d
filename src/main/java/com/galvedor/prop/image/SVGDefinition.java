package com.galvedor.prop.image;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * An SVG image of an application: its text ("svg").
 */
public class SVGDefinition extends PropCnr implements IImageTarget {

	private volatile SVGInfo svgInfo;
	private volatile String parsedText;

	public SVGDefinition() {
	}

	public SVGDefinition(Atom atom) {
		super(atom);
	}

	/**
	 * @return the image, or null when the text is missing or no SVG document
	 */
	public SVGInfo getSVGInfo() {
		final String text = getString("svg"); //$NON-NLS-1$
		if(text == null)
			return null;
		if(!text.equals(parsedText)) {
			SVGInfo info = null;
			try {
				info = SVGInfo.fromString(text);
			}
			catch(IOException | SAXException e) {
				ILog.WARNING(getClass(), "Invalid SVG image " + getFullPropName() + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			svgInfo = info;
			parsedText = text;
		}
		return svgInfo;
	}

	@Override
	public ClientImageData getClientImageData() {
		final SVGInfo info = getSVGInfo();
		return info != null ? new ClientImageData(info) : null;
	}

	@Override
	public boolean isImageTargetValid() {
		return getSVGInfo() != null;
	}
}
