package com.galvedor.virtual;

/**
 * Starts the virtual threads of the server that belong to no thread group of a session.
 */
public final class VirtualThreads {

	private static final VirtualThreads INSTANCE = new VirtualThreads();

	private VirtualThreads() {}

	public static VirtualThreads getVirtualThreads() {
		return INSTANCE;
	}

	/**
	 * Starts a virtual thread without a name.
	 */
	public Thread startThread(Runnable runnable) {
		return Thread.ofVirtual().start(runnable);
	}

	/**
	 * Starts a virtual thread with the name.
	 */
	public Thread startThread(Runnable runnable, String name) {
		return Thread.ofVirtual().name(name).start(runnable);
	}

	/**
	 * Starts a virtual thread with the name. Virtual threads have no priority of their
	 * own: the priority is not used.
	 */
	public Thread startThread(Runnable runnable, String name, int priority) {
		return startThread(runnable, name);
	}
}
