/*
 * Unit tests of LoadBalancerHandler.register, with no network. A Connection fake records the
 * reasons it was closed. register() builds the container a member sends, with a credential
 * answered by the shared KEY. handler() loads a definition with principal p and members a and b.
 * The tests check the build check in normal and development mode, unknown members, the licence
 * count, and how replacing and disposing connections affect the member table.
 */
package com.galvedor.server.loadbalancer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ByteArrayProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.hub.HubClusterKey;
import com.galvedor.server.hub.HubDefinition;
import com.galvedor.server.hub.HubServerProp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadBalancerHandlerTest {

	@TempDir
	Path dir;

	/**
	 * The same KEY answers the challenge in register() and is given to the handler, so every
	 * credential built here matches.
	 */
	static final HubClusterKey KEY = new HubClusterKey(new byte[32]);

	static final byte[] CHALLENGE = new byte[32];

	/** a connection that records its closes */
	static final class Connection implements LoadBalancerHandler.IMemberConnection {

		final List<String> closes = new ArrayList<>();

		@Override
		public String getRemoteDescription() {
			return "test";
		}

		@Override
		public void closeConnection(String reason) {
			closes.add(reason);
		}

		@Override
		public void sendMembers(PropCnr members) {
		}
	}

	/**
	 * The credential is KEY's answer to CHALLENGE for this member id and the run id "r" also
	 * placed in the container.
	 */
	static PropCnr register(String member, String build) {
		PropCnr reg = new PropCnr(Atom.SYSTEM);
		reg.setInt("w", 1);
		reg.setString("member", member);
		reg.setString("run", "r");
		reg.setString("build", build);
		reg.addProp2(new ByteArrayProp(Atom.get("cred"), KEY.answer(CHALLENGE, member, "r")));
		return reg;
	}

	/**
	 * load() reads the definition once, without start(); the licence allows maxServers servers,
	 * and the principal reports build "1.0".
	 */
	LoadBalancerHandler handler(boolean development, int maxServers) throws Exception {
		HubDefinition def = new HubDefinition(Files.writeString(dir.resolve("hub.def"),
				"[hub]\nname = h\n[members]\np = https://p principal=true\na = https://a\nb = https://b\n"), "p");
		def.load();
		return new LoadBalancerHandler(def, KEY, new AllowAllHubLicence(maxServers),
				() -> new LoadBalancerHandler.Facts("1.0", null, null, development), (hub, entry, connected) -> {
				});
	}

	@Test
	void aMemberOfAnotherBuildIsOnlyAdmittedByADevelopmentPrincipal() throws Exception {
		// A member on build "2.0" against a principal on "1.0" is refused with REASON_BUILD,
		// unless the principal runs in development mode; there it is admitted with REASON_BUILD as
		// a warning.
		assertEquals(HubServerProp.REASON_BUILD, handler(false, 10).register(new Connection(), CHALLENGE, register("a", "2.0")).reason());
		LoadBalancerHandler.Verdict verdict = handler(true, 10).register(new Connection(), CHALLENGE, register("a", "2.0"));
		assertTrue(verdict.ok());
		assertEquals(List.of(HubServerProp.REASON_BUILD), verdict.warnings());
		// x is not in the definition's members, so it is refused even in development mode.
		assertEquals(HubServerProp.REASON_UNKNOWN_MEMBER, handler(true, 10).register(new Connection(), CHALLENGE, register("x", "1.0")).reason());
	}

	@Test
	void theLicencedServersCountThePrincipalAndARegistrationAgainReplacesTheConnection() throws Exception {
		// With 2 licensed servers, the principal p takes one and a the other, so b is refused with
		// REASON_SERVERS.
		LoadBalancerHandler handler = handler(false, 2);
		Connection first = new Connection();
		assertTrue(handler.register(first, CHALLENGE, register("a", "1.0")).ok());
		assertEquals(HubServerProp.REASON_SERVERS, handler.register(new Connection(), CHALLENGE, register("b", "1.0")).reason());
		Connection again = new Connection();
		// Registering a again passes despite the full licence, because it replaces a's entry, and
		// the first connection is closed exactly once.
		assertTrue(handler.register(again, CHALLENGE, register("a", "1.0")).ok());
		assertEquals(1, first.closes.size());
		// the old connection's end leaves the member in the table
		handler.onDisposed(first);
		assertEquals(1, handler.buildMembersList().getProp(HubServerProp.P_MEMBERS, PropCnr.class).getPropCount());
		// Only the end of the connection now in place removes the member.
		handler.onDisposed(again);
		assertEquals(0, handler.buildMembersList().getProp(HubServerProp.P_MEMBERS, PropCnr.class).getPropCount());
	}
}
