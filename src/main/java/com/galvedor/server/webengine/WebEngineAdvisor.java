package com.galvedor.server.webengine;

import com.galvedor.ILog;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.WebEngineStatus;
import com.galvedor.gyro.WebEngineStatus.Platform;
import com.galvedor.gyro.WebEngineStatus.Status;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.StringMapProp;
import com.galvedor.server.ServerShell;
import com.galvedor.server.prop.ServerSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.LocalDate;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/// Holds the web-engine support table the server judges its clients' web engines by.
public final class WebEngineAdvisor
{
	private static volatile WebEngineSupportTable table;

	private WebEngineAdvisor()
	{
	}

	/// The table in use: the one loaded last, else the bundled one; null when none can be read.
	public static synchronized WebEngineSupportTable getTable()
	{
		WebEngineSupportTable t= table;
		return t!= null? t: loadTable(null, null);
	}

	/// Loads the table in use: the file of server setting `$webEngine.dataFile` in place of the
	/// whole table, else the bundled one with the parts of the refreshed cache file over it (a
	/// cache older than the bundled table is skipped). When the loading fails, the table in use
	/// is kept.
	///
	/// @param settings the server settings, null for none
	/// @param cache the cache file of the refresher, null for none
	/// @return the table in use afterwards, null when none could be read
	public static synchronized WebEngineSupportTable loadTable(ServerSettings settings, Path cache)
	{
		LocalDate today= LocalDate.now(Clock.systemUTC());
		String dataFile= settings!= null? settings.getWebEngineDataFile(): "";
		Path from= null;
		try
		{
			if(!dataFile.isEmpty())
			{
				from= Path.of(dataFile);
				table= WebEngineSupportTable.read(new JSONObject(WebEngineSupportTable.readText(from)), today, null);
			}
			else
			{
				WebEngineSupportTable bundled= WebEngineSupportTable.loadBundled(today);
				WebEngineSupportTable t= bundled;
				if(cache!= null&& Files.isRegularFile(cache))
				{
					from= cache;
					t= WebEngineSupportTable.read(new JSONObject(WebEngineSupportTable.readText(cache)), today, bundled);
					if(bundled.getAsOf()!= null&& (t.getAsOf()== null|| t.getAsOf().isBefore(bundled.getAsOf())))
						t= bundled;
				}
				table= t;
			}
		}
		catch(Exception exc)
		{
			ILog.WARNING(WebEngineAdvisor.class, "Failed loading the web engine support table"+
				(from!= null? " from "+ from: "")+ ", the table in use is kept: "+ exc);
		}
		return table;
	}

	private static final Pattern IOS= Pattern.compile("(?:iPhone|iPad|iPod).*? OS (\\d+(?:_\\d+)*)");
	private static final Pattern ANDROID= Pattern.compile("Android (\\d+(?:\\.\\d+)*)(; K\\))?");
	private static final Pattern MACOS= Pattern.compile("Mac OS X (\\d+(?:[_.]\\d+)*)");
	private static final Pattern WINDOWS= Pattern.compile("Windows NT (\\d+(?:\\.\\d+)*)");
	private static final Pattern EDGE= Pattern.compile("Edg(?:e|A|iOS)?/((\\d+)[\\d.]*)");
	private static final Pattern FIREFOX= Pattern.compile("(?:Firefox|FxiOS)/((\\d+)[\\d.]*)");
	private static final Pattern CHROME= Pattern.compile("(?:Chrome|CriOS)/((\\d+)[\\d.]*)");
	private static final Pattern SAFARI= Pattern.compile("Version/((\\d+)[\\d.]*).* Safari/");

	/// The status of the web engine of a client environment, by the user agent of its client
	/// environment and the table in use; null without a user agent.
	public static WebEngineStatus assess(EnvProps environment)
	{
		StringMapProp client= environment!= null? environment.getClientEnv(): null;
		String userAgent= client!= null? client.getValue("userAgent"): null;
		return userAgent!= null? assess(userAgent, getTable(), LocalDate.now(Clock.systemUTC())): null;
	}

