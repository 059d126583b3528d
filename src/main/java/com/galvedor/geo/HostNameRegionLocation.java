package com.galvedor.geo;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * The lookup of the region of one address by a {@link RegionLocationService} provider, answered at
 * once or later.
 */
public class HostNameRegionLocation {

	private final CompletableFuture<RegionLocation> answer;

	HostNameRegionLocation(CompletableFuture<RegionLocation> answer) {
		this.answer = answer;
	}

	/**
	 * The region, at once when it is known, else after waiting up to the timeout. A region that
	 * comes later, after this method returned null or threw, goes to the callback.
	 *
	 * @param timeoutMs how long to wait at most, in milliseconds; 0 or less does not wait
	 * @param callback receives the region that comes later, may be null
	 * @return the region, null when it is not known yet and no wait was asked
	 * @throws TimeoutException when it did not come within the timeout
	 */
	public RegionLocation getInfo(long timeoutMs, Consumer<RegionLocation> callback)
			throws InterruptedException, TimeoutException {
		RegionLocation location = answer.getNow(null);
		if (location == null && timeoutMs > 0) {
			try {
				location = answer.get(timeoutMs, TimeUnit.MILLISECONDS);
			} catch (ExecutionException e) {
				throw new IllegalStateException(e.getCause());
			} catch (TimeoutException e) {
				if (callback != null) {
					answer.thenAccept(callback);
				}
				throw e;
			}
		}
		if (location == null && callback != null) {
			answer.thenAccept(callback);
		}
		return location;
	}
}
