package com.galvedor.pwa;

import com.galvedor.prop.IPropMgrInfoProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The page of a Progressive Web App: the application page with the links of its manifest and Apple
 * touch icon in its head and its language on its html element, written to the directory of the PWA
 * files, one per language.
 */
public class PWACustomHTML {

	private final File directory;
	private final File sourceHTML;
	private final String appID;
	private final List<String> languageCodes;

	/**
	 * @param directory The directory the pages are written to.
	 * @param sourceHTML The application page.
	 * @param appID The application ID.
	 * @param languageCodes The languages of the application.
	 * @param application The application.
	 * @param projectFolder The web root.
	 * @param baseURL The external base URL of the server.
	 */
	public PWACustomHTML(File directory, File sourceHTML, String appID, List<String> languageCodes,
			IPropMgrInfoProvider application, File projectFolder, String baseURL) {
		this.directory = directory;
		this.sourceHTML = sourceHTML;
		this.appID = appID;
		this.languageCodes = languageCodes;
	}

	/**
	 * Writes the page of a language.
	 *
	 * @param languageCode The language, null or not one of the application's for the default page.
	 * @return The page written.
	 * @throws IOException if the application page cannot be read or the page written.
	 */
	public File getGenerateHTML(String languageCode) throws IOException {
		String language = languageCode != null && languageCodes.contains(languageCode) ? languageCode : null;
		String html = Files.readString(sourceHTML.toPath(), StandardCharsets.UTF_8);
		String manifest = language != null ? "manifest-" + language + ".webmanifest" : "manifest.webmanifest"; //$NON-NLS-1$ //$NON-NLS-2$
		String links = "<link rel=\"manifest\" href=\"" + manifest + "\">\n<link rel=\"apple-touch-icon\" href=\"apple-touch-icon.png\">\n"; //$NON-NLS-1$ //$NON-NLS-2$
		int head = html.indexOf("</head>"); //$NON-NLS-1$
		html = head >= 0 ? html.substring(0, head) + links + html.substring(head) : links + html;
		if (language != null) {
			html = html.replaceFirst("<html(?![^>]*\\blang=)", "<html lang=\"" + language + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		File file = new File(directory, appID + (language != null ? "-" + language : "") + ".html"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Files.writeString(file.toPath(), html, StandardCharsets.UTF_8);
		return file;
	}
}
