package com.galvedor.js.build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.Locale;

/**
 * This class transforms HTML source files such as <i>index.html</i>.
 * <p>
 * Lines between two equal <code>[TRANSFORM-...]</code> tag lines are included
 * or excluded, depending on whether the output is for a local or remote
 * instance and for development or production. Optionally, comments and empty
 * lines are stripped from the output.
 */
public class TransformHTMLSource {

	static boolean		debug;

	private static TransformHTMLSource	instance;


	/**
	 * @return the TransformHTMLSource singleton
	 */
	public static TransformHTMLSource getInstance () {
		// Created lazily under a lock on the class. The unlocked first read skips the lock once an
		// instance exists.
		TransformHTMLSource theResult = instance;
		if (theResult == null) {
			synchronized (TransformHTMLSource.class) {
				theResult = instance;
				if (theResult == null) { instance = theResult = new TransformHTMLSource(); }
			}
		}

		return theResult;
	}


	/**
	 * @param p_output	The message to output, if the debug flag is set
	 */
	static void debugLog (String p_output) {
		if (debug) { System.out.println(p_output); }
	}


	/**
	 * Program entry/invocation method.
	 * <br/>Outputs the modified HTML source on <code>stdout</code>.
	 * @param p_args	The program arguments as follows:
	 * 	<dl>
	 * <dt/>-debug		<dd/> switches on debugging output on <code>stdout</code>.
	 * <dt/>-strip		<dd/> switches on line stripping and remove of comments in the output
	 * <dt/>-local		<dd/> generates output for a local GALVEDOR instance, and is excluding "[TRANSFORM-REMOTE]"
	 * <dt/>-remote		<dd/> generates output for a remote GALVEDOR instance, and is excluding "[TRANSFORM-LOCAL]"
	 * <dt/>-devel		<dd/> generates output for a development, and is excluding "[TRANSFORM-PROD]"
	 * <dt/>-prod		<dd/> generates output for a deployed GALVEDOR instance, and is excluding "[TRANSFORM-DEVEL]"
	 * <dt/>fileName	<dd/> the HTML command line argument is mandatory, and is the path to the HTML file to parse.
	 *  </dl>
	 */
	public static void main (String[] p_args) {
		// With fewer than two arguments, printUsage exits with 9 before parsing.
		if (p_args.length < 2) {
			printUsage();
		}

		boolean theStrip = false;
		int theLocal = -1, theDevel = -1;
		String theFileName = null;

		final int aNArgs = p_args.length;
		for (int aNdx = 0; aNdx < aNArgs; ++aNdx) {
			final String argVal = p_args[aNdx];
			// Options ignore case, and later ones override earlier ones, so "-local -remote" gives
			// remote. Any other argument is the file name, and a second one exits with 9.
			switch (argVal.toUpperCase(Locale.ROOT)) {
			case "-DEBUG": debug = true; break;
			case "-STRIP": theStrip = true; break;
			case "-LOCAL": theLocal = 1; break;
			case "-REMOTE": theLocal = 0; break;
			case "-DEVEL": theDevel = 1; break;
			case "-PROD": theDevel = 0; break;
			default:
				if (theFileName != null) { printUsage(); }
				theFileName = argVal;
			} // SWITCH
		} // FOR

		// check arguments requirement
		if (theDevel < 0 || theLocal < 0 || theFileName == null) { printUsage(); }

		try {
			// print the transformed HTML
			System.out.println(
				TransformHTMLSource
					.getInstance()
					.transform(theFileName, theLocal == 1, theDevel == 1, theStrip)
			);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			System.exit(5);
		}

		System.exit(0);
	}

	private static void printUsage () {
		System.err.println(
				"syntax: [-debug] [-strip] -pgm -loc -typ fileName\n"
			+	"where:  -debug  is for debug output,\n"
			+	"  -strip  strips HTML from empty lines and comments,\n"
			+	"  -loc    is '-LOCAL' or '-REMOTE'\n"
			+	"  -typ    is '-DEVEL' or '-PROD'"
		);
		// Never returns, so main needs no return after calling it.
		System.exit(9);
	}


