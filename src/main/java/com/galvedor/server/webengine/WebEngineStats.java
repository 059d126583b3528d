package com.galvedor.server.webengine;

import com.galvedor.gyro.WebEngineStatus;
import com.galvedor.gyro.WebEngineStatus.Platform;
import com.galvedor.gyro.WebEngineStatus.Status;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/// The web engines of the clients since the start of the server or the last reset: the
/// client sessions active now and their connections, by application, platform, OS major,
/// engine and status. Past [#MAX_GROUPS] groups, the further ones count in one overflow group
/// per status.
public final class WebEngineStats
{
	public static final int MAX_GROUPS= 1000;

	/// A group of web engines; the overflow group has no application.
	public record Group(String appID, Platform platform, int osMajor, String product, int engineMajor, Status status)
	{
		public boolean isOverflow()
		{
			return appID== null;
		}
	}

	/// The client sessions active now and the connections.
	public record Totals(long activeNow, long connects)
	{
	}

	/// The counts of a group, with the day its engines got their status and the last connection.
	public record Row(Group group, LocalDate since, long activeNow, long connects, Instant lastSeen)
	{
	}

	/// The counts since a time.
	public record Snapshot(Instant since, List<Row> rows)
	{
		/// The counts of all groups of a status.
		public Totals of(Status status)
		{
			long active= 0, connects= 0;
			for(Row r: rows)
				if(r.group().status()== status)
				{
					active+= r.activeNow();
					connects+= r.connects();
				}
			return new Totals(active, connects);
		}
	}

	private static final class Counter
	{
		LocalDate since;
		long active, connects;
		Instant lastSeen;
	}

	private final Clock clock;
	private volatile WebEngineHistory history;
	private final LinkedHashMap<Group, Counter> groups= new LinkedHashMap<>();
	private Instant since;
	/// The connections and start before the last reset, kept for its undo.
	private Map<Group, Long> connectsBeforeReset;
	private Instant sinceBeforeReset;

	public WebEngineStats(Clock clock)
	{
		this.clock= clock;
		since= clock.instant();
	}

	/// The history that records the connections by day as well.
	void setHistory(WebEngineHistory history)
	{
		this.history= history;
	}

	private Counter counter(String appID, WebEngineStatus s)
	{
		Group g= new Group(appID, s.platform(), s.osMajor(), s.product(), s.engineMajor(), s.status());
		Counter c= groups.get(g);
		if(c== null)
		{
			if(groups.size()>= MAX_GROUPS)
				g= new Group(null, Platform.OTHER, -1, null, -1, s.status());
			c= groups.computeIfAbsent(g, k-> new Counter());
			if(c.since== null)
				c.since= s.since();
		}
		return c;
	}

	/// Counts a new client session of an application.
	public void connected(String appID, WebEngineStatus status)
	{
		synchronized(this)
		{
			counter(appID, status).active++;
		}
		reconnected(appID, status);
	}

	/// Counts a connection of a client session that goes on.
	public void reconnected(String appID, WebEngineStatus status)
	{
		synchronized(this)
		{
			Counter c= counter(appID, status);
			c.connects++;
			c.lastSeen= clock.instant();
		}
		WebEngineHistory h= history;
		if(h!= null)
			h.record(new Group(appID, status.platform(), status.osMajor(), status.product(), status.engineMajor(),
				status.status()));
	}

	/// Ends a client session of an application.
	public synchronized void disconnected(String appID, WebEngineStatus status)
	{
		Counter c= counter(appID, status);
		if(c.active> 0)
			c.active--;
	}

	/// The counts now.
	public synchronized Snapshot snapshot()
	{
		List<Row> rows= new ArrayList<>(groups.size());
		for(Map.Entry<Group, Counter> e: groups.entrySet())
		{
			Counter c= e.getValue();
			rows.add(new Row(e.getKey(), c.since, c.active, c.connects, c.lastSeen));
		}
		return new Snapshot(since, List.copyOf(rows));
	}

	/// Starts the connections anew, keeping those before for [#undoReset()].
	synchronized void reset()
	{
		connectsBeforeReset= new LinkedHashMap<>();
		for(Map.Entry<Group, Counter> e: groups.entrySet())
		{
			connectsBeforeReset.put(e.getKey(), e.getValue().connects);
			e.getValue().connects= 0;
		}
		sinceBeforeReset= since;
		since= clock.instant();
	}

	/// Adds back the connections before the last reset.
	synchronized void undoReset()
	{
		if(connectsBeforeReset== null)
			return;
		for(Map.Entry<Group, Long> e: connectsBeforeReset.entrySet())
			groups.computeIfAbsent(e.getKey(), k-> new Counter()).connects+= e.getValue();
		since= sinceBeforeReset;
		connectsBeforeReset= null;
	}
}
