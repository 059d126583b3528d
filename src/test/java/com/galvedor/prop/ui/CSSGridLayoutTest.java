package com.galvedor.prop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GUnit;

import org.junit.jupiter.api.Test;

class CSSGridLayoutTest {

	@Test
	void laysOutChildrenByTheParsedTracks() throws Exception {
		UIContainer form = new UIContainer(Atom.get("form"));
		CSSGridLayout grid = new CSSGridLayout(UIContainer.LAYOUT_MGR);
		form.addProp(grid);
		UIComp name = new UIComp(Atom.get("name"));
		UIComp photo = new UIComp(Atom.get("photo"));
		form.getCompsCnr().addProp(name);
		form.getCompsCnr().addProp(photo);

		// the tracks are kept as CSSGridTracks normalizes them; a bad list changes nothing
		grid.setColumns(" repeat( 2 , 1FR ) 120px");
		assertEquals("repeat(2,1fr) 120px", grid.getColumns());
		IllegalArgumentException bad = assertThrows(IllegalArgumentException.class, () -> grid.setColumns("1fr2fr"));
		assertTrue(bad.getMessage().startsWith("columns: "));
		assertEquals("repeat(2,1fr) 120px", grid.getColumns());
		assertThrows(IllegalArgumentException.class, () -> grid.setAutoRows("repeat(2,10px)"));

		// a child without cell data is auto-placed in one cell; a placed child keeps its cell, span and size
		CSSGridData placed = new CSSGridData(Atom.LAYOUT);
		photo.addProp(placed);
		placed.setCell(3, 1);
		placed.setSpan(2, 0);
		placed.setSize(new GUnit(80, GUnit.PX), null, null);
		assertTrue(grid.getLayoutProp(name).isAutoPlaced());
		assertEquals(1, grid.getLayoutProp(name).getSpanX());
		CSSGridData data = grid.getLayoutProp(photo);
		assertEquals(3, data.getColumn());
		assertEquals(2, data.getSpanX());
		assertEquals("80px", data.getWidthUnit().getString());

		// a scrolling grid gives no implicit width: the container itself must have one
		grid.setInt(Atom.HSCROLL, 1);
		assertTrue(form.mustHaveWidth());
		assertThrows(IllegalArgumentException.class, () -> grid.setGap(new GUnit(2, GUnit.CHARS), null));
	}
}
