/*
 * Tests how a PropFactory maps a descriptor name to a class. A props.xml entry names one class for
 * the server and one for the client, and the constructor argument picks which of them is built: 1
 * gives the server class, 0 the client class. The same definitions let loadPropTree turn a Port
 * element into an IntProp, while an element with no definition makes loading fail with
 * PropException.
 */
package com.galvedor.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropFactoryTest {

	@Test
	void buildsThePropertyClassNamedInADescriptor(@TempDir File dir) throws Exception {
		final File descriptors = new File(dir, "props.xml");
		Files.writeString(descriptors.toPath(), "<props><prop name=\"Port\" server=\"com.galvedor.prop.IntProp\" client=\"com.galvedor.prop.LongProp\" jsClient=\"PortJS\"/></props>");
		final PropFactory server = new PropFactory(1);
		server.loadPropDefinitions(null, descriptors.toURI().toURL(), getClass().getClassLoader());

		final GProp<?> port = server.createProp("Port", Atom.get("port"));
		assertInstanceOf(IntProp.class, port);
		assertEquals("port", port.getPropName());
		// Maps each server-side class name to the jsClient name given for it in the descriptor.
		assertEquals(Map.of(IntProp.class.getName(), "PortJS"), server.createClientClassNameMap(true));

		final String tree = "<props><prop class=\"com.galvedor.prop.PropCnr\" name=\"cfg\"><Port name=\"http\">8080</Port></prop></props>";
		// The outer prop element names its class directly in its class attribute, while the inner
		// Port element is looked up through the loaded definitions.
		final PropCnr cfg = server.loadPropTree(null, "cfg.xml", new ByteArrayInputStream(tree.getBytes(StandardCharsets.UTF_8)), false);
		assertEquals(8080, cfg.getProp("http", IntProp.class).getInt());

		final PropFactory client = new PropFactory(0);
		client.loadPropDefinitions(null, descriptors.toURI().toURL(), getClass().getClassLoader());
		assertInstanceOf(LongProp.class, client.createProp("Port", Atom.get("port")));

		final String unknown = "<props><Gauge name=\"g\">1</Gauge></props>";
		assertThrows(PropException.class, () -> server.loadPropTree(null, "g.xml", new ByteArrayInputStream(unknown.getBytes(StandardCharsets.UTF_8)), false));
	}
}