	/// The status of the web engine of a user agent. On iOS every browser runs the WebKit of
	/// the system, so the iOS major decides; elsewhere the engine: Chromium engines and Firefox
	/// are patched in their latest major (and Firefox in its ESR majors), behind from the day
	/// the next major came out; on an Android whose Chrome line ended, ended; Safari on macOS is
	/// patched in the Safari majors with security releases, else ended.
	static WebEngineStatus assess(String userAgent, WebEngineSupportTable table, LocalDate today)
	{
		Platform platform= Platform.OTHER;
		String os= null;
		boolean osHidden= false;
		Matcher m;
		if((m= IOS.matcher(userAgent)).find())
		{
			platform= Platform.IOS;
			os= m.group(1).replace('_', '.');
		}
		else if((m= ANDROID.matcher(userAgent)).find())
		{
			platform= Platform.ANDROID;
			os= m.group(1);
			// The reduced user agent of Chrome always names Android 10.
			osHidden= m.group(2)!= null;
		}
		else if(userAgent.contains("CrOS"))
			platform= Platform.CHROMEOS;
		else if((m= MACOS.matcher(userAgent)).find())
		{
			platform= Platform.MACOS;
			os= m.group(1).replace('_', '.');
		}
		else if((m= WINDOWS.matcher(userAgent)).find())
		{
			platform= Platform.WINDOWS;
			os= m.group(1);
		}
		else if(userAgent.contains("Linux"))
			platform= Platform.LINUX;

		String product= null, version= null;
		int major= -1;
		if((m= EDGE.matcher(userAgent)).find())
			product= "Edge";
		else if((m= FIREFOX.matcher(userAgent)).find())
			product= "Firefox";
		else if((m= CHROME.matcher(userAgent)).find())
			product= platform== Platform.ANDROID&& userAgent.contains("; wv)")? "AndroidWebView": "Chrome";
		else if((m= SAFARI.matcher(userAgent)).find())
			product= "Safari";
		if(product!= null)
		{
			version= m.group(1);
			major= Integer.parseInt(m.group(2));
		}

		WebEngineStatus probe= new WebEngineStatus(platform, os, product, major, version, Status.NOT_ASSESSED, null, osHidden);
		if(table== null|| product== null&& platform!= Platform.IOS)
			return probe;
		Status status= Status.NOT_ASSESSED;
		LocalDate since= null;
		if(platform== Platform.IOS)
		{
			NavigableSet<Integer> majors= table.getIOSMajors();
			int osMajor= probe.osMajor();
			if(osMajor>= 0&& !majors.isEmpty())
				status= majors.contains(osMajor)|| osMajor> majors.last()? Status.PATCHED: Status.ENDED;
		}
		else if(product.equals("Safari"))
		{
			NavigableSet<Integer> majors= table.getSafariMajors();
			if(!majors.isEmpty())
				status= majors.contains(major)|| major> majors.last()? Status.PATCHED: Status.ENDED;
		}
		else
		{
			NavigableMap<Integer, LocalDate> releases= product.equals("Edge")? table.getEdgeFirstStable():
				product.equals("Firefox")? table.getFirefoxReleases(): table.getFirstStable();
			Map.Entry<Integer, Integer> ended= platform== Platform.ANDROID&& !osHidden&& !product.equals("Firefox")?
				table.getAndroidEnded().floorEntry(probe.osMajor()): null;
			if(ended!= null&& ended.getKey()== probe.osMajor())
			{
				status= Status.ENDED;
				since= releases.get(ended.getValue()+ 1);
			}
			else if(!releases.isEmpty())
			{
				boolean esr= product.equals("Firefox")&& table.getFirefoxEsr().contains(major);
				status= major>= releases.lastKey()|| esr? Status.PATCHED: Status.BEHIND;
				Map.Entry<Integer, LocalDate> next= releases.higherEntry(major);
				since= status== Status.BEHIND&& next!= null? next.getValue(): releases.get(major);
			}
		}
		return new WebEngineStatus(platform, os, product, major, version, status, since, osHidden);
	}

	/// Counts the connection of a new client session in the web-engine counts of the server.
	public static void onConnected(IClientSessionGyro client)
	{
		ServerShell shell= ServerShell.getInstance();
		WebEngineStatus status= shell!= null? client.getWebEngineStatus(): null;
		if(status!= null)
			shell.getWebEngineStats().connected(client.getAppSessionGyro().getAppID(), status);
	}

	/// Counts the reconnection of a client session as a connection of its web engine.
	public static void onReconnected(IClientSessionGyro client)
	{
		ServerShell shell= ServerShell.getInstance();
		WebEngineStatus status= shell!= null? client.getWebEngineStatus(): null;
		if(status!= null)
			shell.getWebEngineStats().reconnected(client.getAppSessionGyro().getAppID(), status);
	}

	/// Ends the activity of a client session in the web-engine counts of the server.
	public static void onDisconnected(IClientSessionGyro client)
	{
		ServerShell shell= ServerShell.getInstance();
		WebEngineStatus status= shell!= null? client.getWebEngineStatus(): null;
		if(status!= null)
			shell.getWebEngineStats().disconnected(client.getAppSessionGyro().getAppID(), status);
	}
}
