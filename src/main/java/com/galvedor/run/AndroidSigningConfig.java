package com.galvedor.run;

import com.galvedor.ILog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Android signing configuration of a Cordova project: its build.json, whose "android" entries
 * name the key stores of the debug and release builds.
 */
public final class AndroidSigningConfig {

	private static final String BUILD_JSON = "build.json";
	private static final String[] BUILD_TYPES = { "debug", "release" };

	private AndroidSigningConfig() {
	}

	/**
	 * Puts the password of the key stores and their keys into the entries of build.json.
	 */
	static void complete(File appDir, String password) throws IOException {
		if (password == null)
			throw new IOException("The build settings hold no password of the Android key store");
		File file = new File(appDir, BUILD_JSON);
		try {
			JSONObject root = new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8));
			JSONObject android = root.getJSONObject("android");
			for (String type : BUILD_TYPES) {
				JSONObject entry = android.optJSONObject(type);
				if (entry != null) {
					entry.put("storePassword", password);
					entry.put("password", password);
				}
			}
			Files.writeString(file.toPath(), root.toString(2), StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new IOException("Invalid Android signing configuration " + file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Deletes the signing configuration from the project after the build: build.json and the key
	 * stores it names. Failures are logged.
	 */
	public static void removeFromAppDir(File appDir) {
		File file = new File(appDir, BUILD_JSON);
		if (!file.isFile())
			return;
		try {
			JSONObject android = new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8)).optJSONObject("android");
			for (String type : BUILD_TYPES) {
				JSONObject entry = android != null ? android.optJSONObject(type) : null;
				if (entry != null && entry.has("keystore"))
					Files.deleteIfExists(new File(appDir, entry.getString("keystore")).toPath());
			}
			Files.delete(file.toPath());
		} catch (IOException | JSONException e) {
			ILog.SEVERE(AndroidSigningConfig.class, "Failed removing the Android signing configuration from " + appDir, e);
		}
	}
}
