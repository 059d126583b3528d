package com.galvedor.server.webengine;

import com.galvedor.ILog;
import com.galvedor.server.prop.ServerSettings;

import java.io.File;
import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

/// Weekly refresh of the web-engine support table. Off unless the server setting
/// `$webEngine.refresh` turns it on.
///
/// The Chrome part extends the bundled majors with the android/stable releases of the Chrome
/// Version History API that serve on devices (fraction greater than zero), asked major by
/// major. The Firefox part comes from the Mozilla product details (first release day of
/// each major and the current ESR lines), the Edge part from the Edge updates products list.
/// The result is written to a cache file and the table is reloaded from it. A failed run
/// keeps the table in use and is retried after the retry delay.
public final class WebEngineRefresher implements AutoCloseable
{
	public static final String API= "https://versionhistory.googleapis.com/v1/chrome/platforms/android/channels/stable/versions/all/releases";
	public static final String FIREFOX_RELEASES_API= "https://product-details.mozilla.org/1.0/firefox_history_major_releases.json";
	public static final String FIREFOX_VERSIONS_API= "https://product-details.mozilla.org/1.0/firefox_versions.json";
	public static final String EDGE_PRODUCTS_API= "https://edgeupdates.microsoft.com/api/products";
	/**
	 * The Firefox and Edge answers get this limit; the Chrome answers, one release per page, get
	 * MAX_RESPONSE_BYTES.
	 */
	public static final int MAX_SOURCE_RESPONSE_BYTES= 256* 1024;
	public static final String CACHE_DIRECTORY= "webengine";
	public static final String CACHE_FILE= "webengine-cache.json";
	public static final Duration INTERVAL= Duration.ofDays(7);
	public static final Duration RETRY= Duration.ofDays(1);
	public static final Duration FIRST_DELAY= Duration.ofMinutes(15);
	public static final int TIMEOUT_SECONDS= 10;
	public static final int MAX_RESPONSE_BYTES= 64* 1024;
	/**
	 * Bounds the per-major Chrome loop to at most this many queries, and the Edge majors dated on
	 * one run.
	 */
	public static final int MAX_NEW_MAJORS= 100;

	private final URI chromeUri;
	private final URI firefoxReleasesUri, firefoxVersionsUri, edgeUri;
	// Consecutive fetch failures per source, a good fetch of the source resets it: the first
	// failing attempt is warned, the repeats are logged at FINE until it recovers.
	private int firefoxFailures, edgeFailures;
	private final Path cachePath;
	private final Runnable tableLoader;
	private final Clock clock;
	private final Duration timeout, firstDelay, interval, retryDelay;

	// The HttpClient of the run in progress, so stop() can abort the calls of the worker.
	private volatile HttpClient httpClient;

	private final ScheduledThreadPoolExecutor executor;
	private volatile boolean stopped;

	// Failed runs in a row: the first is warned, the repeats are logged at FINE, a good run
	// resets it.
	private int failureCount;

	WebEngineRefresher(URI chromeUri, URI firefoxReleasesUri, URI firefoxVersionsUri, URI edgeUri,
		Path cachePath, Runnable tableLoader, Clock clock, Duration timeout, Duration firstDelay,
		Duration interval, Duration retryDelay)
	{
		this.chromeUri= chromeUri;
		// Firefox needs both URIs: when either is null both are kept null, so buildTable skips the
		// Firefox part on the releases URI alone.
		this.firefoxReleasesUri= firefoxReleasesUri!=null&& firefoxVersionsUri!=null? firefoxReleasesUri: null;
		this.firefoxVersionsUri= firefoxReleasesUri!=null&& firefoxVersionsUri!=null? firefoxVersionsUri: null;
		this.edgeUri= edgeUri;
		this.cachePath= cachePath;
		this.tableLoader= tableLoader;
		this.clock= clock;
		this.timeout= timeout;
		this.firstDelay= firstDelay;
		this.interval= interval;
		this.retryDelay= retryDelay;
		// A single thread means runs never overlap; each run schedules the next one itself.
		executor= new ScheduledThreadPoolExecutor(1, Thread.ofVirtual().name("WebEngine-Refresher").factory());
		// A cancelled task leaves the queue at once instead of waiting for its delay.
		executor.setRemoveOnCancelPolicy(true);
	}

