package com.galvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilitiesTest {

	@Test
	void formatsDurationsAndSizesInEnglish() {
		assertEquals("1 minute", Utilities.formatEnglishDuration(60_000));
		assertEquals("2 hours and 30 minutes", Utilities.formatEnglishDuration(9_000_000));
		assertEquals("1 day, 1 second and 5 milliseconds", Utilities.formatEnglishDuration(86_401_005));
		assertEquals("0 seconds", Utilities.formatEnglishDuration(0));
		assertEquals("1 byte", Utilities.getEnglishSize(1));
		assertEquals("1023 bytes", Utilities.getEnglishSize(1023));
		assertEquals("1.5 KB", Utilities.getEnglishSize(1536));
		assertEquals("3.0 GB", Utilities.getEnglishSize(3L << 30));
	}

	@Test
	void deletesADirectoryTreeButNotWhatALinkPointsTo(@TempDir Path tmp) throws IOException {
		Path kept = Files.writeString(Files.createDirectories(tmp.resolve("kept")).resolve("k.txt"), "k");
		Path dir = Files.createDirectories(tmp.resolve("dir/a/b"));
		Files.writeString(dir.resolve("f.txt"), "f");
		Files.createSymbolicLink(tmp.resolve("dir/link"), kept.getParent());
		assertTrue(Utilities.deleteDirectoryRecursive(tmp.resolve("dir"), null));
		assertFalse(Files.exists(tmp.resolve("dir")));
		assertTrue(Files.exists(kept));
		assertTrue(Utilities.deleteDirectoryRecursive(tmp.resolve("none"), null));
	}
}
