package com.galvedor.server.webengine;

import com.galvedor.ILog;
import com.galvedor.gyro.WebEngineStatus.Platform;
import com.galvedor.gyro.WebEngineStatus.Status;
import com.galvedor.server.push.engine.store.ConnectionSource;
import com.galvedor.server.webengine.WebEngineStats.Group;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.ToIntFunction;

/// The connections of the web engines by day, in the server database, with the resets of the
/// counts and their undo. A reset starts a new epoch: the counts of a period are those of the
/// epochs from the last reset not undone on. The last reset can be undone for
/// [Settings#undoDays()] days.
public final class WebEngineHistory
{
	/// The report period and the days a reset can be undone.
	public record Settings(int periodDays, int undoDays)
	{
		public static final Settings DEFAULT= new Settings(30, 7);
	}

	/// The connections of each group in a period of days.
	public record Period(int days, Map<Group, Long> connects)
	{
		public long of(Status status)
		{
			long n= 0;
			for(Map.Entry<Group, Long> e: connects.entrySet())
				if(e.getKey().status()== status)
					n+= e.getValue();
			return n;
		}

		public long of(Group group)
		{
			return connects.getOrDefault(group, 0L);
		}
	}

	/// The connections of a day by status.
	public record DayTotals(LocalDate day, long ended, long behind, long patched, long notAssessed)
	{
		/// The share of the assessed connections that are ended or behind, -1 without any.
		public int unpatchedPercent()
		{
			long assessed= ended+ behind+ patched;
			return assessed> 0? (int)((ended+ behind)* 100/ assessed): -1;
		}
	}

	/// An application whose share of unpatched engines reaches its threshold.
	public record Warning(String appID, int percent, int threshold, int periodDays)
	{
	}

	/// A reset of the counts.
	public record ResetInfo(long id, Instant at, String by, Instant undoUntil)
	{
		public boolean canUndo(Instant now)
		{
			return now.isBefore(undoUntil);
		}
	}

	public enum UndoOutcome
	{
		/// There is no reset to undo.
		NONE,
		/// The undo period of the last reset is over.
		EXPIRED,
		/// The last reset is undone.
		UNDONE
	}

	public record UndoResult(UndoOutcome outcome, ResetInfo reset)
	{
	}

	private static final String DAYS= "IZS.WEB_ENGINE_DAYS", RESETS= "IZS.WEB_ENGINE_RESETS";

	private final ConnectionSource connections;
	private final Clock clock;
	private final Settings settings;
	private final ToIntFunction<String> thresholds;
	private final WebEngineStats stats;
	private volatile boolean tablesReady;

	/// @param thresholds the warning threshold percentage of an application, smaller than 0 for none
	/// @param stats the counts since the start, reset and undone with the history
	public WebEngineHistory(ConnectionSource connections, Clock clock, Settings settings, ToIntFunction<String> thresholds,
		WebEngineStats stats)
	{
		this.connections= connections;
		this.clock= clock;
		this.settings= settings;
		this.thresholds= thresholds;
		this.stats= stats;
		stats.setHistory(this);
	}

	public Settings getSettings()
	{
		return settings;
	}

	public Clock getClock()
	{
		return clock;
	}

	private Connection open() throws SQLException
	{
		Connection c= connections.open();
		if(!tablesReady)
		{
			try
			{
				try(ResultSet rs= c.getMetaData().getTables(null, "IZS", "WEB_ENGINE_DAYS", null))
				{
					if(!rs.next())
						try(Statement s= c.createStatement())
						{
							s.executeUpdate("CREATE TABLE "+ DAYS+ " (day DATE NOT NULL, epoch BIGINT NOT NULL, app_id VARCHAR(256) NOT NULL,"+
								" platform VARCHAR(16) NOT NULL, os_major INT NOT NULL, product VARCHAR(64) NOT NULL,"+
								" engine_major INT NOT NULL, status VARCHAR(16) NOT NULL, connects BIGINT NOT NULL)");
							s.executeUpdate("CREATE TABLE "+ RESETS+ " (id BIGINT NOT NULL PRIMARY KEY, reset_at BIGINT NOT NULL,"+
								" reset_by VARCHAR(256), undo_until BIGINT NOT NULL, undone_at BIGINT, undone_by VARCHAR(256))");
						}
				}
				c.commit();
				tablesReady= true;
			}
			catch(SQLException | RuntimeException exc)
			{
				try
				{
					c.close();
				}
				catch(SQLException closeExc)
				{
					exc.addSuppressed(closeExc);
				}
				throw exc;
			}
		}
		return c;
	}

