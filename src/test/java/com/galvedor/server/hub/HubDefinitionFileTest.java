/*
 * Tests parsing of hub definition text. The helper encodes a string as UTF-8 and parses it under
 * the name "hub.def". One test checks that refused lines are reported while every other setting
 * still takes effect. The other checks which differences between two parsed files make them a
 * different election.
 */
package com.galvedor.server.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class HubDefinitionFileTest {

	private static HubDefinitionFile.Parsed parse(String text) {
		// The text goes in as UTF-8 bytes, so the leading byte order mark in the first test
		// reaches the parser as the bytes a file would hold.
		return HubDefinitionFile.parse(text.getBytes(StandardCharsets.UTF_8), "hub.def");
	}

	@Test
	void refusedLinesLeaveTheRestOfTheFileInForce() {
		HubDefinitionFile.Parsed p = parse("""
				\uFEFF# comment
				[hub]
				name = prod
				lease = 20
				margin = ten
				policy = sticky
				[allow]
				https://www.example.com
				www.example.com
				[members]
				a = https://a:8443 principal=true
				b = https://b:8443
				a = https://other:8443 principal=true
				c = https://c:8443 leader=yes
				""");
		assertTrue(p.isUsable());
		assertTrue(p.hasSevere());
		// Four diagnostics, one for each refused line: margin = ten, the bare host in [allow], the
		// second a, and c with leader=yes.
		assertEquals(4, p.diagnostics.size(), p.diagnostics::toString);
		assertEquals("prod", p.name);
		assertEquals(20, p.lease);
		// margin = ten is refused, so 10 is the value the parser keeps when that line is refused.
		assertEquals(10, p.margin);
		assertEquals(HubDefinitionFile.Policy.STICKY, p.policy);
		assertEquals(List.of("https://www.example.com"), p.origins);
		// The second a does not replace the first, and c is left out entirely rather than kept
		// without its unknown option.
		assertEquals(List.of(new HubDefinitionFile.Member("a", "https://a:8443", true), new HubDefinitionFile.Member("b", "https://b:8443", false)),
				p.members);
		// Only a carries principal=true, so it is the only eligible member.
		assertEquals(List.of(p.member("a")), p.eligible());
		assertNull(p.member("c"));
	}

	@Test
	void aFileWithoutHubNameIsNotUsableAndTheElectionComparesMembersAndPolicy() {
		HubDefinitionFile.Parsed noName = parse("lease = 5\n[members]\na = https://a principal=true\n");
		assertFalse(noName.isUsable());
		assertTrue(noName.hasSevere());
		HubDefinitionFile.Parsed one = parse("[hub]\nname = h\nlease = 30\n[members]\na = https://a principal=true\n");
		// The files differ in lease and in having a hub name yet hold the same election, so
		// neither counts, while the policy and the principal flags of members do.
		assertTrue(one.sameElection(noName));
		assertFalse(one.sameElection(parse("[hub]\nname = h\npolicy = sticky\n[members]\na = https://a principal=true\n")));
		assertFalse(one.sameElection(parse("[hub]\nname = h\n[members]\na = https://a\n")));
		assertFalse(one.sameElection(null));
	}
}
