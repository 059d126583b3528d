package com.galvedor.run.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.function.Consumer;

/**
 * Keeps the classes of the Firebase plug-ins from R8/ProGuard class shrinking: their rules are added
 * to the custom ProGuard settings of the project, "proguard-custom.txt".
 */
public final class AndroidFirebaseProguardPatches {

	/** The first line of the rules, which tells that they are there. */
	static final String MARKER = "# Firebase plug-ins: kept from class shrinking";

	private static final String RULES = MARKER + "\n"
			+ "-keep class org.apache.cordova.firebase.** { *; }\n"
			+ "-keep class com.google.firebase.** { *; }\n"
			+ "-keep class com.google.android.gms.** { *; }\n"
			+ "-dontwarn com.google.firebase.**\n";

	private AndroidFirebaseProguardPatches() {
	}

	/**
	 * Adds the rules once.
	 *
	 * @param appDir the Cordova project
	 * @param info receives what was done
	 * @param warning receives why nothing could be done
	 */
	public static void apply(File appDir, Consumer<String> info, Consumer<String> warning) throws IOException {
		File file = new File(appDir, "proguard-custom.txt");
		if (!file.isFile()) {
			warning.accept("[PATCH] " + file + " not found: the Firebase classes are not kept from class shrinking");
			return;
		}
		if (Files.readString(file.toPath(), StandardCharsets.UTF_8).contains(MARKER)) {
			info.accept("[PATCH] " + file.getName() + " already keeps the Firebase classes");
			return;
		}
		Files.writeString(file.toPath(), RULES, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
		info.accept("[PATCH] " + file.getName() + " keeps the Firebase classes from class shrinking");
	}
}