	private TransformHTMLSource () {
		super();
	}

	/**
	 * Main transform method.
	 * <br/>Returns the modified HTML source as a string.
	 * 
	 * @param p_fileName	The path to the HTML file to parse
	 * @param p_local		<code>true</code> if the output HTML should be for a local GALVEDOR instance
	 * @param p_devel		<code>true</code> if the output HTML should be for a development system
	 * @param p_strip		<code>true</code> if we should strip comments, surrounding white space of the lines and empty lines
	 * @return The result String
	 * 
	 * @throws IOException
	 * @throws ParseException
	 */
	public String transform (String p_fileName, boolean p_local, boolean p_devel, boolean p_strip)
		throws IOException, ParseException {
		File theFile = new File (p_fileName);

		return transform(theFile, p_local, p_devel, p_strip);
	}

	/**
	 * Main processing method. For details see other variant.
	 * @param p_file
	 * @param p_local
	 * @param p_devel
	 * @param p_strip
	 * @return The modified output HTML source for deployment
	 * @throws IOException
	 * @throws ParseException
	 */
	public String transform (File p_file, boolean p_local, boolean p_devel, boolean p_strip)
		throws IOException, ParseException {

		// Blocks tagged with one of these four are kept. For local production they are
		// "[TRANSFORM-LOCAL]", "[TRANSFORM-PROD]", "[TRANSFORM-LOCAL-PROD]" and
		// "[TRANSFORM-PROD-LOCAL]".
		final String[] theTags = {
					"[TRANSFORM-" + (p_local ? "LOCAL]" : "REMOTE]")
				,	"[TRANSFORM-" + (p_devel ? "DEVEL]" : "PROD]")
				,	"[TRANSFORM-" + (p_local ? "LOCAL" : "REMOTE") + (p_devel ? "-DEVEL]" : "-PROD]")
				,	"[TRANSFORM-" + (p_devel ? "DEVEL" : "PROD")   + (p_local ? "-LOCAL]" : "-REMOTE]")
		};

		// 0 = not in a comment, 1 = in a comment
		int	theCommentState = 0;

		debugLog(
				"Transforming HTML file \"" + p_file.getCanonicalPath()
			+	"\": local = " + p_local + ", development = " + p_devel
		);

		StringBuilder theOut = new StringBuilder();

		String theLine, aTag = null, theExclude = null, theInclude = null;
		int theBeg, theEnd, theLineNo = 0, theCmtBeg = 0;

		// FileReader reads with the platform default charset.
		try (BufferedReader theReader = new BufferedReader(new FileReader(p_file))) {

			lineLoop:
			while ((theLine = theReader.readLine()) != null) {
				++theLineNo;

				// lines with "[TRANSFORM-AMD]" are not handled as tags unless stripping
				if (
						(p_strip || theLine.indexOf("[TRANSFORM-AMD]") < 0)
					&&	(theBeg = theLine.indexOf("[TRANSFORM-")) >= 0
				) {
					if ((theEnd = theLine.indexOf(']', theBeg)) < 0) {
						String errMess = "Illegal TRANSFORM tag definiton, line=" + theLineNo + ": " + theLine;
						debugLog(errMess);
						// The ParseException offset is the tag's column; the line number appears
						// only in the message.
						throw new ParseException(errMess, theBeg);
					}

					// Only the first tag on a line counts, and tag lines themselves are never
					// output.
					aTag = theLine.substring(theBeg, theEnd + 1);

					// first check for already having a basic exclude or include
					if (theExclude != null) {
						// Blocks do not nest: inside an open block, the next tag must equal the
						// opening tag and closes it.
						if (!theExclude.equals(aTag)) {
							String errMess = "Invalid exclude TRANSFORM tag nesting, line=" + theLineNo + ": " + theLine;
							debugLog(errMess);
							throw new ParseException(errMess, theBeg);
						}
						theExclude = null;
						continue;
					}

					if (theInclude != null) {
						if (!theInclude.equals(aTag)) {
							String errMess = "Invalid include TRANSFORM tag nesting, line=" + theLineNo + ": " + theLine;
							debugLog(errMess);
							throw new ParseException(errMess, theBeg);
						}
						theInclude = null;
						continue;
					}

					for (String aT : theTags) {
						if (aTag.equals(aT)) {
							theInclude = aT;
							continue lineLoop;
						}
					} // FOR

					// Any other tag, including "[TRANSFORM-AMD]" when stripping, excludes lines up
					// to the next line with the same tag.
					theExclude = aTag;
					continue;
				} // IF transform

				// exclude line if we are in an exclude zone
				if (theExclude != null) {
					// skip block if we are within exclude
					continue;
				}

				// output the line, handling comment blocks
				theBeg = 0;	// where to start in line
				while (true) {

					// check next comment block, or line end from this point on
					if (theCommentState != 0) {
						// theCommentState carries over between lines, so a comment opened on one
						// line can close on a later one.
						theEnd = theLine.indexOf("-->", theBeg);
						if (theEnd < 0) {
							// "--]" is also accepted as comment end
							theEnd = theLine.indexOf("--]", theBeg);
							if (theEnd < 0) {
								// Without stripping, lines inside a comment are kept whole.
								if (!p_strip) {
									theOut.append(theLine).append('\n');
									debugLog(theLine);
								} else if (!theLine.substring(0, theCmtBeg).isBlank()) {
									theOut.append(theLine.substring(0, theCmtBeg).trim()).append('\n');
								}
								theCmtBeg = 0;	// a comment carried over begins at the next line's start
								break;	// we are still within a comment here
							}
						}

						// exit comment block
						theBeg = theEnd + 3;
						theCommentState = 0;
						if (p_strip) {
							// When stripping, the comment is cut out of the line and the scan
							// goes on where it began.
							theLine = theLine.substring(0, theCmtBeg) + theLine.substring(theBeg);
							theBeg = theCmtBeg;
							// empty line will be ignored, and loop will skip
							if (theLine.trim().isEmpty()) { break; }
						}
						continue;	// another comment block can start in the same line
					}

					// check next comment block, or the line end from this point on
					theBeg = theLine.indexOf("<!--", theBeg);
					if (theBeg < 0) {
						// simulate block ending comment in the line
						if (!p_strip) {
							theBeg = 0;
							// replace "--]" comment ends by "-->"
							while ((theBeg = theLine.indexOf("--]", theBeg)) >= 0) {
								// "x --] y" becomes "x --> y", and the scan resumes after the
								// replacement.
								theLine = theLine.substring(0, theBeg) + "-->" + theLine.substring(theBeg + 3);
								theBeg += 3;
							}
						} else if (theCommentState != 0) {
							break;
						} else {
							theLine = theLine.trim();
							if (theLine.isEmpty()) { break; }
						}

						// no more comment blocks in this line
						theOut.append(theLine).append('\n');
						debugLog(theLine);
						break;
					}

					// comment block begins, search for its end
					theCmtBeg = theBeg;
					theBeg += 4;
					// Skips the four characters of "<!--" and looks for the comment end from
					// there.
					theCommentState = 1;
				} // LOOP

			} // WHILE lines

		}

		// Trimming drops leading and trailing blank lines. A block still open at end of file
		// raises no error.
		String theResult = theOut.toString().trim();

		// production uses the release dojo root and jQuery file
		if (!p_devel) {
			theResult = theResult.replace("$dojo.root$", "$release.dojo.root$");
			theResult = theResult.replace("$jquery.file$", "$release.jquery.file$");
		}

		// "%%DEVEL%%" becomes "Development ", with a trailing space, in development output and is
		// removed otherwise.
		theResult = theResult.replace("%%DEVEL%%", p_devel ? "Development " : "");

		return theResult;
	}

}
