package com.galvedor.gyro;

import com.galvedor.text.KString;

/**
 * Shows short notices ("toasts") that go away by themselves.
 */
public interface IToaster {

	/** Where a toast shows. */
	public enum Position {
		TOP, CENTER, BOTTOM
	}

	/** The direction a toast comes in from. */
	public enum Direction {
		UP, DOWN
	}

	/** The kind of a toast, which gives its look. */
	public enum Type {
		INFO, SUCCESS, WARNING, ERROR
	}

	/**
	 * Shows a toast.
	 *
	 * @param duration how long it shows, in milliseconds
	 */
	void toast(KString text, Position position, Direction direction, Type type, int duration);
}
