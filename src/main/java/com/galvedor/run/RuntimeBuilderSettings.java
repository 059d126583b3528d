package com.galvedor.run;

import com.galvedor.prop.GColor;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.TextTable;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The settings of a build of the mobile runtime of an application. Each public field is read from
 * the property of its name in the settings container; a field whose property is missing keeps its
 * value. The container also holds the text tables, the default one first, and the Android key stores
 * ("android_debug_keystore" and "android_release_keystore") with their passwords
 * ("android_debug_password" and "android_release_password").
 */
public class RuntimeBuilderSettings {

	/** The Android launcher icons in icons/android, by density. */
	public static final String[] ICONS_ANDROID_STANDARD = { "36.png", "48.png", "72.png", "96.png", "144.png", "192.png" };
	/** The densities of {@link #ICONS_ANDROID_STANDARD}. */
	public static final String[] ICONS_ANDROID_ADAPTIVE_DENSITY = { "ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi" };
	/** The pixel sizes of the adaptive icon layers in icons/android/adaptive, by the same densities. */
	public static final String[] ICONS_ANDROID_ADAPTIVE_SIZE = { "81", "108", "162", "216", "324", "432" };
	/** The iOS icons in icons/ios, named by their pixel size. */
	public static final String[] ICONS_IOS = { "20.png", "29.png", "40.png", "58.png", "60.png", "76.png", "80.png", "87.png", "120.png", "152.png", "167.png", "180.png", "1024.png" };

	/** The settings container. */
	public final PropCnr props;
	private final File assetsDirectory;
	private final File outputDirectory;

	public String app_name;
	public String app_id;
	public String app_id_android;
	public String app_id_ios;
	public KString app_locName;
	public KString app_descr;
	/** The App Store category, 1-based, 0 for none. */
	public int app_category;
	public String default_locale;
	public KString author_name;
	public String author_email;
	public String author_href;

	public boolean build_android;
	public boolean build_ios;
	/** The version, "X.Y.Z". */
	public String build_version;
	/** The iOS build number, 0 for the Subversion revision or the build time. */
	public int build_number;
	/** 0 debug, 1 release, 2 debug and release. */
	public int build_target_types;
	/** The Android release outputs: 0 APK, 1 AAB, 2 both. */
	public int build_android_release;
	public String iOS_debug_developmentTeam;
	public String iOS_release_developmentTeam;
	public boolean iOS_criticalAlerts;

	/** The server application the runtime opens. */
	public String srv_app_id;
	public String srv_app_descr;
	public String server_addr;
	public int server_port;
	public boolean server_secure;

	public String deepLink_urlscheme;
	public int deepLink_op;

	public boolean plugin_camera;
	public boolean plugin_barcode_scanner;
	public boolean plugin_geolocation;
	public boolean plugin_media;
	public boolean plugin_media_capture;
	public boolean plugin_vibration;
	public boolean plugin_fingerprint;
	public boolean plugin_native_settings;
	public boolean plugin_wifi;
	public boolean plugin_flashlight;

	public boolean fb_analyticsCollection;
	public boolean fb_performanceCollection;
	public boolean fb_crashlyticsCollection;
	public boolean fb_messaging;

