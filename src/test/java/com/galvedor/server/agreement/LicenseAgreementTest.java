/*
 * Checks two sides of LicenseAgreement.main. In-process, main stores one text per language, and
 * each text can be read back by the row id found in IZS.AGREEMENTS. In a separate JVM, main's exit
 * code is checked for bad arguments.
 */
package com.galvedor.server.agreement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.TestDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseAgreementTest {

	@TempDir
	Path dir;

	@Test
	void mainStoresTheTextsAndGetAgreementTextReadsThemBack() throws Exception {
		TestDatabase.open();
		Path en = Files.writeString(dir.resolve("en.txt"), "Terms\r\nin English");
		Path pt = Files.writeString(dir.resolve("pt.txt"), "Termos");
		// The arguments are the name, the description, then pairs of language code and file.
		LicenseAgreement.main(new String[] { "eula", "End-user terms", "en-US", en.toString(), "pt_br", pt.toString() });

		// Each pair is the stored language code and the expected text. "en-US" is stored as
		// "en-us" and "pt_br" as "pt-br", and the CRLF in the English file comes back as a plain
		// LF.
		for (String[] expected : new String[][] { { "en-us", "Terms\nin English" }, { "pt-br", "Termos" } }) {
			long id;
			try (Connection c = DBUtilities.getPooledConnection();
					PreparedStatement st = c.prepareStatement("SELECT id FROM IZS.AGREEMENTS WHERE name=? AND lang_code=?")) {
				st.setString(1, "eula");
				st.setString(2, expected[0]);
				try (ResultSet rs = st.executeQuery()) {
					assertTrue(rs.next(), expected[0]);
					id = rs.getLong(1);
				}
			}
			// Only the id taken from the row varies here. The other constructor arguments are zero
			// or null.
			assertEquals(expected[1], new LicenseAgreement(id, "eula", expected[0], 0, null, 0, null).getAgreementText());
		}
	}

	@Test
	void anOddArgumentCountExits9AndABadLanguageCode1() throws Exception {
		Path file = Files.writeString(dir.resolve("t.txt"), "x");
		// Three arguments leave a language code without its file, which gives exit value 9.
		assertEquals(9, run("eula", "descr", "en"));
		assertEquals(1, run("eula", "descr", "x1", file.toString()));
	}

	/**
	 * Starts main in a child JVM with the test's class path, so main's exit code becomes the exit
	 * value, and a System.exit call ends only the child. Its output is discarded.
	 */
	private int run(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), LicenseAgreement.class.getName()));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).directory(dir.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}
}
