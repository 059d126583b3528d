package com.galvedor.geo;

import com.galvedor.virtual.VirtualThreadGroup;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * A provider that finds the region of IP addresses, and the registry of the providers: the first
 * one registered is the default.
 */
public abstract class RegionLocationService {

	/** The providers by name, in the order of their registration. */
	private static final Map<String, RegionLocationService> providers = new LinkedHashMap<>();

	private final String name;

	private final long requestTimeoutMs;

	private volatile boolean synchronous;

	private volatile boolean cacheErrors;

	/** The regions found, by address; null without cache. */
	private volatile Map<String, RegionLocation> cache;

	/**
	 * @param requestTimeoutMs how long a lookup made in the background may take
	 */
	protected RegionLocationService(String name, long requestTimeoutMs) {
		this.name = name;
		this.requestTimeoutMs = requestTimeoutMs;
	}

	/**
	 * @param cacheSize the number of regions kept, 0 for none
	 * @param cacheErrors whether failed lookups are kept too
	 * @param synchronous whether lookups are made at once in the caller's thread (a local
	 *            database) rather than in the background (a web service)
	 */
	public void configure(int cacheSize, boolean cacheErrors, boolean synchronous) {
		this.cacheErrors = cacheErrors;
		this.synchronous = synchronous;
		this.cache = cacheSize <= 0 ? null : new LinkedHashMap<String, RegionLocation>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, RegionLocation> eldest) {
				return size() > cacheSize;
			}
		};
	}

	/**
	 * @return whether lookups can be made now
	 */
	protected abstract boolean isAvailable();

	/**
	 * Looks the address up.
	 *
	 * @param ip the address as text
	 * @return the region, or the error of the lookup
	 */
	protected abstract RegionLocation request(String ip);

	/**
	 * Starts the lookup of an address, or answers it from the cache.
	 */
	public HostNameRegionLocation createRegionLocation(InetAddress address) {
		String ip = address.getHostAddress();
		Map<String, RegionLocation> cache = this.cache;
		RegionLocation cached;
		if (cache != null) {
			synchronized (cache) {
				cached = cache.get(ip);
			}
			if (cached != null) {
				return new HostNameRegionLocation(CompletableFuture.completedFuture(cached));
			}
		}
		if (!isAvailable()) {
			return new HostNameRegionLocation(CompletableFuture.completedFuture(new RegionLocation(ip, name + ": not available")));
		}
		CompletableFuture<RegionLocation> answer = new CompletableFuture<>();
		Runnable lookup = () -> {
			RegionLocation location;
			try {
				location = request(ip);
			} catch (RuntimeException e) {
				location = new RegionLocation(ip, name + ": " + e);
			}
			if (cache != null && (cacheErrors || !location.hasError())) {
				synchronized (cache) {
					cache.put(ip, location);
				}
			}
			answer.complete(location);
		};
		if (synchronous) {
			lookup.run();
		} else {
			answer.completeOnTimeout(new RegionLocation(ip, name + ": no answer within " + requestTimeoutMs + " ms"),
					requestTimeoutMs, TimeUnit.MILLISECONDS);
			VirtualThreadGroup.getSystemVirtualThreadGroup().startThread(lookup, "RegionLocation-" + name);
		}
		return new HostNameRegionLocation(answer);
	}

	/**
	 * Registers providers; one of a name already registered replaces it. The first provider
	 * registered is the default.
	 */
	public static void initialize(RegionLocationService... services) {
		synchronized (providers) {
			for (RegionLocationService service : services) {
				providers.put(service.name, service);
			}
		}
	}

	/**
	 * @param name the name of the provider, null for the default
	 * @throws IllegalStateException when no provider is registered
	 * @throws IllegalArgumentException when no provider has the name
	 */
	public static RegionLocationService getInstance(String name) {
		synchronized (providers) {
			if (providers.isEmpty()) {
				throw new IllegalStateException("No region location provider is registered");
			}
			RegionLocationService service = name == null ? providers.values().iterator().next() : providers.get(name);
			if (service == null) {
				throw new IllegalArgumentException("No region location provider " + name);
			}
			return service;
		}
	}

	/**
	 * @return the names of the providers, in the order of their registration
	 */
	public static String[] getNames() {
		synchronized (providers) {
			return new ArrayList<>(providers.keySet()).toArray(new String[0]);
		}
	}

	/**
	 * @return the name of the default provider, null when none is registered
	 */
	public static String getDefaultName() {
		synchronized (providers) {
			return providers.isEmpty() ? null : providers.keySet().iterator().next();
		}
	}
}
