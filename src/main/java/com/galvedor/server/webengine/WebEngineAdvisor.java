package com.galvedor.server.webengine;

import com.galvedor.ILog;
import com.galvedor.server.prop.ServerSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.LocalDate;

import org.json.JSONObject;

/// Holds the web-engine support table the server judges its clients' web engines by.
public final class WebEngineAdvisor
{
	private static volatile WebEngineSupportTable table;

	private WebEngineAdvisor()
	{
	}

	/// The table in use: the one loaded last, else the bundled one; null when none can be read.
	public static WebEngineSupportTable getTable()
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
}
