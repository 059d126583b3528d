package com.galvedor.prop.ui.device;

/**
 * The color schemes an application's UI is shown in: light, dark, or the device's choice.
 */
public final class UISchemes {

	/**
	 * A color scheme, or the device's choice.
	 */
	public enum Mode {
		/** The scheme the device chooses. */
		AUTO("auto", "Auto"), //$NON-NLS-1$ //$NON-NLS-2$
		/** The light scheme. */
		LIGHT("light", "Light"), //$NON-NLS-1$ //$NON-NLS-2$
		/** The dark scheme. */
		DARK("dark", "Dark"); //$NON-NLS-1$ //$NON-NLS-2$

		/** The name of the mode in a page or a query. */
		public final String name;
		/** The description of the mode. */
		public final String description;

		Mode(String name, String description) {
			this.name = name;
			this.description = description;
		}

		/**
		 * @return whether the device chooses the scheme
		 */
		public boolean isAuto() {
			return this == AUTO;
		}
	}

	private UISchemes() {
	}

	/**
	 * @param modes the UI modes of an application: 1 light only, 2 dark only, else both
	 * @return the name of the mode the application is shown in: "light", "dark", or "auto"
	 */
	public static String modesValue(int modes) {
		return switch(modes) {
			case 1 -> Mode.LIGHT.name;
			case 2 -> Mode.DARK.name;
			default -> Mode.AUTO.name;
		};
	}
}
