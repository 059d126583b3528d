/*
 * Tests how the project files of a mobile build are rewritten from builder settings.
 * generateConfigXml rewrites config.xml and writes extra files into the project. writeTextFile
 * gathers the texts of the settings' text tables, and writeMessagesJs turns them, plus defaults
 * for mandatory texts, into www/js/msg.js. An internal build without tables must still get the
 * defaults.
 */
package com.galvedor.run.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.Atom;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.TextTable;
import com.galvedor.run.RuntimeBuilderSettings;
import com.galvedor.text.KString;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodeModifierTest {

	/**
	 * JUnit gives each test a new temporary directory, which holds the project, the assets
	 * directory and the settings root.
	 */
	@TempDir
	Path dir;

	/**
	 * Builds a table named after its language, with a single entry for the connecting message.
	 */
	private static TextTable texts(String language, String connecting) throws Exception {
		TextTable table = new TextTable(Atom.get("texts_" + language));
		table.setLanguageCode(language);
		table.addProp(new KStringProp(Atom.get("connecting"), KString.newPlainKString(connecting)));
		return table;
	}

	@Test
	void changesTheConfigurationAndMessagesOfAProject() throws Exception {
		// the project as "cordova create" leaves it, with adaptive icons on a background color
		Path project = dir.resolve("Demo");
		Files.createDirectories(project.resolve("icons/android/adaptive"));
		Files.createDirectories(project.resolve("www/js"));
		Files.writeString(project.resolve("config.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<widget id=\"x\" version=\"0.0.1\" xmlns=\"http://www.w3.org/ns/widgets\"><name>x</name><content src=\"index.html\"/></widget>");
		Files.writeString(project.resolve("icons/android/adaptive/bgcolor.xml"), "<resources/>");

		PropCnr props = new PropCnr(Atom.SETTINGS);
		props.setString("app_name", "Demo");
		props.setString("app_id", "com.example.demo");
		props.setString("app_id_android", "com.example.demo.android");
		props.setString("build_version", "2.5.13");
		props.setString("default_locale", "en");
		props.setString("author_email", "dev@example.com");
		props.setString("author_href", "https://example.com");
		props.setInt("build_target_types", 2);
		props.setString("deepLink_urlscheme", "demo");
		props.addProp(texts("en", "Connecting"));
		props.addProp(texts("sv", "Ansluter"));
		RuntimeBuilderSettings settings = new RuntimeBuilderSettings(props, dir.resolve("assets").toFile(), dir.toFile());

		CodeModifier modifier = new CodeModifier();
		modifier.generateConfigXml(project.toFile(), settings, true, false);
		String config = Files.readString(project.resolve("config.xml"));
		// The expected id is app_id_android, not app_id.
		assertTrue(config.contains("id=\"com.example.demo.android\""), config);
		// For build_version 2.5.13, the expected version code is 20513.
		assertTrue(config.contains("android-versionCode=\"20513\""), config);
		// The content element of the created project must be gone after the rewrite.
		assertTrue(!config.contains("<content src=\"index.html\""), config);
		// a release build gets the ProGuard plug-in, a URL scheme the deep link plug-in
		assertTrue(config.contains("name=\"cordova-plugin-proguard\""), config);
		assertTrue(config.contains("name=\"URL_SCHEME\"") && config.contains("value=\"demo\""), config);
		assertTrue(config.contains("foreground=\"icons/android/adaptive/f108.png\"") && config.contains("background=\"@color/background\""), config);
		// The same generateConfigXml call also writes this rules file into the project root.
		assertTrue(Files.readString(project.resolve("proguard-custom.txt")).contains("-dontwarn io.grpc.**"));

		// the messages: a mandatory text the tables lack comes from the launcher, in every language
		StringBuilder locale = new StringBuilder();
		// The result of writeTextFile goes straight into writeMessagesJs. The locale builder
		// receives the default locale, en, as en-us, and the map supplies defaults for texts that
		// the tables lack.
		modifier.writeMessagesJs(project.resolve("www").toFile(), modifier.writeTextFile(project.toFile(), settings), locale, Map.of("retry", "Retry"));
		assertEquals("en-us", locale.toString());
		String messages = Files.readString(project.resolve("www/js/msg.js"));
		// Cutting at the start of the sv object makes the checks below see the Swedish texts, not
		// the English ones written before them.
		String swedish = messages.substring(messages.indexOf("'sv':{"));
		assertTrue(messages.startsWith("window.izRun.M={") && messages.contains("connecting:'Connecting'"), messages);
		// retry appears in Swedish with the English default, because no table has that entry.
		assertTrue(swedish.contains("connecting:'Ansluter'") && swedish.contains("retry:'Retry'"), messages);
	}

	@Test
	void writesTheMessagesOfAnInternalBuildWithoutTextTable() throws Exception {
		Path project = dir.resolve("Internal");
		Files.createDirectories(project.resolve("www/js"));
		PropCnr props = new PropCnr(Atom.SETTINGS);
		// Only the internal build flag is set, with no app settings and no text tables.
		props.setBool("internal_build", true);
		RuntimeBuilderSettings settings = new RuntimeBuilderSettings(props, dir.resolve("assets").toFile(), dir.toFile());

		CodeModifier modifier = new CodeModifier();
		modifier.writeMessagesJs(project.resolve("www").toFile(), modifier.writeTextFile(project.toFile(), settings), new StringBuilder(), Map.of("retry", "Retry"));
		assertTrue(Files.readString(project.resolve("www/js/msg.js")).contains("retry:'Retry'"));
	}
}
