/*
 * Checks the track-list parser. parse returns a canonical form or throws ParseException: keywords
 * and units are lower-cased, spaces inside functions are dropped and needless digits are removed.
 * validate returns the error text or null, and its boolean selects the rules for implicit tracks.
 */
package com.galvedor.prop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

class CSSGridTracksTest {

	@Test
	void parsesAndCanonicalizesATrackList() throws ParseException {
		CSSGridTracks tracks = CSSGridTracks.parse(" 01.50PX\trepeat( 3 , 1fr 2FR ) minmax(min-content, 1fr) fit-content(20%) 0 auto ");
		assertEquals("1.5px repeat(3,1fr 2fr) minmax(min-content,1fr) fit-content(20%) 0 auto", tracks.toString());
		// The count is 11: one length, then repeat giving 3 times 2 tracks, then minmax,
		// fit-content, 0 and auto. An auto-fill repeat has no fixed count, which is reported as
		// -1.
		assertEquals(11, tracks.getTrackCount());
		CSSGridTracks auto = CSSGridTracks.parse("repeat(auto-fill,minmax(100px,1fr)) 10px");
		assertEquals(-1, auto.getTrackCount());
		assertNull(CSSGridTracks.validate("auto 1fr", true));
	}

	@Test
	void refusesWhatTheGrammarDoesNotAllow() {
		// Columns in the messages count from 1. In 1fr2fr, the 2 that lacks a space before it is
		// character 4.
		assertEquals("Expected a space between tracks (column 4)",
				assertThrows(ParseException.class, () -> CSSGridTracks.parse("1fr2fr")).getMessage());
		assertEquals("repeat() is not allowed in an implicit track size (column 1)",
				CSSGridTracks.validate("repeat(2,10px)", true));
		assertEquals("With repeat(auto-fill) or repeat(auto-fit), every other track must have a fixed size"
				+ " (a length, or minmax() with a length), not 1fr (column 1)",
				CSSGridTracks.validate("repeat(auto-fill,100px) 1fr", false));
		assertEquals("The minimum of minmax() cannot be a flexible length (fr): 1fr (column 8)",
				CSSGridTracks.validate("minmax(1fr,2fr)", false));
	}
}
