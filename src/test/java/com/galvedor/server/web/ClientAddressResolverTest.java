/*
 * Checks how the resolver picks a client address from three inputs: the connecting peer, the
 * Forwarded and X-Forwarded-For header values, and a parsed list of trusted proxies. It also
 * checks the resolver's text form of addresses and its private-range test. The second test checks
 * the warning text for ports marked as secured by a front end, when the proxy setting is absent,
 * unusable or partly malformed.
 */
package com.galvedor.server.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.comm.PortConfig;
import com.galvedor.server.prop.WebServerPortConfig;

import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClientAddressResolverTest {

	@Test
	void theForwardedAddressIsBelievedOnlyFromTrustedProxies() throws Exception {
		InetAddress proxy = InetAddress.getByName("10.1.2.3");
		// Of the four entries, the host name and the /40 prefix, which is longer than IPv4's 32
		// bits, are the two rejected.
		ClientAddressResolver.TrustedProxies trusted = ClientAddressResolver.TrustedProxies.parse("10.0.0.0/8, 192.0.2.7 proxy.example 10.0.0.0/40");
		assertEquals(2, trusted.getRejectedCount());
		var headers = new ClientAddressResolver.ForwardedHeaders(List.of("for=198.51.100.9;proto=https, for=\"192.0.2.7:8080\""),
				List.of("203.0.113.5"));
		// The nearest untrusted node of the Forwarded chain is the client; X-Forwarded-For is not read.
		var r = ClientAddressResolver.resolve(proxy, headers, trusted);
		assertEquals(InetAddress.getByName("198.51.100.9"), r.address());
		assertEquals(ClientAddressResolver.Source.FORWARDED, r.source());
		// Without a Forwarded header, X-Forwarded-For is read.
		r = ClientAddressResolver.resolve(proxy, new ClientAddressResolver.ForwardedHeaders(null, List.of("203.0.113.5, 10.9.9.9")), trusted);
		assertEquals(InetAddress.getByName("203.0.113.5"), r.address());
		// An untrusted peer is the client whatever it forwards.
		InetAddress peer = InetAddress.getByName("198.51.100.1");
		assertEquals(peer, ClientAddressResolver.resolve(peer, headers, trusted).address());
		// An entry that is no address ends the walk at the last address believed.
		r = ClientAddressResolver.resolve(proxy, new ClientAddressResolver.ForwardedHeaders(List.of("for=unknown"), null), trusted);
		// With no address believed past the peer, the source stays PEER.
		assertEquals(ClientAddressResolver.Source.PEER, r.source());
		// Without a peer no address results, even though the headers are present.
		assertNull(ClientAddressResolver.resolve(null, headers, trusted).address());

		// The two zero runs are equally long, and only the first one is written as "::".
		assertEquals("2001:db8::1:0:0:1", ClientAddressResolver.toText(InetAddress.getByName("2001:db8:0:0:1:0:0:1")));
		assertEquals("::1", ClientAddressResolver.toText(InetAddress.getByName("::1")));
		assertTrue(ClientAddressResolver.isPrivateOrLocal(InetAddress.getByName("fd12::1")));
		assertTrue(ClientAddressResolver.isPrivateOrLocal(InetAddress.getByName("100.64.0.1")));
		assertFalse(ClientAddressResolver.isPrivateOrLocal(InetAddress.getByName("100.128.0.1")));
	}

	@Test
	void aFrontEndSecuredPortIsWarnedOfUntilTheSettingNamesAProxy() {
		WebServerPortConfig config = new WebServerPortConfig(com.galvedor.prop.Atom.get("front"));
		config.setBool(WebServerPortConfig.FRONT_END_SECURED, true);
		// The null slot checks that describe skips empty port entries.
		PortConfig[] ports = { new PortConfig(config, 8080), null };
		// With no setting at all the text reports that no proxy is named.
		assertTrue(FrontEndProxyCheck.describe(ports, null).contains("names no proxy: "));
		// A host name alone is rejected, so the setting names no proxy and one rejected entry is
		// reported.
		assertTrue(FrontEndProxyCheck.describe(ports, "proxy.example").contains("names no proxy (1 of its entries"));
		// One valid and one rejected entry still produce a warning.
		assertTrue(FrontEndProxyCheck.describe(ports, "10.0.0.1, x").contains("has 1 entries"));
		// A single valid address gives null, meaning there is nothing to warn about.
		assertNull(FrontEndProxyCheck.describe(ports, "10.0.0.1"));
		// A port without the front-end flag needs no proxy, so warn returns false even with no
		// setting.
		assertFalse(FrontEndProxyCheck.warn(new PortConfig[] { new PortConfig(new WebServerPortConfig(com.galvedor.prop.Atom.get("plain")), 80) }, null));
	}
}