	/// Counts a connection of a group on the day, in the epoch of the last reset.
	void record(Group g)
	{
		try(Connection c= open())
		{
			long epoch= 0;
			try(Statement s= c.createStatement(); ResultSet rs= s.executeQuery("SELECT MAX(id) FROM "+ RESETS))
			{
				if(rs.next())
					epoch= rs.getLong(1);
			}
			Date day= Date.valueOf(LocalDate.now(clock));
			String where= " WHERE day=? AND epoch=? AND app_id=? AND platform=? AND os_major=? AND product=? AND engine_major=? AND status=?";
			int n;
			try(PreparedStatement ps= c.prepareStatement("UPDATE "+ DAYS+ " SET connects=connects+1"+ where))
			{
				bindGroup(ps, 1, day, epoch, g);
				n= ps.executeUpdate();
			}
			if(n== 0)
				try(PreparedStatement ps= c.prepareStatement("INSERT INTO "+ DAYS+
					" (day,epoch,app_id,platform,os_major,product,engine_major,status,connects) VALUES (?,?,?,?,?,?,?,?,1)"))
				{
					bindGroup(ps, 1, day, epoch, g);
					ps.executeUpdate();
				}
			c.commit();
		}
		catch(SQLException exc)
		{
			ILog.WARNING(WebEngineHistory.class, "The web engine connection could not be recorded: "+ exc.getMessage());
		}
	}

	private static void bindGroup(PreparedStatement ps, int i, Date day, long epoch, Group g) throws SQLException
	{
		ps.setDate(i, day);
		ps.setLong(i+ 1, epoch);
		ps.setString(i+ 2, g.appID()!= null? g.appID(): "");
		ps.setString(i+ 3, g.platform().name());
		ps.setInt(i+ 4, g.osMajor());
		ps.setString(i+ 5, g.product()!= null? g.product(): "");
		ps.setInt(i+ 6, g.engineMajor());
		ps.setString(i+ 7, g.status().name());
	}

	/// The first epoch counted: the last reset not undone, 0 for none.
	private static long countedEpoch(Connection c) throws SQLException
	{
		try(Statement s= c.createStatement();
			ResultSet rs= s.executeQuery("SELECT MAX(id) FROM "+ RESETS+ " WHERE undone_at IS NULL"))
		{
			return rs.next()? rs.getLong(1): 0;
		}
	}

	/// The counted rows of the last days: day, group and connections each.
	private List<Object[]> rows(int days) throws SQLException
	{
		List<Object[]> rows= new ArrayList<>();
		try(Connection c= open())
		{
			long epoch= countedEpoch(c);
			try(PreparedStatement ps= c.prepareStatement("SELECT day,app_id,platform,os_major,product,engine_major,status,connects FROM "+
				DAYS+ " WHERE day>? AND epoch>=?"))
			{
				ps.setDate(1, Date.valueOf(LocalDate.now(clock).minusDays(days)));
				ps.setLong(2, epoch);
				try(ResultSet rs= ps.executeQuery())
				{
					while(rs.next())
					{
						String app= rs.getString(2), product= rs.getString(5);
						Group g= new Group(app.isEmpty()? null: app, Platform.valueOf(rs.getString(3)), rs.getInt(4),
							product.isEmpty()? null: product, rs.getInt(6), Status.valueOf(rs.getString(7)));
						rows.add(new Object[] { rs.getDate(1).toLocalDate(), g, rs.getLong(8) });
					}
				}
			}
			c.commit();
		}
		return rows;
	}

	/// The connections of the last days, today included; null when the database fails.
	public Period period(int days)
	{
		try
		{
			Map<Group, Long> connects= new LinkedHashMap<>();
			for(Object[] r: rows(days))
				connects.merge((Group)r[1], (Long)r[2], Long::sum);
			return new Period(days, Collections.unmodifiableMap(connects));
		}
		catch(SQLException exc)
		{
			ILog.WARNING(WebEngineHistory.class, "The web engine period could not be read: "+ exc.getMessage());
			return null;
		}
	}

	/// The totals of each of the last days, the oldest first; empty when the database fails.
	public List<DayTotals> trend(int days)
	{
		TreeMap<LocalDate, EnumMap<Status, Long>> byDay= new TreeMap<>();
		LocalDate today= LocalDate.now(clock);
		for(int i= days- 1; i>= 0; i--)
			byDay.put(today.minusDays(i), new EnumMap<>(Status.class));
		try
		{
			for(Object[] r: rows(days))
			{
				EnumMap<Status, Long> totals= byDay.get((LocalDate)r[0]);
				if(totals!= null)
					totals.merge(((Group)r[1]).status(), (Long)r[2], Long::sum);
			}
		}
		catch(SQLException exc)
		{
			ILog.WARNING(WebEngineHistory.class, "The web engine trend could not be read: "+ exc.getMessage());
			return List.of();
		}
		List<DayTotals> list= new ArrayList<>(byDay.size());
		for(Map.Entry<LocalDate, EnumMap<Status, Long>> e: byDay.entrySet())
		{
			EnumMap<Status, Long> t= e.getValue();
			list.add(new DayTotals(e.getKey(), t.getOrDefault(Status.ENDED, 0L), t.getOrDefault(Status.BEHIND, 0L),
				t.getOrDefault(Status.PATCHED, 0L), t.getOrDefault(Status.NOT_ASSESSED, 0L)));
		}
		return list;
	}

