/*
 * Checks a container that stands in for another: a view built over vs shows that container's props
 * live, hides those its filter rejects, and writes through only when its writable flag is set.
 * When the container it follows is disposed, the view is handed to the removal callback.
 */
package com.galvedor.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProxyPropCnrTest {

	@Test
	void proxyFollowsItsContainerAndChangesItOnlyWhenWritable() throws Exception {
		final PropCnr vs = new PropCnr(Atom.get("vs"));
		final PropCnr person = new PropCnr(Atom.get("person"));
		vs.addProp(person);
		person.setString("name", "Ann");
		person.setString("$secret", "x");
		final List<ProxyPropCnr> removed = new ArrayList<>();
		// The third argument is false here and true for the editor below. The filter hides every
		// prop whose name starts with $, and removed::add records each proxy that is dropped.
		final ProxyPropCnr viewer = new ProxyPropCnr(Atom.get("viewer"), vs, false, true, removed::add, p -> !p.getPropName().startsWith("$"));

		final PropCnr copy = viewer.getProp("person", PropCnr.class);
		assertEquals("Ann", copy.getString("name"));
		assertNull(copy.getProp("$secret"), "the implementor hides it");
		person.setString("name", "Bo");
		person.setInt("age", 7);
		assertEquals("Bo", copy.getString("name"));
		assertEquals(7, copy.getInt("age"));

		copy.setString("name", "Cy");
		assertEquals("Bo", person.getString("name"), "a read-only proxy leaves its container");
		final ProxyPropCnr editor = new ProxyPropCnr(Atom.get("editor"), vs, true, true, null, null);
		editor.getProp("person", PropCnr.class).setString("name", "Di");
		assertEquals("Di", person.getString("name"));

		vs.dispose();
		// Only the viewer is reported, because the editor was built with a null callback.
		assertEquals(List.of(viewer), removed);
	}
}
