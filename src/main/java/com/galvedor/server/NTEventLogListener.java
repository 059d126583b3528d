package com.galvedor.server;

import com.galvedor.ILog;
import com.galvedor.LogEntry;

import java.io.File;

import windowsnt.eventlog.WindowsNTEventLog;

/**
 * An {@link ILogHistoryListener log listener} that forwards selected server log entries to the
 * Windows NT Event Log. This is the listener the {@code -ntEventLog on|off|info} option installs.
 *
 * <ul>
 *   <li>{@code -ntEventLog on} &rarr; forward the log entries of level codes 1 and 2.</li>
 *   <li>{@code -ntEventLog info} &rarr; also forward the log entries of level code 3.</li>
 *   <li>{@code -ntEventLog off} &rarr; do not forward at all.</li>
 * </ul>
 *
 * @see WindowsNTEventLog
 */
public final class NTEventLogListener implements ILogHistoryListener
{
  /** The {@code -ntEventLog on|off|info} level. */
  public enum Level
  {
    OFF("off"),
    ON("on"),
    INFO("info");

    /** The option value, lower-case. */
    public final String option;
    Level(String option) { this.option = option; }

    /** Parses an option value case-insensitively, or null if unrecognized. */
    public static Level parse(String s)
    {
      // The input is trimmed before comparing, so " Info " matches INFO. Null or an unknown value
      // gives null, which setLevel turns into OFF.
      if (s != null)
        for (Level l : values())
          if (l.option.equalsIgnoreCase(s.trim()))
            return l;
      return null;
    }
  }

  /** The configured level, used by {@link #install}. */
  private static volatile Level level = Level.OFF;

  /** The configured event source, used by {@link #install}. */
  private static volatile String source = "iiziServer";

  private final Level eventLevel;

  /** Stores the level requested by the {@code -ntEventLog} option. */
  public static void setLevel(Level l)
  {
    // Null stands for OFF.
    level = (l != null) ? l : Level.OFF;
  }

  /** Gets the configured event log level ({@link Level#OFF} by default). */
  public static Level getLevel()
  {
    return level;
  }

  /** Stores the Event Source name. */
  public static void setSource(String id)
  {
    // A null or blank id falls back to the default, and surrounding whitespace is removed.
    source = (id != null && !id.isBlank()) ? id.trim() : "iiziServer";
  }

  /** Gets the Event Source name ({@code iiziServer} by default). */
  public static String getSource()
  {
    return source;
  }

  /**
   * Maps a {@link LogEntry} level code to an Event Log event-class (or 0 = not uploaded), given
   * the configured {@code eventLevel}:
   * <ul>
   *   <li>level code 1 &rarr; event-class 1.</li>
   *   <li>level code 2 &rarr; event-class 3.</li>
   *   <li>level code 3 &rarr; event-class 4, only when {@code eventLevel == Level.INFO}.</li>
   *   <li>anything else &rarr; 0 ({@link #onEntry} does nothing).</li>
   * </ul>
   *
   * @param logLevel {@link LogEntry#level}.
   * @param eventLevel the configured level; null or {@link Level#OFF} gives 0.
   * @return the event-class to pass to {@link WindowsNTEventLog#logEvent}, or 0 to discard the entry.
   */
  public static int eventClass(int logLevel, Level eventLevel)
  {
    if (eventLevel == null  ||  eventLevel == Level.OFF)
      return 0;
    switch (logLevel)
    {
      case 1:  return 1;
      // The codes are remapped, not passed through: level code 2 becomes event-class 3.
      case 2:  return 3;
      case 3:  return (eventLevel == Level.INFO) ? 4 : 0;
      default:
        return 0;
    }
  }

  /**
   * Validates the configured level and source, enables the Event Log with the dispatcher DLL and attaches a
   * listener to the given history log. Does nothing (and returns null) when the level is {@link Level#OFF},
   * on a non-Windows platform, when the DLL is missing or when the source is not registered.
   *
   * @param iiziRoot install directory holding the dispatcher DLL.
   * @param historyLog the server history log to attach the listener to.
   * @return the installed listener, or null when the feature is inactive.
   */
  public static NTEventLogListener install(File iiziRoot, ServerLogger historyLog)
  {
    // Each volatile field is read once, so a concurrent setLevel or setSource cannot mix values
    // within one install.
    final Level l = level;
    if (l == Level.OFF)
      return null;

    final String src = source;

    if (!WindowsNTEventLog.isWindows())
    {
      ILog.WARNING(NTEventLogListener.class,
          "The option -ntEventLog " + l.option + " is for Windows: ignored");
      return null;      // no listener → no upload; server continues normally
    }

    // the dispatcher DLL must exist
    final File dllFile = WindowsNTEventLog.dllFile(iiziRoot, System.getProperty("os.arch", ""));
    // The DLL path depends on os.arch. A missing file only logs a warning and leaves the feature
    // off.
    if (!dllFile.isFile())
    {
      ILog.WARNING(NTEventLogListener.class, "The NT Event Log is not enabled: the DLL is not found at " +
        dllFile);
      return null;
    }

    // the event source must be registered
    if (!WindowsNTEventLog.isSourceRegistered(src))
    {
      ILog.WARNING(NTEventLogListener.class,
          "The NT Event Log is not enabled: the event source \"" + src + "\" is not registered (is.bat"
          + " INSTALL ... NTEVENTLOG registers it, as Administrator)");
      return null;
    }

    // The Event Log is enabled only after every check has passed. Each failed check returns null
    // without touching it.
    WindowsNTEventLog.enable(dllFile, src);

    // The listener keeps the level read at install time, so later setLevel calls do not change
    // what it forwards.
    final NTEventLogListener listener = new NTEventLogListener(l);
    historyLog.addListener(listener);
    ILog.INFO(NTEventLogListener.class,
        "NT Event Log enabled: source \"" + src + "\", level " + l.option + ", " + dllFile);
    return listener;
  }

  /**
   * @param eventLevel the configured level.
   */
  public NTEventLogListener(Level eventLevel)
  {
    this.eventLevel = eventLevel;
  }

  /** The configured level of this listener. */
  public Level getEventLevel()
  {
    return eventLevel;
  }

  @Override
  public void onInitialized()
  {
    // nothing to do
  }

  @Override
  public void onEntry(LogEntry entry)
  {
    // An entry is discarded when its class is 0: an unknown level code, level 3 unless the level
    // is INFO, or OFF.
    final int eventClass = eventClass(entry.level, eventLevel);
    if (eventClass != 0)
      WindowsNTEventLog.logEvent(eventClass, entry.msg);
  }
}