	// Redirects are not followed; the default proxy selector applies when there is one.
	private HttpClient createHttpClient()
	{
		HttpClient.Builder builder= HttpClient.newBuilder().connectTimeout(timeout).followRedirects(
			HttpClient.Redirect.NEVER);
		ProxySelector sel= ProxySelector.getDefault();
		if(sel!= null)
			builder.proxy(sel);
		return builder.build();
	}

	/// The cache file of the refresher of these settings, or null when the refresh is off or
	/// a data file of the server settings replaces the table.
	public static Path cacheFileOf(ServerSettings settings, File dataFolder)
	{
		// The same conditions as in startRefresher, so callers find the cache path only when a
		// refresher could write it.
		if(settings== null|| dataFolder== null|| !settings.isWebEngineRefreshEnabled()|| !settings.getWebEngineDataFile().isEmpty())
			return null;
		return dataFolder.toPath().resolve(CACHE_DIRECTORY).resolve(CACHE_FILE);
	}

	/// Starts the refresher with the public sources, or returns null when it is off or cannot
	/// start.
	public static WebEngineRefresher start(ServerSettings settings, File dataFolder)
	{
		return startRefresher(settings, dataFolder, URI.create(API), URI.create(FIREFOX_RELEASES_API),
			URI.create(FIREFOX_VERSIONS_API), URI.create(EDGE_PRODUCTS_API), FIRST_DELAY);
	}

	static WebEngineRefresher startRefresher(ServerSettings settings, File dataFolder, URI chromeUri,
		URI firefoxReleasesUri, URI firefoxVersionsUri, URI edgeUri, Duration firstDelay)
	{
		try
		{
			if(!settings.isWebEngineRefreshEnabled())
			{
				ILog.INFO(WebEngineRefresher.class, "Web engine support table refresh off "+
					"(server setting $webEngine.refresh)");
				return null;
			}
			if(!settings.getWebEngineDataFile().isEmpty())
			{
				ILog.INFO(WebEngineRefresher.class, "Web engine support table refresh not started: "+
					"the file of server setting $webEngine.dataFile replaces the whole table");
				return null;
			}
			Path cache= cacheFileOf(settings, dataFolder);
			WebEngineRefresher r= new WebEngineRefresher(chromeUri, firefoxReleasesUri,
				firefoxVersionsUri, edgeUri, cache, ()-> WebEngineAdvisor.loadTable(settings, cache),
				Clock.systemUTC(), Duration.ofSeconds(TIMEOUT_SECONDS), firstDelay, INTERVAL, RETRY);
			Duration due= r.nextDelay(Instant.now());
			ILog.INFO(WebEngineRefresher.class, "Web engine support table refresh on "+
				"(server setting $webEngine.refresh): weekly from "+ chromeUri+
				(firefoxReleasesUri!= null&& firefoxVersionsUri!= null? ", "+ firefoxReleasesUri+
				" and "+ firefoxVersionsUri: "")+
				(edgeUri!= null? " and "+ edgeUri: "")+
				" into "+ cache+", next in "+ due.toMinutes()+" min");
			r.scheduleNext(due);
			return r;
		}
		catch(Throwable t)
		{
			ILog.WARNING(WebEngineRefresher.class, "Web engine support table refresh not started",
				t);
			return null;
		}
	}

	public void stop()
	{
		// stopped is set first, so the rescheduling of an interrupted run returns without touching
		// the executor.
		stopped= true;
		// shutdownNow drops the queued run and interrupts the running one; the client shutdown
		// then aborts its calls in flight.
		executor.shutdownNow();
		HttpClient c= httpClient;
		if(c!= null)
			c.shutdownNow();
	}

	@Override
	public void close()
	{
		stop();
	}

