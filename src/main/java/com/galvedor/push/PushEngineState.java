package com.galvedor.push;

/**
 * The lifecycle states of a push notification engine.
 */
public enum PushEngineState {

	/** Created, not started yet. */
	NOT_STARTED,
	/** Starting. */
	STARTING,
	/** Running: sends are accepted. */
	RUNNING,
	/** Being disposed. */
	STOPPING,
	/** Disposed, or failed to start; it cannot be started again. */
	STOPPED
}
