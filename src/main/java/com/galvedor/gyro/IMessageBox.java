package com.galvedor.gyro;

import com.galvedor.text.KString;

/**
 * Shows message boxes to the user of a session.
 */
public interface IMessageBox {

	/**
	 * The icon of a message box.
	 */
	public enum Icon {
		/** Information: icon number 1. */
		info_circle,
		/** Question: icon number 2. */
		question_circle,
		/** Warning: icon number 3. */
		exclamation_triangle,
		/** Error: icon number 4. */
		exclamation_circle;

		/**
		 * @param number 1 (information) to 4 (error)
		 * @return the icon of the number
		 * @throws IllegalArgumentException for another number
		 */
		public static Icon ofNumber(int number) {
			if(number < 1 || number > values().length)
				throw new IllegalArgumentException("Illegal message box icon (1 to " + values().length + "): " + number); //$NON-NLS-1$ //$NON-NLS-2$
			return values()[number - 1];
		}
	}

	/**
	 * Shows a message box.
	 *
	 * @param reply receives the index of the button pressed, may be null
	 * @param buttons the button texts; none gives a single default button
	 */
	void messageBox(IMessageBoxReply reply, Icon icon, KString title, KString message, KString... buttons);

	/**
	 * Same as {@link #messageBox(IMessageBoxReply, Icon, KString, KString, KString...)} with plain
	 * texts and the icon by its number: 1 information, 2 question, 3 warning, 4 error.
	 */
	default void messageBox(IMessageBoxReply reply, int icon, String title, String message, String... buttons) {
		final KString[] kButtons = new KString[buttons != null ? buttons.length : 0];
		for(int i = 0; i < kButtons.length; i++)
			kButtons[i] = KString.newPlainKString(buttons[i]);
		messageBox(reply, Icon.ofNumber(icon), title != null ? KString.newPlainKString(title) : null, message != null ? KString.newPlainKString(message) : null, kButtons);
	}
}