	// Delay of the next run, counted from the last change of the cache file; never shorter
	// than the first delay.
	Duration nextDelay(Instant now)
	{
		try
		{
			// With a 7-day interval: cache changed 2 days ago gives 5 days; 6 days 23 h 50 min ago
			// gives 10 min, raised to the 15-min first delay; 8 days ago or no file gives the
			// first delay.
			Duration since= Duration.between(Files.getLastModifiedTime(cachePath).toInstant(), now);
			// A cache file dated in the future does not count.
			if(!since.isNegative()&& since.compareTo(interval)< 0)
			{
				Duration r= interval.minus(since);
				return r.compareTo(firstDelay)> 0? r: firstDelay;
			}
		}
		catch(IOException ignore)
		{
			// No cache yet.
		}
		return firstDelay;
	}

	void scheduleNext(Duration delay)
	{
		if(stopped)
			return;
		try
		{
			// A negative delay runs at once.
			executor.schedule(this::runScheduled, Math.max(0, delay.toMillis()),
				TimeUnit.MILLISECONDS);
		}
		catch(RejectedExecutionException exc)
		{
			// stop() shut the executor down.
		}
	}

	private void runScheduled()
	{
		boolean good= false;
		try
		{
			good= refreshOnce();
		}
		finally
		{
			// A good run waits the interval, a failed one the retry delay.
			scheduleNext(good? interval: retryDelay);
		}
	}

	// One refresh: builds the table, writes the cache file and reloads the table from it.
	synchronized boolean refreshOnce()
	{
		if(stopped)
			return false;
		HttpClient hc= createHttpClient();
		// fetchText takes the client from here and fails when no run has set it.
		httpClient= hc;
		try
		{
			// Each step checks stopped, so a stop part way never writes the cache or reloads the
			// table afterwards.
			if(stopped)
				return false;
			String json= buildTable(LocalDate.now(clock));
			if(stopped)
				return false;
			writeCache(json);
			if(stopped)
				return false;
			tableLoader.run();
			if(failureCount> 0)
				ILog.INFO(WebEngineRefresher.class,
					"Web engine support table refreshed from "+ chromeUri+" after "+
					failureCount+" failed attempt(s)");
			failureCount= 0;
			return true;
		}
		catch(InterruptedException exc)
		{
			// Keeps the interrupt flag, usually from stop(); an interrupted run is not logged as a
			// failure.
			Thread.currentThread().interrupt();
			return false;
		}
		catch(Throwable t)
		{
			// A failure caused by stop() is not logged.
			if(stopped)
				return false;
			if(failureCount++ == 0)
				ILog.WARNING(WebEngineRefresher.class,
					"Web engine support table refresh from "+ chromeUri+" failed, the table in "+
					"use is kept and the next attempt comes in "+ retryDelay.toHours()+
					" h; further failures are logged at FINE until a refresh succeeds: "+
					describe(t));
			else
				ILog.FINE(WebEngineRefresher.class,
					"Web engine support table refresh failed again ("+ failureCount+
					" in a row): "+ describe(t));
			return false;
		}
		finally
		{
			httpClient= null;
			// A client lives for one run only; the next run builds a new one.
			hc.shutdownNow();
		}
	}

