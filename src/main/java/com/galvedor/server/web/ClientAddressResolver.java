package com.galvedor.server.web;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Finds the address of a client behind reverse proxies: the address a proxy forwards, in a
 * {@code Forwarded} header (RFC 7239) or else an {@code X-Forwarded-For} header, is believed only
 * from a proxy the trusted proxies name.
 */
public final class ClientAddressResolver {

	private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

	private ClientAddressResolver() {
	}

	/**
	 * Where the address of a resolution comes from.
	 */
	public enum Source {
		/** No address is known. */
		NONE,
		/** The peer of the connection. */
		PEER,
		/** A {@code Forwarded} header. */
		FORWARDED,
		/** An {@code X-Forwarded-For} header. */
		X_FORWARDED_FOR
	}

	/**
	 * The address of a client and where it comes from.
	 *
	 * @param address The address, null when none is known.
	 * @param source Where the address comes from.
	 */
	public record Resolution(InetAddress address, Source source) {
	}

	/**
	 * The forwarding headers of a request: every appearance of each, in transmission order.
	 *
	 * @param forwarded The {@code Forwarded} headers.
	 * @param xForwardedFor The {@code X-Forwarded-For} headers.
	 */
	public record ForwardedHeaders(List<String> forwarded, List<String> xForwardedFor) {

		/** No forwarding headers. */
		public static final ForwardedHeaders EMPTY = new ForwardedHeaders(List.of(), List.of());

		public ForwardedHeaders {
			forwarded = forwarded != null ? List.copyOf(forwarded) : List.of();
			xForwardedFor = xForwardedFor != null ? List.copyOf(xForwardedFor) : List.of();
		}
	}

	/**
	 * The proxies whose forwarded address is believed: IP addresses and prefixes
	 * ({@code 10.0.0.0/8}, {@code fd00::/8}), separated by commas or blanks.
	 */
	public static final class TrustedProxies {

		private final List<byte[]> networks;

		private final List<Integer> prefixes;

		private final int rejectedCount;

		private TrustedProxies(List<byte[]> networks, List<Integer> prefixes, int rejectedCount) {
			this.networks = networks;
			this.prefixes = prefixes;
			this.rejectedCount = rejectedCount;
		}

		/**
		 * @param setting The setting, may be null.
		 * @return The proxies the setting names; its entries that are no IP address or prefix are
		 *         counted as rejected.
		 */
		public static TrustedProxies parse(String setting) {
			List<byte[]> networks = new ArrayList<>();
			List<Integer> prefixes = new ArrayList<>();
			int rejected = 0;
			if (setting != null) {
				for (String entry : setting.split("[,\\s]+")) {
					if (entry.isEmpty()) {
						continue;
					}
					int slash = entry.indexOf('/');
					InetAddress address = parseAddress(slash < 0 ? entry : entry.substring(0, slash));
					int bits = address == null ? -1 : address.getAddress().length * 8;
					int prefix = bits;
					if (address != null && slash >= 0) {
						try {
							prefix = Integer.parseInt(entry.substring(slash + 1));
						} catch (NumberFormatException e) {
							prefix = -1;
						}
					}
					if (address == null || prefix < 0 || prefix > bits) {
						rejected++;
					} else {
						networks.add(address.getAddress());
						prefixes.add(prefix);
					}
				}
			}
			return new TrustedProxies(networks, prefixes, rejected);
		}

		/**
		 * @return Whether no proxy is named.
		 */
		public boolean isEmpty() {
			return networks.isEmpty();
		}

		/**
		 * @return The number of entries that are no IP address or prefix.
		 */
		public int getRejectedCount() {
			return rejectedCount;
		}

		/**
		 * @return Whether the address is of a trusted proxy.
		 */
		public boolean contains(InetAddress address) {
			if (address == null) {
				return false;
			}
			byte[] a = address.getAddress();
			for (int i = 0; i < networks.size(); i++) {
				byte[] n = networks.get(i);
				if (n.length == a.length && matches(n, a, prefixes.get(i))) {
					return true;
				}
			}
			return false;
		}

		private static boolean matches(byte[] network, byte[] address, int prefix) {
			int full = prefix / 8;
			for (int i = 0; i < full; i++) {
				if (network[i] != address[i]) {
					return false;
				}
			}
			int rest = prefix % 8;
			if (rest == 0) {
				return true;
			}
			int mask = 0xFF << (8 - rest) & 0xFF;
			return (network[full] & mask) == (address[full] & mask);
		}
	}

