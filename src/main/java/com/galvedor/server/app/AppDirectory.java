package com.galvedor.server.app;

import com.galvedor.ILog;
import com.galvedor.jetty.IAppDirectory;
import com.galvedor.prop.ModuleApp;
import com.galvedor.prop.PWAProps;
import com.galvedor.pwa.PWAIcons;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The directory /app/&lt;appID&gt;/ of an application: its page in each of its languages, and for a
 * Progressive Web App the files generated for it: its manifests, icons, screenshots, service worker
 * and offline page.
 */
public final class AppDirectory implements IAppDirectory {

	/**
	 * What the directory is made from.
	 *
	 * @param moduleApp The application settings of the first module project, or null.
	 * @param pwaProps The PWA settings, null when the application is no Progressive Web App.
	 * @param iconSources The images of the PWA icons, or null.
	 * @param developmentMode Whether the server runs in development mode, where nothing is cached.
	 */
	public record Source(ModuleApp moduleApp, PWAProps pwaProps, PWAIcons.Sources iconSources, boolean developmentMode) {
	}

	private static final String OFFLINE_PAGE = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>Offline</title></head>"
			+ "<body><p>You are offline. The application is available again once the connection is back.</p></body></html>\n";

	private static final String SERVICE_WORKER = "self.addEventListener('install',function(e){e.waitUntil(caches.open('%s').then(function(c){return c.add('offline.html');}));self.skipWaiting();});\n"
			+ "self.addEventListener('activate',function(e){e.waitUntil(self.clients.claim());});\n"
			+ "self.addEventListener('fetch',function(e){if(e.request.mode==='navigate')e.respondWith(fetch(e.request).catch(function(){return caches.match('offline.html');}));});\n"
			+ "self.addEventListener('push',function(e){var d={};try{d=e.data?e.data.json():{};}catch(x){d={body:e.data.text()};}"
			+ "e.waitUntil(self.registration.showNotification(d.title||'',{body:d.body||'',data:d}));});\n"
			+ "self.addEventListener('notificationclick',function(e){e.notification.close();e.waitUntil(self.clients.openWindow('./'));});\n";

	private final String appID;
	private final File appHTML;
	private final List<String> languageCodes;
	private final Function<String, File> customizer;
	private final Source source;
	private final String stamp;
	private final long versionTime;
	private final Map<String, String> pages = new ConcurrentHashMap<>();

	private AppDirectory(String appID, File appHTML, List<String> languageCodes, Function<String, File> customizer, Source source, String stamp, long versionTime) {
		this.appID = appID;
		this.appHTML = appHTML;
		this.languageCodes = List.copyOf(languageCodes);
		this.customizer = customizer;
		this.source = source;
		this.stamp = stamp;
		this.versionTime = versionTime;
	}

	/**
	 * @param appID The application ID.
	 * @param appHTML The application page of the web root.
	 * @param languageCodes The languages of the application's pages.
	 * @param customizer Gives the page of a language (null for the default one), or null to serve the
	 *            application page as it is.
	 * @param source What the generated files are made from.
	 * @param versionBuild The version of the server, part of the stamp of the directory.
	 * @return The directory.
	 * @throws IOException if the application page cannot be read.
	 */
	public static AppDirectory load(String appID, File appHTML, List<String> languageCodes, Function<String, File> customizer, Source source, String versionBuild) throws IOException {
		if (!appHTML.isFile()) {
			throw new IOException("The application page " + appHTML + " is not found");
		}
		long time = System.currentTimeMillis();
		AppDirectory directory = new AppDirectory(appID, appHTML, languageCodes, customizer, source, versionBuild + "-" + Long.toString(time, 36), time);
		File file = customizer != null ? customizer.apply(null) : null;
		directory.pages.put("", Files.readString((file != null ? file : appHTML).toPath(), StandardCharsets.UTF_8));
		return directory;
	}

	@Override
	public String getAppID() {
		return appID;
	}

