package com.galvedor.prop;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The name of a property. Atoms are unique per name, so they compare by identity.
 */
public final class Atom implements Comparable<Atom> {

	private static final ConcurrentHashMap<String, Atom> atoms = new ConcurrentHashMap<>();

	/** Root of the server property tree. */
	public static final Atom SERVER = get("server");
	/** Settings container. */
	public static final Atom SETTINGS = get("settings");
	/** Environment container. */
	public static final Atom ENV = get("env");
	/** Applications container. */
	public static final Atom APPS = get("apps");
	/** Name of a container that is not stored, such as remote event parameters. */
	public static final Atom SYSTEM = get("$system");
	/** Default configuration. */
	public static final Atom DEFAULT = get("default");
	/** Plug-in list. */
	public static final Atom PLUGINS = get("plugins");
	/** Description text. */
	public static final Atom DESCR = get("$descr");
	/** Language code. */
	public static final Atom LANG = get("$lang");
	/** Reference to the text table a text table derives from. */
	public static final Atom DERIVES = get("$derives");
	/** Value of a component. */
	public static final Atom VALUE = get("$value");
	/** Icon or image reference. */
	public static final Atom ICON = get("$icon");
	/** Title text. */
	public static final Atom TITLE = get("$title");
	/** Text. */
	public static final Atom TEXT = get("$text");
	/** Enabled flag, absent when enabled. */
	public static final Atom ENABLED = get("$enabled");
	/** Read-only flag, absent when editable. */
	public static final Atom READONLY = get("$readOnly");
	/** Visible flag, absent when visible. */
	public static final Atom VISIBLE = get("$visible");
	/** Selected flag, absent when not selected. */
	public static final Atom SELECTED = get("$selected");
	/** Component ID. */
	public static final Atom CID = get("$cid");
	/** Focus reference. */
	public static final Atom FOCUS = get("$focus");
	/** Layout data of a component. */
	public static final Atom LAYOUT = get("$layout");
	/** Horizontal scrolling mode. */
	public static final Atom HSCROLL = get("$hscroll");
	/** Vertical scrolling mode. */
	public static final Atom VSCROLL = get("$vscroll");
	/** Context menu. */
	public static final Atom CONTEXT_MENU = get("$contextMenu");
	/** Panel container. */
	public static final Atom PANEL = get("panel");
	/** Virtual space container. */
	public static final Atom VIRTUALSPACE = get("vs");
	/** File name. */
	public static final Atom FILENAME = get("fileName");
	/** Application module settings. */
	public static final Atom MODULE_APP = get("moduleApp");
	/** Device information of a client. */
	public static final Atom DEVICE = get("device");
	/** Geographic location of a client. */
	public static final Atom GEO = get("geo");
	/** Time zones of a client. */
	public static final Atom ZONES = get("zones");

	private final String name;

	private Atom(String name) {
		this.name = name;
	}

	/**
	 * @return the atom of the name, created on first use
	 * @throws IllegalArgumentException if the name is null or empty
	 */
	public static Atom get(String name) {
		final Atom atom = atoms.get(name == null ? "" : name); //$NON-NLS-1$
		if(atom != null)
			return atom;
		if(name == null || name.isEmpty())
			throw new IllegalArgumentException("Empty atom name"); //$NON-NLS-1$
		return atoms.computeIfAbsent(name, Atom::new);
	}

	public String getAtomName() {
		return name;
	}

	/**
	 * @return whether the name can be given to a property by a user
	 */
	public static boolean isValidName(String name) {
		return validateName(name) == null;
	}

	/**
	 * Same as {@link #validateName(String, boolean)} allowing system names.
	 */
	public static String validateName(String name) {
		return validateName(name, true);
	}

	/**
	 * Checks a name given to a property: it must not be empty, must not start or end with white
	 * space, and must not hold the path separators '/' and ':' or control characters.
	 *
	 * @param allowSystemName whether a name may start with '$', as the names of system properties do
	 * @return null if the name is valid, else why it is not
	 */
	public static String validateName(String name, boolean allowSystemName) {
		if(name == null || name.isEmpty())
			return "is empty"; //$NON-NLS-1$
		if(Character.isWhitespace(name.charAt(0)) || Character.isWhitespace(name.charAt(name.length() - 1)))
			return "starts or ends with white space"; //$NON-NLS-1$
		if(!allowSystemName && name.charAt(0) == '$')
			return "starts with '$'"; //$NON-NLS-1$
		for(int i = 0; i < name.length(); i++) {
			final char ch = name.charAt(i);
			if(ch == '/' || ch == ':' || Character.isISOControl(ch))
				return "contains the character '" + (Character.isISOControl(ch) ? "\\u" + Integer.toHexString(ch) : String.valueOf(ch)) + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return null;
	}

	@Override
	public int compareTo(Atom o) {
		return name.compareTo(o.name);
	}

	@Override
	public String toString() {
		return name;
	}
}
