/*
 * Tests property trees: change events and the changed flag, saving to XML and loading back,
 * read-only containers, failed value conversions and cloning. In the first test a listener on the
 * root records each event as "id:name", and the tree is written with XMLUtilities through a
 * PropFactory using its default definitions, then loaded back from the file.
 */
package com.galvedor.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.XMLUtilities;
import com.galvedor.text.KString;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropTreeTest {

	@Test
	void changedTreeIsSavedToItsFileAndLoadsBackWithListenersSeeingEachChange(@TempDir File dir) throws Exception {
		final PropCnr root = new PropCnr(Atom.get("settings"));
		final TextTable texts = new TextTable(Atom.get("texts"));
		root.addProp(texts);
		// Resetting after texts is added means only the edits below mark the tree as changed.
		root.resetChangedTree();
		final List<String> seen = new ArrayList<>();
		root.addPropListener(e -> seen.add(e.getEventID() + ":" + e.getEventTarget().getPropName()));

		root.setString("$dbHost", "db.local");
		root.setInt("$dbPort", 1527);
		root.setBool("$gzip", true);
		root.setLong("$maxServerKeyAge", 30L);
		// Events from props inside texts reach the root listener as well, and the language code
		// shows up as a prop named $lang.
		texts.setLanguageCode("en");
		texts.addProp(new KStringProp(Atom.get("title"), new KString(KString.Type.HTML, "<b>Hello</b>")));
		final StringMapProp custom = new StringMapProp(Atom.get("customApp"));
		root.addProp(custom);
		// The value holds an equals sign and a newline, so the XML round trip must keep both.
		custom.put("signIn.strong.count", "2=x\ny");
		assertFalse(root.setInt("$dbPort", 1527), "an equal value is no change");

		// Each newly added or created prop gave one event with id 2, the put into the existing
		// customApp map gave id 1, and the equal setInt gave none.
		assertEquals(List.of("2:$dbHost", "2:$dbPort", "2:$gzip", "2:$maxServerKeyAge", "2:$lang", "2:title", "2:customApp", "1:customApp"), seen);
		assertTrue(root.isChangedTree());
		root.resetChangedTree();
		assertFalse(root.isChangedTree());
		root.setString("$dbHost", "db2.local");
		assertTrue(root.isChangedTree());

		final PropFactory factory = new PropFactory(1);
		factory.loadPropDefinitions();
		final File file = new File(dir, "settings.xml");
		XMLUtilities.saveXMLDocument(factory.createDocument(root), file);
		final PropCnr loaded = factory.loadPropTree(null, file, true);

		// A tree fresh from its file starts out unchanged.
		assertFalse(loaded.isChangedTree());
		assertEquals("db2.local", loaded.getString("$dbHost"));
		assertEquals(1527, loaded.getInt("$dbPort"));
		assertTrue(loaded.getBool("$gzip"));
		assertEquals(30L, loaded.getLong("$maxServerKeyAge"));
		assertEquals("2=x\ny", loaded.getProp("customApp", StringMapProp.class).getValue("signIn.strong.count"));
		final TextTable loadedTexts = loaded.getProp("texts", TextTable.class);
		assertEquals("en", loadedTexts.getLanguageCode());
		// The title keeps its HTML type through saving, and getPlainTextID drops the tags:
		// "<b>Hello</b>" becomes "Hello".
		assertTrue(loadedTexts.getText("title").isHTML());
		assertEquals("Hello", loadedTexts.getPlainTextID("title", null));
	}

	@Test
	void readOnlyContainerRefusesChanges() throws Exception {
		final PropCnr root = new PropCnr(Atom.get("root"));
		root.setString("a", "1");
		root.setPropReadOnly(true);
		// setPropValue and addProp refuse with PropException, while the convenience setter
		// setString throws IllegalStateException; in every case the value stays "1".
		assertThrows(PropException.class, () -> root.getProp("a", StringProp.class).setPropValue("2"));
		assertThrows(PropException.class, () -> root.addProp(new IntProp(Atom.get("b"), 1)));
		assertThrows(IllegalStateException.class, () -> root.setString("a", "3"));
		assertEquals("1", root.getString("a"));
	}

	@Test
	void valueThatDoesNotConvertRaisesValueConversionException() throws Exception {
		final IntProp port = new IntProp(Atom.get("port"));
		// Blanks around the number are trimmed before parsing.
		assertEquals(8080, port.convertPropValue(" 8080 "));
		assertThrows(ValueConversionException.class, () -> port.convertPropValue("eighty"));
		// "yes" is not accepted as the text of a boolean.
		assertThrows(ValueConversionException.class, () -> new BoolProp(Atom.get("b")).fromElementString("yes"));
		final PropCnr cnr = new PropCnr(Atom.get("c"));
		// The conversion failure comes wrapped in an IllegalArgumentException, and no prop named n
		// is left behind in the container.
		final IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> cnr.setPropValue("n", 1.5d, IntProp.class));
		assertInstanceOf(ValueConversionException.class, e.getCause());
		assertEquals(0, cnr.getPropCount());
	}

	@Test
	void copyHasItsOwnValuesAndPredefinedProps() throws Exception {
		final ClientProps props = new ClientProps(Atom.get("client"));
		props.getClientEnv().put("k", "v");
		// The clone has its own client environment: a put on the copy leaves the original value at
		// "v".
		final ClientProps copy = props.clone();
		copy.getClientEnv().put("k", "w");
		assertEquals("v", props.getClientEnv().getValue("k"));
		assertEquals("w", copy.getClientEnv().getValue("k"));
	}
}
