package com.galvedor.text;

/**
 * Holds the {@link IKStringInfoProvider} that KStrings use when they are rendered without one.
 * One holder is installed process-wide.
 */
public class DefaultInfoHolder {

	private static volatile DefaultInfoHolder holder;

	private final IKStringInfoProvider provider;

	public DefaultInfoHolder(IKStringInfoProvider provider) {
		this.provider = provider;
	}

	/**
	 * @return the provider of this holder, may be null
	 */
	public IKStringInfoProvider getKStringInfoProvider() {
		return provider;
	}

	/**
	 * Replaces the process-wide holder.
	 */
	public static void setKStringInfoProviderHolder(DefaultInfoHolder newHolder) {
		holder = newHolder;
	}

	/**
	 * @return the provider of the process-wide holder, or null if none is installed
	 */
	static IKStringInfoProvider getDefaultProvider() {
		final DefaultInfoHolder h = holder;
		return h != null ? h.getKStringInfoProvider() : null;
	}
}