	/**
	 * @param props the settings container
	 * @param assetsDirectory the assets of the runtime: icons, google-services.json,
	 *            GoogleService-Info.plist
	 * @param outputDirectory the directory the build is made in
	 */
	public RuntimeBuilderSettings(PropCnr props, File assetsDirectory, File outputDirectory) {
		this.props = props;
		this.assetsDirectory = assetsDirectory;
		this.outputDirectory = outputDirectory;
		for (Field field : RuntimeBuilderSettings.class.getFields()) {
			if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) != 0)
				continue;
			String name = field.getName();
			try {
				if (field.getType() == boolean.class)
					field.setBoolean(this, props.getBool(name, field.getBoolean(this)));
				else if (field.getType() == int.class)
					field.setInt(this, props.getInt(name, field.getInt(this)));
				else if (field.getType() == KString.class) {
					KStringProp prop = props.getProp(name, KStringProp.class);
					if (prop != null)
						field.set(this, prop.getKString());
				} else
					field.set(this, props.getString(name, (String) field.get(this)));
			} catch (IllegalAccessException e) {
				throw new InternalError(e);
			}
		}
	}

	public static String getAndroidDebugAlias() {
		return "androiddebugkey";
	}

	public static String getAndroidReleaseAlias() {
		return "androidreleasekey";
	}

	/**
	 * @return whether this is the build of the runtime itself, whose signing configuration and
	 *         build scripts come with its assets: the property "internal_build"
	 */
	public boolean isInternalBuild() {
		return props.getBool("internal_build", false);
	}

	/**
	 * @return the default text table, the first of the container, or null
	 */
	public TextTable getTextTable() {
		TextTable[] tables = props.getProps(TextTable.class);
		return tables.length > 0 ? tables[0] : null;
	}

	/**
	 * @return the text tables of the other languages
	 */
	public TextTable[] getDerivedTextTables() {
		ArrayList<TextTable> tables = new ArrayList<>();
		Collections.addAll(tables, props.getProps(TextTable.class));
		if (!tables.isEmpty())
			tables.remove(0);
		return tables.toArray(new TextTable[tables.size()]);
	}

	/**
	 * @param languageCode the language, null for the default one
	 * @return the plain text, with its text references resolved in the default text table; "" for null
	 */
	public String getLocalizedString(KString text, String languageCode) {
		if (text == null)
			return "";
		TextTable table = getTextTable();
		return table != null ? text.getPLAINString(table, languageCode) : text.getPLAINString((IKStringInfoProvider) null);
	}

	/**
	 * @return the color of the property when it holds a color literal such as "#17a76a", else null
	 */
	public GColor getLiteralColor(String name) {
		String value = props.getString(name, null);
		return value != null && value.startsWith("#") ? GColor.valueOf(value) : null;
	}

	public File getAssetsSubdirectory() {
		return assetsDirectory;
	}

	public File getOutputDirectory() {
		return outputDirectory;
	}

	/**
	 * Writes the Android key store of the debug or release build, with its key under
	 * {@link #getAndroidDebugAlias()} or {@link #getAndroidReleaseAlias()}.
	 *
	 * @return the password of the key store and of its key
	 */
	public String writeAndroidKeyStore(File file, boolean release) throws IOException, GeneralSecurityException {
		String kind = release ? "release" : "debug";
		PKCS12IdentityProp identity = props.getProp("android_" + kind + "_keystore", PKCS12IdentityProp.class);
		String password = props.getString("android_" + kind + "_password", null);
		KeyStore source = identity != null && password != null ? identity.getKeyStore(password.toCharArray()) : null;
		if (source == null)
			throw new IOException("The build settings hold no Android " + kind + " key store with its password");
		String alias = null;
		for (String a : Collections.list(source.aliases())) {
			if (alias == null && source.isKeyEntry(a))
				alias = a;
		}
		if (alias == null)
			throw new IOException("The Android " + kind + " key store holds no key");
		char[] pw = password.toCharArray();
		KeyStore target = KeyStore.getInstance("PKCS12");
		target.load(null, null);
		target.setKeyEntry(release ? getAndroidReleaseAlias() : getAndroidDebugAlias(), source.getKey(alias, pw), pw, source.getCertificateChain(alias));
		try (OutputStream out = new FileOutputStream(file)) {
			target.store(out, pw);
		}
		return password;
	}

	/**
	 * Puts the password of the property "keystore_password" into the Android signing configuration
	 * of an internal build, the build.json of its assets.
	 *
	 * @see AndroidSigningConfig#removeFromAppDir(File)
	 */
	public void completeSigningConfig(File appDir) throws IOException {
		AndroidSigningConfig.complete(appDir, props.getString("keystore_password", null));
	}
}
