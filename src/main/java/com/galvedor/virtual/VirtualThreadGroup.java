package com.galvedor.virtual;

import com.galvedor.SessionInfo;

/**
 * A group of virtual threads that work for one session (or for the server): each
 * thread runs with the session assigned and with the class loader of the group as
 * its context class loader.
 */
public class VirtualThreadGroup {

	private static final VirtualThreadGroup SYSTEM
			= new VirtualThreadGroup(ThreadGroupType.SYSTEM, "System", null, null);

	private final ThreadGroupType type;
	private final String name;
	private final SessionInfo sessionInfo;
	private final ClassLoader classLoader;

	public VirtualThreadGroup(ThreadGroupType type, String name, SessionInfo sessionInfo) {
		this(type, name, sessionInfo, null);
	}

	/**
	 * @param classLoader the context class loader of the threads; null for that of this class
	 */
	public VirtualThreadGroup(ThreadGroupType type, String name, SessionInfo sessionInfo, ClassLoader classLoader) {
		this.type = type;
		this.name = name;
		this.sessionInfo = sessionInfo;
		this.classLoader = classLoader != null ? classLoader : VirtualThreadGroup.class.getClassLoader();
	}

	/**
	 * @return the group of the threads of the server that belong to no session
	 */
	public static VirtualThreadGroup getSystemVirtualThreadGroup() {
		return SYSTEM;
	}

	/**
	 * Virtual threads have no priority of their own: the maximum is not used.
	 */
	public void setMaximumThreadPriority(int priority) {
	}

	/**
	 * Creates a thread of this group, not started.
	 */
	public Thread createThread(Runnable runnable) {
		final Thread thread = Thread.ofVirtual().name(name).unstarted(() -> {
			if (sessionInfo != null) sessionInfo.assignThread();
			try {
				runnable.run();
			} finally {
				if (sessionInfo != null) SessionInfo.unassignThread();
			}
		});
		thread.setContextClassLoader(classLoader);
		return thread;
	}

	/**
	 * Starts a thread of this group with the name, prefixed by the group's name.
	 */
	public Thread startThread(Runnable runnable, String threadName) {
		final Thread thread = createThread(runnable);
		thread.setName(name + "-" + threadName);
		thread.start();
		return thread;
	}

	/**
	 * Starts a thread of this group; the priority is not used by virtual threads.
	 */
	public Thread startThread(Runnable runnable, String threadName, int priority) {
		return startThread(runnable, threadName);
	}

	@Override
	public String toString() {
		return "VirtualThreadGroup[" + type + "," + name + "]";
	}
}