	// The JSON text of the cache file: the bundled Chrome majors extended by the served ones,
	// plus the Firefox and Edge parts.
	String buildTable(LocalDate today) throws IOException, InterruptedException
	{
		WebEngineSupportTable bundled= WebEngineSupportTable.loadBundled(today);
		NavigableMap<Integer, LocalDate> firstStable= new TreeMap<>(bundled.getFirstStable());
		if(firstStable.isEmpty())
			throw new IllegalStateException("the bundled table has no Chrome majors to extend");
		int bundledTop= firstStable.lastKey();
		// Filter fraction>0, newest version first, one result: the newest major served now.
		JSONObject first= firstRelease(queryReleases("filter=fraction%3E0&order_by=version%20desc"+
			"&pageSize=1"));
		if(first== null)
			throw new IllegalArgumentException("no android/stable release served");
		int top= majorOf(first);
		// With a bundled top of 130, a served 230 passes and 231 fails the run.
		if(top> bundledTop+ MAX_NEW_MAJORS)
			throw new IllegalArgumentException("newest major "+ top+
				" is more than "+ MAX_NEW_MAJORS+" past the bundled table's "+ bundledTop);
		// A major without a served release yet is left out.
		for(int m= bundledTop+ 1; m<= top; m++)
		{
			// For m=131: versions from 131 up to but not including 132, served, earliest start
			// first.
			JSONObject r= firstRelease(queryReleases("filter=version%3E%3D"+ m+
				",version%3C"+ (m+ 1)+",fraction%3E0&order_by=starttime%20asc"+ "&pageSize=1"));
			if(r== null)
				continue;
			int got= majorOf(r);
			// Guards against an answer that ignores the filter.
			if(got!= m)
				throw new IllegalArgumentException("asked for major "+ m+", answered with major "+
					got);
			firstStable.put(m, firstServingDate(r));
		}
		JSONObject release= new JSONObject();
		for(Map.Entry<Integer, LocalDate> e: firstStable.entrySet())
			release.put(e.getKey().toString(), e.getValue().toString());
		JSONObject chromium= new JSONObject()
			.put("src", "the bundled table's days, then "+ chromeUri+": UTC date of the "+
				"first serving.startTime with a non-zero fraction, per major (WebEngineRefresher)")
			.put("firstStable", release);
		JSONObject root= new JSONObject();
		root.put("format", 1);
		root.put("asOf", today.toString());
		root.put("chromium", chromium);
		// The last cache, read once: a source that fails keeps its part of it.
		JSONObject cache= readCache(bundled);
		if(firefoxReleasesUri!= null)
			fetchSource(root, cache, "firefox", this::fetchFirefox, today, true);
		if(edgeUri!= null)
			fetchSource(root, cache, "edge", d-> fetchEdge(d, bundled, cache), today, false);
		String json= root.toString(2)+ "\n";
		// The written text is parsed again and checked against the number of entries it holds.
		JSONObject written= new JSONObject(json);
		// The Android, iOS and Safari counts come from the bundled table; the Firefox and Edge
		// counts are taken from the text as parsed again, so both sides of the check see the same
		// entries.
		int opened= bundled.getAndroidEnded().size()+ bundled.getIOSMajors().size()+
			bundled.getSafariMajors().size();
		if(written.has("firefox"))
			opened+= WebEngineSupportTable.parseMajorDates(written.getJSONObject("firefox"), "releases",
				today, "firefox major").size()+
				WebEngineSupportTable.parseEsrMajors(written.getJSONObject("firefox")).size();
		if(written.has("edge"))
			opened+= WebEngineSupportTable.parseMajorDates(written.getJSONObject("edge"), "firstStable", today,
				"edge major").size();
		WebEngineSupportTable.verifyTable(written, today, opened);
		return json;
	}

	// The last cache file, or null when there is none, it cannot be read or it is older
	// than the bundled table.
	private JSONObject readCache(WebEngineSupportTable bundled)
	{
		try
		{
			if(cachePath== null|| !Files.isRegularFile(cachePath))
				return null;
			JSONObject last= new JSONObject(WebEngineSupportTable.readText(cachePath));
			LocalDate asOf= LocalDate.parse(last.getString("asOf"));
			// A bundled table without asOf accepts any cache.
			if(bundled.getAsOf()!= null&& asOf.isBefore(bundled.getAsOf()))
				return null;
			return last;
		}
		catch(Exception silent)
		{
			return null;
		}
	}

	@FunctionalInterface
	private interface ReleaseFetcher
	{
		JSONObject fetch(LocalDate today) throws Exception;
	}

