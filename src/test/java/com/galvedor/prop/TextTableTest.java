/*
 * Exercises text tables that derive from one another by language. Each table names its base
 * through a DERIVES reference, and resolveReferences links the tables. A lookup by key and
 * language code walks down to the most specific derived table and falls back to the base when the
 * key is absent there. The test also checks what becomes of the links when a derivation reference
 * stops resolving.
 */
package com.galvedor.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galvedor.text.KString;

import org.junit.jupiter.api.Test;

class TextTableTest {

	/**
	 * Builds a table, sets its language and adds a DERIVES reference when derives is non-null. It
	 * then reads entries as key and text pairs, so their count must be even, and adds the table to
	 * dir.
	 */
	private static TextTable table(PropCnr dir, String name, String lang, String derives, String... entries) throws Exception {
		final TextTable tt = new TextTable(Atom.get(name));
		tt.setLanguageCode(lang);
		if(derives != null)
			tt.addProp(new TextTableReference(Atom.DERIVES, derives));
		for(int i = 0; i < entries.length; i += 2)
			tt.addProp(new KStringProp(Atom.get(entries[i]), KString.newPlainKString(entries[i + 1])));
		dir.addProp(tt);
		return tt;
	}

	@Test
	void textsAreFoundByKeyAndLanguageThroughDerivation() throws Exception {
		final PropCnr dir = new PropCnr(Atom.get("text"));
		final TextTable en = table(dir, "texts", "en", null, "ok", "OK", "bye", "Goodbye", "ref", "{tt=\"bye\"}!");
		final TextTable de = table(dir, "texts-de", "de", "/texts", "bye", "Tschüss");
		final TextTable ch = table(dir, "texts-de-CH", "de-CH", "/texts-de", "bye", "Ade");
		dir.resolveReferences(true);

		assertSame(en, de.getDerives());
		assertSame(de, ch.getDerives());
		assertEquals("texts", de.getDerivesReference().substring(1));
		// The language code matches without regard to case. de-AT has no table of its own, so it
		// falls back to the plain de table on the next line.
		assertSame(ch, en.getDerivedTextTableRecursive("DE-ch"));
		assertSame(de, en.getDerivedTextTableRecursive("de-AT"));
		assertNull(en.getDerivedTextTableRecursive("fr"));

		assertEquals("Ade", en.getTextID("bye", "de-CH").getRawString());
		assertEquals("Tschüss", en.getTextID("bye", "de-AT").getRawString());
		// Missing in the derived tables: the base language answers.
		assertEquals("OK", ch.getTextID("ok").getRawString());
		assertEquals("OK", en.getPlainTextID("ok", "de-CH", "?", null));
		assertEquals("fallback", en.getPlainTextID("none", "de", "fallback", null));
		// A tag names an entry of the table, resolved in the language.
		assertEquals("Ade!", en.getTextID("ref").getPLAINString(en, "de-CH"));

		// A reference that no longer resolves breaks the derivation.
		de.getProp(Atom.DERIVES, TextTableReference.class).setPropValue(new ReferenceString("/nowhere"));
		// With the reference pointing nowhere, resolving again leaves de without a base, so en no
		// longer finds any de table.
		dir.resolveReferences(false);
		assertNull(de.getDerives());
		assertNull(en.getDerivedTextTableRecursive("de"));
		assertThrows(IllegalArgumentException.class, () -> en.setLanguageCode("xx-nowhere"));
	}

	@Test
	void aGrandchildResolvedBeforeItsParentIsFoundFromTheRoot() throws Exception {
		// The tables are added child first, so the grandchild is resolved before its parent is
		// linked to the root. The root must still find it.
		final PropCnr dir = new PropCnr(Atom.get("text"));
		final TextTable ch = table(dir, "texts-de-CH", "de-CH", "/texts-de");
		final TextTable de = table(dir, "texts-de", "de", "/texts");
		final TextTable en = table(dir, "texts", "en", null);
		dir.resolveReferences(true);

		assertSame(de, ch.getDerives());
		assertSame(ch, en.getDerivedTextTableRecursive("de-CH"));
	}
}
