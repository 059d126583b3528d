package com.galvedor.server.user;

import com.galvedor.SessionInfo;
import com.galvedor.geo.HostNameRegionLocation;
import com.galvedor.geo.RegionLocation;
import com.galvedor.geo.RegionLocationService;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.server.ServerShell;
import com.galvedor.server.ServerShellHolder;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.web.ClientAddressResolver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The address of a client and its geographical place, as far as the region location
 * service knows it. The address is resolved through {@link ClientAddressResolver}, taking
 * forwarded headers of trusted proxies into account. Failures never disturb the caller.
 */
public final class ClientPlace {
	/**
	 * How long, in milliseconds, a lookup waits for the place by default.
	 */
	public static final long PLACE_LOOKUP_MS = 2000;

	/**
	 * Holds only static members and is never instantiated.
	 */
	private ClientPlace() {
	}

	/**
	 * Resolves the address of the client behind a gyro, using the forwarded headers when
	 * the connection came from a trusted proxy.
	 * 
	 * @param gyro
	 *            The gyro of the client; may be none.
	 * @return The resolution.
	 */
	public static ClientAddressResolver.Resolution resolve(IClientSessionGyro gyro) {
		// Everything is inside the try, so any failure yields an unresolved resolution instead of
		// an exception.
		try {
			SessionInfo session = gyro != null ? gyro.getClientSessionInfo() : null;
			// Only an InetSocketAddress yields an address; other kinds of socket address leave the
			// remote address null.
			InetAddress remote = session != null && session.getRemoteAddress() instanceof InetSocketAddress endpoint
					? endpoint.getAddress() : null;
			// Forwarded headers are only available from a ClientSessionGyro; other gyros are
			// resolved from the remote address alone.
			ClientAddressResolver.ForwardedHeaders forwarding = gyro instanceof ClientSessionGyro internal
					? internal.getClientEndPoint().getTransactionProcessor().getForwardedHeaders() : null;
			ServerShell shell = ServerShellHolder.getInstance();
			ServerSettings settings = shell != null ? shell.getServerSettings() : null;
			// Ohne Einstellungen ist kein Proxy vertrauenswürdig.
			return ClientAddressResolver.resolve(remote, forwarding,
					settings != null
							? ClientAddressResolver.TrustedProxies.parse(settings.getGeoTrustedProxies())
							: null);
		} catch (Throwable e) { // defensiv — der Aufrufer bekommt immer eine Auflösung
			return ClientAddressResolver.resolve(null, null, null);
		}
	}

	/**
	 * The address of the client as text.
	 * 
	 * @param gyro
	 *            The gyro of the client; may be none.
	 * @return The address as text, or none if it cannot be resolved.
	 */
	public static String addressOf(IClientSessionGyro gyro) {
		ClientAddressResolver.Resolution resolution = resolve(gyro);
		// An unresolved address gives null, not text.
		return resolution.address() != null
				? ClientAddressResolver.toText(resolution.address()) : null;
	}

	/**
	 * The place for the address, waiting at most {@link #PLACE_LOOKUP_MS} for it.
	 * 
	 * @param address
	 *            The address of the client.
	 * @return The place, or none.
	 */
	public static RegionLocation lookup(InetAddress address) {
		return lookup(address, PLACE_LOOKUP_MS);
	}

	/**
	 * The place for the address, or none for a missing, private or local address, when no
	 * region location service is configured, when the lookup failed or did not answer in
	 * time.
	 * 
	 * @param address
	 *            The address of the client.
	 * @param timeoutMs
	 *            How long to wait at most, in milliseconds; {@code 0} or less does not wait.
	 * @return The place, or none.
	 */
	public static RegionLocation lookup(InetAddress address, long timeoutMs) {
		try {
			// Private and local addresses are never looked up, and without a configured service
			// there is nothing to ask.
			if (address == null || ClientAddressResolver.isPrivateOrLocal(address)
					|| RegionLocationService.getDefaultName() == null) {
				return null;
			}
			HostNameRegionLocation candidate = RegionLocationService.getInstance(null).createRegionLocation(address);
			CompletableFuture<RegionLocation> answer = new CompletableFuture<>();
			// Nur warten, wenn noch keine Antwort da ist.
			RegionLocation location = candidate.getInfo(0, answer::complete);
			// A place already at hand is returned without waiting. Otherwise the call blocks up to
			// timeoutMs, 2000 by default; a TimeoutException is caught below and gives null.
			if (location == null && timeoutMs > 0) {
				location = answer.get(timeoutMs, TimeUnit.MILLISECONDS);
			}
			// A result carrying an error counts as no place.
			return location != null && !location.hasError() ? location : null;
		} catch (InterruptedException e) {
			// The interrupt flag is restored so the caller can still see the interruption.
			Thread.currentThread().interrupt();
			return null;
		} catch (Throwable e) { // defensiv — der Ort ist Beiwerk
			return null;
		}
	}

	/**
	 * The place as text, made of its city, region and country.
	 * 
	 * @param location
	 *            The place, or none.
	 * @return The text, or none.
	 */
	public static String placeOf(RegionLocation location) {
		return location == null ? null
				: SignInRecordStore.placeOf(location.getCity(), location.getRegion(), location.getCountry());
	}
}
