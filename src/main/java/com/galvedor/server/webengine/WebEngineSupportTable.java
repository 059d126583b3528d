package com.galvedor.server.webengine;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// The web-engine support table: the majors of each web engine with the days they came out,
/// the last Chrome major of each ended Android major, and the iOS and Safari majors that get
/// security releases. Read from JSON of format 1:
///
/// ```
/// { "format": 1, "asOf": "2025-10-01",
///   "chromium": { "firstStable": { "140": "2025-09-02", ... } },
///   "android": { "ended": { "7": 119, ... } },
///   "ios": { "majors": [ 18, 26 ] }, "safari": { "majors": [ 18, 26 ] },
///   "firefox": { "releases": { "140": "2025-06-24", ... }, "esr": [ 128, 140 ] },
///   "edge": { "firstStable": { "140": "2025-09-05", ... } } }
/// ```
///
/// A part missing from a file is taken from the table it is read over, usually the bundled one.
public final class WebEngineSupportTable
{
	/// The resource of the bundled table, next to this class.
	public static final String BUNDLED= "webengine-table.json";
	public static final int FORMAT= 1;

	private final LocalDate asOf;
	private final NavigableMap<Integer, LocalDate> firstStable, firefoxReleases, edgeFirstStable;
	private final NavigableMap<Integer, Integer> androidEnded;
	private final NavigableSet<Integer> iosMajors, safariMajors, firefoxEsr;

	private WebEngineSupportTable(JSONObject root, LocalDate today, WebEngineSupportTable base)
	{
		if(root.optInt("format", -1)!= FORMAT)
			throw new IllegalArgumentException("the table is not of format "+ FORMAT);
		asOf= root.has("asOf")? parseDay(root.get("asOf"), today, "asOf"): base!= null? base.asOf: null;
		firstStable= root.has("chromium")? parseMajorDates(root.getJSONObject("chromium"), "firstStable", today,
			"chromium major"): base!= null? base.firstStable: new TreeMap<>();
		androidEnded= root.has("android")? parseAndroidEnded(root.getJSONObject("android")): base!= null?
			base.androidEnded: new TreeMap<>();
		iosMajors= root.has("ios")? parseMajors(root.getJSONObject("ios"), "majors", "ios major"): base!= null?
			base.iosMajors: new TreeSet<>();
		safariMajors= root.has("safari")? parseMajors(root.getJSONObject("safari"), "majors", "safari major"):
			base!= null? base.safariMajors: new TreeSet<>();
		firefoxReleases= root.has("firefox")? parseMajorDates(root.getJSONObject("firefox"), "releases", today,
			"firefox major"): base!= null? base.firefoxReleases: new TreeMap<>();
		firefoxEsr= root.has("firefox")? parseEsrMajors(root.getJSONObject("firefox")): base!= null?
			base.firefoxEsr: new TreeSet<>();
		edgeFirstStable= root.has("edge")? parseMajorDates(root.getJSONObject("edge"), "firstStable", today,
			"edge major"): base!= null? base.edgeFirstStable: new TreeMap<>();
	}