	/// The applications of the period whose share of ended and behind engines among the assessed
	/// ones reaches their threshold.
	public List<Warning> warnings(Period p)
	{
		if(p== null)
			return List.of();
		Map<String, long[]> apps= new TreeMap<>();
		for(Map.Entry<Group, Long> e: p.connects().entrySet())
		{
			Group g= e.getKey();
			if(g.isOverflow()|| g.status()== Status.NOT_ASSESSED)
				continue;
			long[] n= apps.computeIfAbsent(g.appID(), k-> new long[2]);
			n[0]+= e.getValue();
			if(g.status()!= Status.PATCHED)
				n[1]+= e.getValue();
		}
		List<Warning> list= new ArrayList<>();
		for(Map.Entry<String, long[]> e: apps.entrySet())
		{
			int threshold= thresholds.applyAsInt(e.getKey());
			int percent= (int)(e.getValue()[1]* 100/ e.getValue()[0]);
			if(threshold>= 0&& percent>= threshold)
				list.add(new Warning(e.getKey(), percent, threshold, p.days()));
		}
		return list;
	}

	/// The last reset when it is not undone, else null; null when the database fails.
	public ResetInfo lastReset()
	{
		try(Connection c= open())
		{
			ResetInfo r= lastReset(c);
			c.commit();
			return r;
		}
		catch(SQLException exc)
		{
			ILog.WARNING(WebEngineHistory.class, "The last web engine reset could not be read: "+ exc.getMessage());
			return null;
		}
	}

	private static ResetInfo lastReset(Connection c) throws SQLException
	{
		try(Statement s= c.createStatement(); ResultSet rs= s.executeQuery("SELECT id,reset_at,reset_by,undo_until,undone_at FROM "+
			RESETS+ " ORDER BY id DESC"))
		{
			if(!rs.next())
				return null;
			rs.getLong(5);
			return rs.wasNull()? new ResetInfo(rs.getLong(1), Instant.ofEpochMilli(rs.getLong(2)), rs.getString(3),
				Instant.ofEpochMilli(rs.getLong(4))): null;
		}
	}

	/// Starts the counts anew, the counts of the history and those since the start.
	public void reset(String who) throws SQLException
	{
		Instant now= clock.instant();
		try(Connection c= open())
		{
			long id= 1;
			try(Statement s= c.createStatement(); ResultSet rs= s.executeQuery("SELECT MAX(id) FROM "+ RESETS))
			{
				if(rs.next())
					id= rs.getLong(1)+ 1;
			}
			try(PreparedStatement ps= c.prepareStatement("INSERT INTO "+ RESETS+ " (id,reset_at,reset_by,undo_until) VALUES (?,?,?,?)"))
			{
				ps.setLong(1, id);
				ps.setLong(2, now.toEpochMilli());
				ps.setString(3, who);
				ps.setLong(4, now.plus(Duration.ofDays(Math.max(0, settings.undoDays()))).toEpochMilli());
				ps.executeUpdate();
			}
			c.commit();
		}
		stats.reset();
		ILog.INFO(WebEngineHistory.class, "The web engine counts are reset by "+ who);
	}

	/// Undoes the last reset while its undo period lasts.
	public UndoResult undo(String who) throws SQLException
	{
		try(Connection c= open())
		{
			ResetInfo last= lastReset(c);
			if(last== null|| !last.canUndo(clock.instant()))
			{
				c.commit();
				return new UndoResult(last== null? UndoOutcome.NONE: UndoOutcome.EXPIRED, last);
			}
			try(PreparedStatement ps= c.prepareStatement("UPDATE "+ RESETS+ " SET undone_at=?, undone_by=? WHERE id=?"))
			{
				ps.setLong(1, clock.millis());
				if(who!= null)
					ps.setString(2, who);
				else
					ps.setNull(2, Types.VARCHAR);
				ps.setLong(3, last.id());
				ps.executeUpdate();
			}
			c.commit();
			stats.undoReset();
			ILog.INFO(WebEngineHistory.class, "The web engine counts reset of "+ last.at()+ " is undone by "+ who);
			return new UndoResult(UndoOutcome.UNDONE, last);
		}
	}
}
