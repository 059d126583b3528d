package com.galvedor.run;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the files of the runtime and of its assets.
 */
public final class RuntimeBuilderUtilities {

	/** An entry of a message file: name:'text', the text with \\, \', \r and \n escaped. */
	private static final Pattern MESSAGE = Pattern.compile("([A-Za-z_$][\\w$]*):'((?:[^'\\\\]|\\\\.)*)'");
	/** The PROJECT_ID of a GoogleService-Info.plist. */
	private static final Pattern PLIST_PROJECT_ID = Pattern.compile("<key>PROJECT_ID</key>\\s*<string>([^<]*)</string>");

	private RuntimeBuilderUtilities() {
	}

	/**
	 * Reads the default texts of a message file of the runtime, "window.izRun.M={name:'text',...}",
	 * without the texts of the other languages that follow in "a:{...}".
	 *
	 * @return the texts by name, in the order of the file
	 */
	public static LinkedHashMap<String, String> getLanguageStringsMap(File file) throws IOException {
		String content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
		int languages = content.indexOf(",a:{");
		Matcher m = MESSAGE.matcher(languages < 0 ? content : content.substring(0, languages));
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		while (m.find()) {
			String text = m.group(2);
			StringBuilder sb = new StringBuilder(text.length());
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '\\' && i + 1 < text.length()) {
					c = text.charAt(++i);
					c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
				}
				sb.append(c);
			}
			map.put(m.group(1), sb.toString());
		}
		return map;
	}

	/**
	 * Reads the Firebase projects of the configuration files of a directory: "android" from
	 * google-services.json, "ios" from GoogleService-Info.plist.
	 *
	 * @return the project IDs by platform, empty when there is no configuration file
	 */
	public static LinkedHashMap<String, String> getFirebaseProjects(File directory) throws IOException {
		LinkedHashMap<String, String> projects = new LinkedHashMap<>();
		File android = new File(directory, "google-services.json");
		if (android.isFile()) {
			try {
				JSONObject info = new JSONObject(Files.readString(android.toPath(), StandardCharsets.UTF_8)).optJSONObject("project_info");
				if (info != null && info.has("project_id"))
					projects.put("android", info.getString("project_id"));
			} catch (JSONException e) {
				throw new IOException("Invalid Firebase configuration " + android + ": " + e.getMessage(), e);
			}
		}
		File ios = new File(directory, "GoogleService-Info.plist");
		if (ios.isFile()) {
			Matcher m = PLIST_PROJECT_ID.matcher(Files.readString(ios.toPath(), StandardCharsets.UTF_8));
			if (m.find())
				projects.put("ios", m.group(1).trim());
		}
		return projects;
	}
}
