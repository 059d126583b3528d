/*
 * Runs the HTML transform tool as a separate process on a temporary index.html and compares its
 * standard output with the expected text. One test checks block selection by target flags, the
 * other the stripping of comments.
 */
package com.galvedor.js.build;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs TransformHTMLSource's main in a child JVM, as the main ends with System.exit.
 */
class TransformHTMLSourceTest {

	@TempDir
	Path dir;

	/** The exit code and the standard output of one run. */
	record Run(int rc, String out) {
	}

	/**
	 * The HTML goes into index.html, and that file's path is passed after the flags as the last
	 * argument.
	 */
	private Run run(String html, String... args) throws Exception {
		Path file = Files.writeString(dir.resolve("index.html"), html);
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), TransformHTMLSource.class.getName()));
		command.addAll(List.of(args));
		command.add(file.toString());
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Standard output is read to its end before waitFor, so a full pipe cannot block the
		// child.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Run(process.waitFor(), out);
	}

	@Test
	void mainFiltersTheBlocksOfTheTarget() throws Exception {
		Run run = run("""
				<html>
				<!-- [TRANSFORM-DEVEL] -->
				<script src="$dojo.root$/dojo.js"></script>
				<!-- [TRANSFORM-DEVEL] -->
				<!-- [TRANSFORM-PROD] -->
				<script src="$dojo.root$/dojo.min.js"></script>
				<!-- [TRANSFORM-PROD] -->
				<!-- [TRANSFORM-LOCAL] -->
				<p>local</p>
				<!-- [TRANSFORM-LOCAL] -->
				<!-- [TRANSFORM-REMOTE-PROD] -->
				<p>remote prod</p>
				<!-- [TRANSFORM-REMOTE-PROD] -->
				<title>%%DEVEL%%App</title> <!-- kept --]
				</html>
				""", "-remote", "-prod");
		// With -remote and -prod, the PROD and REMOTE-PROD blocks stay and the DEVEL and LOCAL
		// ones go, along with their marker comments. "$dojo.root$" becomes "$release.dojo.root$",
		// "%%DEVEL%%" is removed, and the malformed "--]" closer comes out as "-->".
		assertEquals(0, run.rc());
		assertEquals("""
				<html>
				<script src="$release.dojo.root$/dojo.min.js"></script>
				<p>remote prod</p>
				<title>App</title> <!-- kept -->
				</html>
				""", run.out());
	}

	@Test
	void stripKeepsTheTextAroundComments() throws Exception {
		Run run = run("""
				  keep me <!-- c --> and after

				 start <!-- open
				   inside
				 close --> end
				""", "-strip", "-local", "-devel");
		assertEquals(0, run.rc());
		// Comments are cut out and lines trimmed: "  keep me <!-- c --> and after" keeps two
		// spaces where the comment was. The blank line is dropped, and a comment across three
		// lines leaves "start" and "end" on lines of their own.
		assertEquals("keep me  and after\nstart\nend\n", run.out());
	}
}