	@Override
	public String getPage(String language) {
		String lang = language != null && languageCodes.contains(language) ? language : "";
		return pages.computeIfAbsent(lang, l -> {
			File file = customizer != null ? customizer.apply(l.isEmpty() ? null : l) : null;
			try {
				return Files.readString((file != null ? file : appHTML).toPath(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				ILog.SEVERE(getClass(), "Failed reading the page of application \"" + appID + "\" from " + (file != null ? file : appHTML), e);
				return "";
			}
		});
	}

	@Override
	public GeneratedFile getFile(String path, String language) {
		switch (path) {
			case "sw.js":
				return new GeneratedFile("text/javascript;charset=utf-8", String.format(SERVICE_WORKER, appID + "-" + stamp).getBytes(StandardCharsets.UTF_8), 0);
			case "offline.html":
				return new GeneratedFile("text/html;charset=utf-8", OFFLINE_PAGE.getBytes(StandardCharsets.UTF_8), 0);
			default:
				break;
		}
		if (source.pwaProps() == null) {
			return null;
		}
		int maxAge = source.developmentMode() ? 0 : 3600;
		if (path.equals("manifest.webmanifest")) {
			return new GeneratedFile("application/manifest+json", manifest(null).getBytes(StandardCharsets.UTF_8), maxAge);
		}
		if (path.startsWith("manifest-") && path.endsWith(".webmanifest")) {
			String lang = path.substring("manifest-".length(), path.length() - ".webmanifest".length());
			return languageCodes.contains(lang) ? new GeneratedFile("application/manifest+json", manifest(lang).getBytes(StandardCharsets.UTF_8), maxAge) : null;
		}
		PWAIcons.Sources icons = source.iconSources();
		if (icons == null) {
			return null;
		}
		byte[] data;
		if (path.startsWith("screenshots/")) {
			data = icons.assets().get("PWA/" + path);
			String type = path.endsWith(".png") ? "image/png" : path.endsWith(".webp") ? "image/webp" : "image/jpeg";
			return data != null ? new GeneratedFile(type, data, maxAge) : null;
		}
		try {
			data = PWAIcons.renderFile(icons, path);
		} catch (IOException e) {
			ILog.WARNING(getClass(), "Failed rendering the icon " + path + " of application \"" + appID + "\": " + e.getMessage());
			return null;
		}
		return data != null ? new GeneratedFile("image/png", data, maxAge) : null;
	}

	/**
	 * @return The web app manifest of a language, null for the default one.
	 */
	private String manifest(String language) {
		ModuleApp moduleApp = source.moduleApp();
		String name = moduleApp != null ? moduleApp.getName(language) : null;
		JSONObject json = new JSONObject();
		json.put("name", name != null && !name.isEmpty() ? name : appID);
		json.put("short_name", name != null && !name.isEmpty() ? name : appID);
		json.put("id", "./");
		json.put("start_url", language != null ? "./?lang=" + language : "./");
		json.put("scope", "./");
		json.put("display", "standalone");
		if (language != null) {
			json.put("lang", language);
		}
		PWAIcons.Sources icons = source.iconSources();
		if (icons != null) {
			String color = String.format("#%06x", icons.background().getRGB() & 0xFFFFFF);
			json.put("background_color", color);
			json.put("theme_color", color);
			JSONArray array = new JSONArray();
			for (int size : new int[] { 192, 512 }) {
				if (icons.icon() != null) {
					array.put(new JSONObject().put("src", "icon-" + size + ".png").put("sizes", size + "x" + size).put("type", "image/png"));
				}
				if (icons.icon() != null || icons.maskable() != null) {
					array.put(new JSONObject().put("src", "icon-" + size + "-maskable.png").put("sizes", size + "x" + size).put("type", "image/png").put("purpose", "maskable"));
				}
				if (icons.monochrome() != null) {
					array.put(new JSONObject().put("src", "icon-" + size + "-monochrome.png").put("sizes", size + "x" + size).put("type", "image/png").put("purpose", "monochrome"));
				}
			}
			json.put("icons", array);
		}
		return json.toString();
	}

	@Override
	public String getStamp() {
		return stamp;
	}

	@Override
	public long getVersionTime() {
		return versionTime;
	}
}
