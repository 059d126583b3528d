package com.galvedor;

import java.util.Objects;

/**
 * An interval of time, from a start included to an end excluded, in ms since the epoch.
 */
public final class TimeInterval {

	/** No interval. */
	public static final TimeInterval[] NO_INTERVALS = new TimeInterval[0];

	private final long start;
	private final long end;

	/**
	 * @param start The start, included.
	 * @param end The end, excluded.
	 */
	public TimeInterval(long start, long end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * @return Whether the time lies in the interval.
	 */
	public boolean isIncluded(long time) {
		return time >= start && time < end;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TimeInterval o && start == o.start && end == o.end;
	}

	@Override
	public int hashCode() {
		return Objects.hash(start, end);
	}

	@Override
	public String toString() {
		return Utilities.formatDate(start) + " - " + Utilities.formatDate(end);
	}
}