	/**
	 * Resolves the address of a client: the peer, unless it is a trusted proxy. Then the addresses
	 * the proxies forward are walked from the nearest: the first one that is no trusted proxy is
	 * the client. When the forwarded list ends early or holds an entry that is no address, the
	 * last address believed is the client.
	 *
	 * @param peer The peer of the connection, may be null.
	 * @param headers The forwarding headers, may be null.
	 * @param trustedProxies The trusted proxies, may be null for none.
	 * @return The resolution.
	 */
	public static Resolution resolve(InetAddress peer, ForwardedHeaders headers, TrustedProxies trustedProxies) {
		if (peer == null) {
			return new Resolution(null, Source.NONE);
		}
		if (headers == null || trustedProxies == null || !trustedProxies.contains(peer)) {
			return new Resolution(peer, Source.PEER);
		}
		Source source = Source.FORWARDED;
		List<String> chain = forwardedFor(headers.forwarded());
		if (chain.isEmpty()) {
			source = Source.X_FORWARDED_FOR;
			chain = new ArrayList<>();
			for (String header : headers.xForwardedFor()) {
				for (String entry : header.split(",")) {
					chain.add(entry.trim());
				}
			}
		}
		InetAddress client = peer;
		Source clientSource = Source.PEER;
		for (int i = chain.size() - 1; i >= 0; i--) {
			InetAddress forwarded = parseAddress(stripPort(chain.get(i)));
			if (forwarded == null) {
				break;
			}
			client = forwarded;
			clientSource = source;
			if (!trustedProxies.contains(forwarded)) {
				break;
			}
		}
		return new Resolution(client, clientSource);
	}

	/**
	 * @return The {@code for} parameters of the {@code Forwarded} headers, in order.
	 */
	private static List<String> forwardedFor(List<String> headers) {
		List<String> list = new ArrayList<>();
		for (String header : headers) {
			for (String element : header.split(",")) {
				for (String pair : element.split(";")) {
					int eq = pair.indexOf('=');
					if (eq > 0 && pair.substring(0, eq).trim().equalsIgnoreCase("for")) {
						String value = pair.substring(eq + 1).trim();
						if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
							value = value.substring(1, value.length() - 1);
						}
						list.add(value);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Removes the port of a forwarded node: {@code [2001:db8::1]:4711} and {@code 192.0.2.1:80}.
	 */
	private static String stripPort(String node) {
		if (node.startsWith("[")) {
			int end = node.indexOf(']');
			return end > 0 ? node.substring(1, end) : node;
		}
		int colon = node.indexOf(':');
		return colon > 0 && node.indexOf(':', colon + 1) < 0 ? node.substring(0, colon) : node;
	}

	/**
	 * Parses an IP address literal, never a host name.
	 *
	 * @return The address, null when the text is no IP address.
	 */
	static InetAddress parseAddress(String text) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		if (IPV4.matcher(text).matches()) {
			for (String octet : text.split("\\.")) {
				if (Integer.parseInt(octet) > 255) {
					return null;
				}
			}
		} else if (text.indexOf(':') < 0) {
			return null;
		}
		try {
			return InetAddress.getByName(text);
		} catch (UnknownHostException | SecurityException e) {
			return null;
		}
	}

	/**
	 * @return The address as text: the dotted form of IPv4, the shortest form of IPv6 with its
	 *         scope, "-" for none.
	 */
	public static String toText(InetAddress address) {
		if (address == null) {
			return "-";
		}
		if (!(address instanceof Inet6Address v6)) {
			return address.getHostAddress();
		}
		byte[] b = v6.getAddress();
		int[] groups = new int[8];
		for (int i = 0; i < 8; i++) {
			groups[i] = (b[2 * i] & 0xFF) << 8 | b[2 * i + 1] & 0xFF;
		}
		// The longest run of two or more zero groups is shortened to "::", the first one on a tie
		int bestStart = -1, bestLength = 1;
		for (int i = 0; i < 8;) {
			if (groups[i] != 0) {
				i++;
				continue;
			}
			int j = i;
			while (j < 8 && groups[j] == 0) {
				j++;
			}
			if (j - i > bestLength) {
				bestStart = i;
				bestLength = j - i;
			}
			i = j;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			if (i == bestStart) {
				sb.append("::");
				i += bestLength - 1;
				continue;
			}
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':') {
				sb.append(':');
			}
			sb.append(Integer.toHexString(groups[i]));
		}
		if (v6.getScopedInterface() != null) {
			sb.append('%').append(v6.getScopedInterface().getName());
		} else if (v6.getScopeId() != 0) {
			sb.append('%').append(v6.getScopeId());
		}
		return sb.toString();
	}

	/**
	 * @return Whether the address is private or local: loopback, link-local, site-local, unique
	 *         local (fc00::/7), shared (100.64.0.0/10) or the wildcard.
	 */
	public static boolean isPrivateOrLocal(InetAddress address) {
		if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
				|| address.isSiteLocalAddress()) {
			return true;
		}
		byte[] b = address.getAddress();
		if (b.length == 16) {
			return (b[0] & 0xFE) == 0xFC;
		}
		return (b[0] & 0xFF) == 100 && (b[1] & 0xC0) == 64;
	}
}