	// Puts the part of one source; on failure the part of the last cache is kept, if any.
	// resetCounter selects the Firefox counter, else the Edge one.
	private void fetchSource(JSONObject root, JSONObject old, String key, ReleaseFetcher f,
		LocalDate today, boolean resetCounter) throws InterruptedException
	{
		try
		{
			root.put(key, f.fetch(today));
			if(resetCounter)
			{
				if(firefoxFailures> 0)
					ILog.INFO(WebEngineRefresher.class, "Web engine support table: the "+
						"Firefox data refreshed after "+ firefoxFailures+ " failed attempt(s)");
				firefoxFailures= 0;
			}
			else
			{
				if(edgeFailures> 0)
					ILog.INFO(WebEngineRefresher.class, "Web engine support table: the "+
						"Edge data refreshed after "+ edgeFailures+ " failed attempt(s)");
				edgeFailures= 0;
			}
		}
		catch(InterruptedException exc)
		{
			// Rethrown before the general catch so an interrupt ends the run instead of keeping
			// the old part.
			throw exc;
		}
		catch(Exception t)
		{
			// A failure caused by stop() is neither counted nor logged, and no cached part is put.
			if(stopped)
				return;
			int seen;
			if(resetCounter)
				seen= ++firefoxFailures;
			else
				seen= ++edgeFailures;
			String kept= old!= null&& old.has(key)? "the last cache's "+ key+" data is kept":
				"the bundled "+ key+" data applies";
			if(seen== 1)
				ILog.WARNING(WebEngineRefresher.class,
					"Web engine support table: the "+ key+" source failed, "+ kept+
					"; further failures are logged at FINE until it succeeds: "+ describe(t));
			else
				ILog.FINE(WebEngineRefresher.class,
					"Web engine support table: the "+ key+" source failed again ("+ seen+
					" in a row): "+ describe(t));
			// Without a cached part the key stays out of root.
			if(old!= null&& old.has(key))
				root.put(key, old.getJSONObject(key));
		}
	}

	// The Firefox part: the first release day of each major and the current ESR majors.
	JSONObject fetchFirefox(LocalDate today) throws IOException, InterruptedException
	{
		JSONObject history= new JSONObject(fetchText(firefoxReleasesUri, MAX_SOURCE_RESPONSE_BYTES));
		NavigableMap<Integer, LocalDate> released= new TreeMap<>();
		for(String key: history.keySet())
		{
			int major= parseMajor(key);
			// "115.0" gives 115; keys without a leading major give -1 and are skipped with the
			// other out-of-range ones.
			if(major< 50|| major> 999)
				continue;
			LocalDate d= LocalDate.parse(history.getString(key));
			LocalDate earliest= released.get(major);
			// The same major under several keys: the earliest day counts.
			if(earliest== null|| d.isBefore(earliest))
				released.put(major, d);
		}
		if(released.isEmpty())
			throw new IllegalArgumentException("no Firefox major in the history");
		JSONObject versions= new JSONObject(fetchText(firefoxVersionsUri,
			MAX_SOURCE_RESPONSE_BYTES));
		Set<Integer> esrMajors= new TreeSet<>();
		// A missing or empty key is skipped.
		for(String key: new String[]{ "FIREFOX_ESR", "FIREFOX_ESR115", "FIREFOX_ESR_NEXT" })
		{
			String value= versions.optString(key, "");
			if(!value.isEmpty())
			{
				int esrMajor= parseMajor(value);
				if(esrMajor>= 50&& esrMajor<= 999)
					esrMajors.add(esrMajor);
			}
		}
		JSONObject releases= new JSONObject();
		for(Map.Entry<Integer, LocalDate> e: released.entrySet())
			releases.put(e.getKey().toString(), e.getValue().toString());
		JSONObject result= new JSONObject();
		result.put("src", firefoxReleasesUri+" (the first release day of each major) and "+
			firefoxVersionsUri+" (FIREFOX_ESR, FIREFOX_ESR115, FIREFOX_ESR_NEXT) (WebEngineRefresher)");
		result.put("releases", releases);
		result.put("esr", new JSONArray(esrMajors));
		// Parsed once more by the table's own reader, result unused: what it rejects fails this
		// source here and the cached part is kept.
		WebEngineSupportTable.parseMajorDates(result, "releases", today, "firefox major");
		return result;
	}

