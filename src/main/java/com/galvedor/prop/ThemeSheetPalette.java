package com.galvedor.prop;

import com.galvedor.ILog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The palette of the theme sheet of the web root ({@link #SHEET}): its CSS custom properties
 * ("--primary: #1565c0;") are the base palette of the applications.
 */
public final class ThemeSheetPalette {

	/** The theme sheet, in the web root. */
	public static final String SHEET = "iz/css/theme-palette.css"; //$NON-NLS-1$

	private static final Pattern PROPERTY = Pattern.compile("--([\\w-]+)\\s*:\\s*([^;}]+)"); //$NON-NLS-1$

	private static long installedTime;
	private static String installedRoot;

	private ThemeSheetPalette() {
	}

	/**
	 * Installs the palette of the theme sheet of the web root as the base palette, when the sheet
	 * exists and changed since it was installed.
	 */
	public static synchronized void installFromWebRoot(String webRoot) {
		final File sheet = new File(webRoot, SHEET);
		final long time = sheet.lastModified();
		if(time == 0L || time == installedTime && webRoot.equals(installedRoot))
			return;
		try {
			final LinkedHashMap<String, String> palette = new LinkedHashMap<>();
			final Matcher m = PROPERTY.matcher(Files.readString(sheet.toPath(), StandardCharsets.UTF_8));
			while(m.find())
				palette.put(m.group(1), m.group(2).trim());
			ColorResolver.setBasePalette(palette);
			installedTime = time;
			installedRoot = webRoot;
		}
		catch(final IOException e) {
			ILog.WARNING(ThemeSheetPalette.class, "Failed reading the theme palette " + sheet + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
