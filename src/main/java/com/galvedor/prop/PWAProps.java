package com.galvedor.prop;

/**
 * The Progressive Web App settings of an application, as the PWA file of its first module project
 * holds them: its icons, as references to asset files.
 */
public class PWAProps extends PropCnr {

	/** The name of the container in a module project. */
	public static final Atom ATOM = Atom.get("$pwa"); //$NON-NLS-1$

	public PWAProps() {
	}

	public PWAProps(Atom atom) {
		super(atom);
	}

	/** The icon (icon), or null. */
	public AssetReference getIconReference() {
		return getProp("icon", AssetReference.class, false); //$NON-NLS-1$
	}

	/** The maskable icon (iconMaskable), or null. */
	public AssetReference getIconMaskableReference() {
		return getProp("iconMaskable", AssetReference.class, false); //$NON-NLS-1$
	}

	/** The monochrome icon (iconMonochrome), or null. */
	public AssetReference getIconMonochromeReference() {
		return getProp("iconMonochrome", AssetReference.class, false); //$NON-NLS-1$
	}

	/** The Apple touch icon (iconApple), or null. */
	public AssetReference getIconAppleReference() {
		return getProp("iconApple", AssetReference.class, false); //$NON-NLS-1$
	}
}