	/// The table bundled with the server.
	public static WebEngineSupportTable loadBundled(LocalDate today) throws IOException
	{
		try(InputStream in= WebEngineSupportTable.class.getResourceAsStream(BUNDLED))
		{
			if(in== null)
				throw new IOException("the bundled web engine table "+ BUNDLED+" is missing");
			return read(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)), today, null);
		}
	}

	/// The table of the JSON text, its missing parts taken from base (none when null).
	public static WebEngineSupportTable read(JSONObject root, LocalDate today, WebEngineSupportTable base)
	{
		try
		{
			return new WebEngineSupportTable(root, today, base);
		}
		catch(JSONException exc)
		{
			// The reader's own checks throw IllegalArgumentException; a JSON of the wrong shape
			// fails the same way.
			throw new IllegalArgumentException(exc.getMessage(), exc);
		}
	}

	/// The text of a table file.
	public static String readText(Path file) throws IOException
	{
		return Files.readString(file, StandardCharsets.UTF_8);
	}

	/// The majors of part.key with their days: a major lies in 1..999, a day is no later than
	/// today.
	public static NavigableMap<Integer, LocalDate> parseMajorDates(JSONObject part, String key, LocalDate today,
		String what)
	{
		NavigableMap<Integer, LocalDate> days= new TreeMap<>();
		JSONObject map= part.getJSONObject(key);
		for(String major: map.keySet())
			days.put(parseMajor(major, what), parseDay(map.get(major), today, what+ " "+ major));
		return days;
	}

	/// The Firefox ESR majors, none when the part has no "esr".
	public static NavigableSet<Integer> parseEsrMajors(JSONObject firefox)
	{
		return firefox.has("esr")? parseMajors(firefox, "esr", "firefox esr major"): new TreeSet<>();
	}

	/// Checks that the table written reads back whole: its parts over the bundled table hold
	/// `entries` entries (ended Android, iOS and Safari majors, and the Firefox and Edge entries
	/// of the text), and it has Chrome majors.
	public static void verifyTable(JSONObject root, LocalDate today, int entries) throws IOException
	{
		WebEngineSupportTable t= read(root, today, loadBundled(today));
		if(t.firstStable.isEmpty())
			throw new IllegalArgumentException("the table has no Chrome majors");
		int n= t.androidEnded.size()+ t.iosMajors.size()+ t.safariMajors.size();
		if(root.has("firefox"))
			n+= t.firefoxReleases.size()+ t.firefoxEsr.size();
		if(root.has("edge"))
			n+= t.edgeFirstStable.size();
		if(n!= entries)
			throw new IllegalArgumentException("the table reads back with "+ n+" entries, "+ entries+
				" were written");
	}

	private static NavigableMap<Integer, Integer> parseAndroidEnded(JSONObject android)
	{
		NavigableMap<Integer, Integer> ended= new TreeMap<>();
		JSONObject map= android.getJSONObject("ended");
		for(String major: map.keySet())
			ended.put(parseMajor(major, "android major"), parseMajor(String.valueOf(map.get(major)),
				"chromium major of android "+ major));
		return ended;
	}

	private static NavigableSet<Integer> parseMajors(JSONObject part, String key, String what)
	{
		NavigableSet<Integer> majors= new TreeSet<>();
		JSONArray array= part.getJSONArray(key);
		for(int i= 0; i< array.length(); i++)
			majors.add(parseMajor(String.valueOf(array.get(i)), what));
		return majors;
	}

	private static int parseMajor(String text, String what)
	{
		int major;
		try
		{
			major= Integer.parseInt(text);
		}
		catch(NumberFormatException exc)
		{
			major= -1;
		}
		if(major< 1|| major> 999)
			throw new IllegalArgumentException(what+" "+ text+" is not a major of 1..999");
		return major;
	}

	private static LocalDate parseDay(Object value, LocalDate today, String what)
	{
		LocalDate day;
		try
		{
			day= LocalDate.parse(String.valueOf(value));
		}
		catch(DateTimeParseException exc)
		{
			throw new IllegalArgumentException(what+": "+ value+" is not a day");
		}
		if(day.isAfter(today))
			throw new IllegalArgumentException(what+": "+ day+" is after today");
		return day;
	}

	/// The day of the table's data, null when it has none.
	public LocalDate getAsOf()
	{
		return asOf;
	}

	/// The Chrome majors with their first stable day.
	public NavigableMap<Integer, LocalDate> getFirstStable()
	{
		return Collections.unmodifiableNavigableMap(firstStable);
	}

	/// The Edge majors with their first stable day.
	public NavigableMap<Integer, LocalDate> getEdgeFirstStable()
	{
		return Collections.unmodifiableNavigableMap(edgeFirstStable);
	}

	/// The ended Android majors with the last Chrome major each gets.
	public NavigableMap<Integer, Integer> getAndroidEnded()
	{
		return Collections.unmodifiableNavigableMap(androidEnded);
	}

	/// The Firefox majors with their first release day.
	public NavigableMap<Integer, LocalDate> getFirefoxReleases()
	{
		return Collections.unmodifiableNavigableMap(firefoxReleases);
	}

	/// The Firefox ESR majors, which get security releases.
	public NavigableSet<Integer> getFirefoxEsr()
	{
		return Collections.unmodifiableNavigableSet(firefoxEsr);
	}

	/// The iOS majors with security releases.
	public NavigableSet<Integer> getIOSMajors()
	{
		return Collections.unmodifiableNavigableSet(iosMajors);
	}

	/// The Safari majors with security releases.
	public NavigableSet<Integer> getSafariMajors()
	{
		return Collections.unmodifiableNavigableSet(safariMajors);
	}
}
