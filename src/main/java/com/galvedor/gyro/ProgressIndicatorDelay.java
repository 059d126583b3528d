package com.galvedor.gyro;

/**
 * The delay before the progress indicator of a locked UI shows.
 */
public final class ProgressIndicatorDelay {

	/** Milliseconds from 0 to 20000, -1 for the client's default, -2 to hide the indicator. */
	public final int delay;

	public ProgressIndicatorDelay(int delay) {
		this.delay = delay;
	}
}