	// The Edge part: the bundled majors, the newer ones of the last cache, and each newer
	// Stable major of the products list dated the day it is first seen.
	JSONObject fetchEdge(LocalDate today, WebEngineSupportTable bundled, JSONObject cache)
		throws IOException, InterruptedException
	{
		NavigableMap<Integer, LocalDate> days= new TreeMap<>(bundled.getEdgeFirstStable());
		if(days.isEmpty())
			throw new IllegalStateException("the bundled table has no Edge majors to extend");
		// top is the bundled top, taken before the cache majors are merged, so the MAX_NEW_MAJORS
		// bound counts from the bundled table.
		int top= days.lastKey();
		// The majors of the last cache newer than the bundled ones keep their days.
		if(cache!= null&& cache.has("edge"))
		{
			try
			{
				for(Map.Entry<Integer, LocalDate> e: WebEngineSupportTable.parseMajorDates(cache.getJSONObject("edge"),
					"firstStable", today, "edge major").entrySet())
				{
					// Bundled days always win over the cache for the same major.
					if(e.getKey()> top)
						days.put(e.getKey(), e.getValue());
				}
			}
			catch(RuntimeException corrupt)
			{
				// A malformed cache part is ignored.
			}
		}
		JSONArray products= new JSONArray(fetchText(edgeUri, MAX_SOURCE_RESPONSE_BYTES));
		int newest= -1;
		for(int i= 0; i< products.length(); i++)
		{
			JSONObject product= products.getJSONObject(i);
			if(!"Stable".equals(product.optString("Product")))
				continue;
			JSONArray releases= product.getJSONArray("Releases");
			for(int j= 0; j< releases.length(); j++)
				newest= Math.max(newest, parseMajor(releases.getJSONObject(j)
					.optString("ProductVersion", "")));
		}
		// Also covers a list with no Stable product or no readable version.
		if(newest< 50)
			throw new IllegalArgumentException("no Edge Stable release served");
		if(newest> top+ MAX_NEW_MAJORS)
			throw new IllegalArgumentException("newest Edge major "+ newest+
				" is more than "+ MAX_NEW_MAJORS+" past the bundled table's "+ top);
		// Counts from the top after merging the cache: bundled top 130, cache 131, served 133
		// keeps 131's day and dates 132 and 133 today, even a skipped 132.
		for(int m= days.lastKey()+ 1; m<= newest; m++)
			days.put(m, today);
		JSONObject release= new JSONObject();
		for(Map.Entry<Integer, LocalDate> e: days.entrySet())
			release.put(e.getKey().toString(), e.getValue().toString());
		JSONObject result= new JSONObject();
		result.put("src", "the bundled table's days, then "+ edgeUri+": a Stable major newer than "+
			"them is dated the day it is first seen (WebEngineRefresher)");
		result.put("firstStable", release);
		WebEngineSupportTable.parseMajorDates(result, "firstStable", today, "edge major");
		return result;
	}

	// The leading number of up to four digits of a version or key, or -1 when it has none
	// or more digits follow.
	static int parseMajor(String version)
	{
		int i= 0;
		while(i< version.length()&& i< 4&& version.charAt(i)>= '0'&& version.charAt(i)<= '9')
			i++;
		if(i== 0|| (i< version.length()&& Character.isDigit(version.charAt(i))))
			return -1;
		return Integer.parseInt(version.substring(0, i));
	}

	// One query of the Chrome Version History API.
	private JSONObject queryReleases(String queryParams) throws IOException, InterruptedException
	{
		// chromeUri must carry no query of its own.
		return new JSONObject(fetchText(URI.create(chromeUri+ "?"+ queryParams), MAX_RESPONSE_BYTES));
	}

	// One GET with its body limit and an overall deadline of twice the timeout.
	private String fetchText(URI uri, int maxBytes) throws IOException, InterruptedException
	{
		HttpClient hc= httpClient;
		if(hc== null)
			throw new IOException("no run in progress");
		CompletableFuture<HttpResponse<byte[]>> pending= hc.sendAsync(
			HttpRequest.newBuilder(uri).timeout(timeout).GET().build(),
			HttpResponse.BodyHandlers.limiting(HttpResponse.BodyHandlers.ofByteArray(), maxBytes));
		HttpResponse<byte[]> response;
		try
		{
			// The overall deadline bounds the whole call, body included: 20 s with the 10 s
			// timeout.
			response= pending.get(timeout.multipliedBy(2).toMillis(), TimeUnit.MILLISECONDS);
		}
		catch(TimeoutException exc)
		{
			// Cancelling abandons the call so it does not run on after the timeout.
			pending.cancel(true);
			throw new IOException("no complete answer within "+
				timeout.multipliedBy(2).toSeconds()+" s");
		}
		catch(InterruptedException exc)
		{
			pending.cancel(true);
			throw exc;
		}
		catch(ExecutionException exc)
		{
			Throwable cause= exc.getCause();
			// Callers see IOException for any failed call, with the original cause kept.
			throw cause instanceof IOException io? io: new IOException(String.valueOf(cause), cause);
		}
		// Redirects are not followed, so a 3xx fails here like any other status.
		if(response.statusCode()!= 200)
			throw new IOException("HTTP "+ response.statusCode());
		return new String(response.body(), StandardCharsets.UTF_8);
	}

