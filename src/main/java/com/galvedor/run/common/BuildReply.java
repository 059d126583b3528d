package com.galvedor.run.common;

/**
 * The outcome of a build with its message.
 */
public final class BuildReply {

	/** The build is done. */
	public static final BuildReply OK = new BuildReply(BuildRC.OK, null);
	/** The build was cancelled. */
	public static final BuildReply CANCEL = new BuildReply(BuildRC.Canceled, "the build was cancelled");

	private final BuildRC rc;
	private final String message;

	/**
	 * @param message what went wrong, null when nothing did
	 */
	public BuildReply(BuildRC rc, String message) {
		this.rc = rc;
		this.message = message;
	}

	public boolean isOK() {
		return rc == BuildRC.OK;
	}

	/**
	 * @return the outcome and its message, e.g. "App_BuildError: Failed creating project ..."
	 */
	@Override
	public String toString() {
		return message == null ? rc.toString() : rc + ": " + message;
	}
}
