package com.galvedor.prop.font;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The files of a font of an application's style: the asset files of one family, which a client
 * installs when a component uses the family.
 */
public class FontFiles extends PropCnr {

	public FontFiles() {
	}

	public FontFiles(Atom atom) {
		super(atom);
	}

	/**
	 * @return the family of the font (family), the name of the container when none is set
	 */
	public String getFontFamily() {
		return getString("family", getPropName()); //$NON-NLS-1$
	}
}