	// The first release of an answer, or null when it has none.
	private static JSONObject firstRelease(JSONObject answer)
	{
		Object releases= answer.opt("releases");
		if(releases== null)
			return null;
		if(!(releases instanceof JSONArray))
			throw new IllegalArgumentException("\"releases\" is not an array");
		JSONArray array= (JSONArray)releases;
		if(array.isEmpty())
			return null;
		if(!(array.opt(0) instanceof JSONObject))
			throw new IllegalArgumentException("a release is not an object");
		JSONObject first= (JSONObject)array.opt(0);
		Object fraction= first.opt("fraction");
		// An absent fraction is accepted; a present one must be a number above zero.
		if(fraction!= null&& !(fraction instanceof Number&& ((Number)fraction).doubleValue()> 0))
			throw new IllegalArgumentException("a release with fraction "+ fraction);
		return first;
	}

	// The major of a release's version, which must lie in 50..999.
	private static int majorOf(JSONObject release)
	{
		Object v= release.opt("version");
		if(!(v instanceof String))
			throw new IllegalArgumentException("a release without a version");
		String version= (String)v;
		int dot= version.indexOf('.');
		String begin= dot< 0? version: version.substring(0, dot);
		// Stricter than parseMajor: only the digits before the first dot, 1 to 4 of them; "120a.1"
		// is rejected.
		if(begin.isEmpty()|| begin.length()> 4|| !begin.chars().allMatch(c-> c>= '0'&& c<= '9'))
			throw new IllegalArgumentException("version "+ version+" has no major");
		int major= Integer.parseInt(begin);
		if(major< 50|| major> 999)
			throw new IllegalArgumentException("major "+ major+" is outside 50..999");
		return major;
	}

	// The UTC date of serving.startTime.
	private static LocalDate firstServingDate(JSONObject release)
	{
		Object serving= release.opt("serving");
		Object startTime= serving instanceof JSONObject? ((JSONObject)serving).opt("startTime"):
			null;
		if(!(startTime instanceof String))
			throw new IllegalArgumentException("a release without serving.startTime");
		try
		{
			// The day is the UTC one: a start late in the evening at a negative offset falls on
			// the next day.
			return LocalDate.ofInstant(OffsetDateTime.parse((String)startTime).toInstant(),
				ZoneOffset.UTC);
		}
		catch(DateTimeParseException exc)
		{
			throw new IllegalArgumentException("serving.startTime is not a time: "+ startTime);
		}
	}

	// Writes a temporary file and moves it over the cache file, atomically where supported.
	private void writeCache(String json) throws IOException
	{
		Path dir= cachePath.getParent();
		Files.createDirectories(dir);
		// The temporary file lies next to the cache so the move stays on one file system.
		Path temp= Files.createTempFile(dir, CACHE_FILE, ".tmp");
		try
		{
			Files.writeString(temp, json, StandardCharsets.UTF_8);
			try
			{
				Files.move(temp, cachePath, StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
			}
			catch(AtomicMoveNotSupportedException exc)
			{
				Files.move(temp, cachePath, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		finally
		{
			// After a good move there is nothing left to delete; after a failure the temporary
			// file goes.
			Files.deleteIfExists(temp);
		}
	}

	// The exception as text, cut at 300 characters, without a stack trace.
	private static String describe(Throwable t)
	{
		String message= t.toString();
		// A 400-character message keeps its first 300 characters followed by "...".
		return message.length()> 300? message.substring(0, 300)+ "...": message;
	}
}
