package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.IVSActionListener;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.server.ServerShell;
import com.galvedor.text.HTMLUtilities;
import com.galvedor.text.KString;
import com.galvedor.user.SessionUserIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The changes of the ServerAdmin pages that have not been saved yet, one
 * manager per application session.
 * <p>
 * The pages register here. The Save icons of all pages are enabled while
 * anything waits, and a Save applies the changes of every page one after the
 * other before the server configuration is written.
 * </p>
 */
public final class PendingChanges {

  /** Text ids of what {@link #leave} is about to do. */
  public static final String LEAVE_RESTART = "saveLeaveRestartText";
  public static final String LEAVE_STOP = "saveLeaveStopText";
  public static final String LEAVE_ACCOUNT = "saveLeaveAccountText";
  public static final String LEAVE_UPDATE = "saveLeaveUpdateText";
  /** The start of the log line written when the server configuration has been saved. */
  public static final String SAVED = "Server configuration saved from ServerAdmin";

  /** The CSS class that makes a Save icon flash. */
  public static final String FLASH_CLASS = "saSaveFlash";
  /** How long the reminder takes. */
  public static final int FLASH_MILLIS = 4000;
  /** How many times to look again for a page's Save icons that have not been
    * rendered yet just after entering the page. */
  private static final int FLASH_ATTEMPTS = 10;
  /** The milliseconds between those attempts. */
  private static final int FLASH_RETRY_MILLIS = 200;
  /** The reference prefix of the ServerAdmin VirtualSpaces. */
  private static final String VS = "ServerAdmin:/vs/";
  /**
   * Appended to VS and a page name, e.g. "ServerAdmin:/vs/users/menu/save".
   */
  private static final String SAVE_ACTION = "/menu/save";
  /** The header field that holds the Save icon's tooltip. */
  private static final String WHY = "ServerAdmin:/vs/header/saveWhy";
  /** How many setting names are enough in the tooltip. */
  static final int MAX_NAMES = 4;
  /** The ServerAdmin pages, in the order they are listed in the tooltip. */
  static final String[] PAGES = { "dashboard", "log", "sessions", "users", "groups", "applications", "environments",
      "ports", "domains", "settings", "signInSettings", "mail" };
  /**
   * Guarded by synchronizing on the map itself; an entry is removed when its session is disposed.
   */
  private static final Map<IAppSessionGyro, PendingChanges> SESSIONS = new HashMap<>();
  /** The application session this manager belongs to. */
  private final IAppSessionGyro gyro;
  /** The registered pages by VirtualSpace name. */
  private final Map<String, Page> pages = new HashMap<>();
  /** Set when the last write of the server configuration failed. */
  private boolean unwritten;
  /** The Save run in progress, or null. */
  private SaveRun running;
  /** The tooltip HTML that was set last. */
  private String why;
  /** Whether the Save icons are enabled. */
  private boolean enabled;
  /** The icons that blink with the reminder now. */
  private final List<UIComp> flashing = new ArrayList<>();
  /** Counts the reminders, so that the timer of an earlier one does not end a
    * newer flash. */
  private int flashCount;

  /**
   * A change waiting in one page: the label is shown in the Save icon's
   * tooltip, the key is logged.
   */
  public record Change(String label,
      String key) {
  }

  /**
   * The interface of the ServerAdmin pages to the shared {@code Save} icon.
   */
  public interface Page {

    /**
     * The page's name as shown in the Save icon's tooltip and the messages.
     */
    String getPageTitle();

    /**
     * The changed values that are waiting for saving.
     */
    List<Change> getChanges();

    /**
     * Whether a value of the page is refused, which stops saving.
     */
    boolean hasRefusedValue();

    /**
     * Applies the changed values to the configuration and continues the run
     * with {@link SaveRun#next()} when done.
     *
     * @throws Exception
     *           when the changes cannot be applied
     */
    void applyChanges(SaveRun run) throws Exception;

    /** Takes the changed values' original values back. */
    void discardChanges();
  }

  /**
   * One Save run: the pages apply their changes one after the other, then the
   * server configuration is written.
   */
  public final class SaveRun {

    /** The event that triggered the save. */
    private final VSActionEvent event;
    /** The pages that have not been taken in yet. */
    private final List<Page> todo;
    /** The keys of the changes applied so far, logged when the configuration
      * is written. */
    private final List<String> applied = new ArrayList<>();
    /** Run only after the configuration has been written. */
    private final Runnable then;

    private SaveRun(VSActionEvent event, List<Page> todo, Runnable then) {
      this.event = event;
      this.todo = todo;
      this.then = then;
    }

    /** The client session that triggered the save. */
    public IClientSessionGyro getClient() {
      return event.getTriggerClientSessionGyro();
    }

    /**
     * Called by a page for every change it has applied.
     */
    public void applied(String key) {
      applied.add(key);
    }

    /** Takes in the next page, or finishes when none is left. */
    public void next() {
      // a run that is no longer the current one does nothing
      if (running != this) {
        return;
      }
      while (!todo.isEmpty()) {
        // The page is taken off the list before it applies, so a next() it calls, even from inside
        // applyChanges, continues with the following page and never with the same one.
        Page p = todo.remove(0);
        try {
          // the page continues the run with next() when it is done
          p.applyChanges(this);
          return;
        } catch (Exception e) {
          ILog.SEVERE(PendingChanges.class, "The changes of the page \"" + p.getPageTitle() + "\" could not be applied at Save", e);
          gyro.messageBox(null, 4, text("saveConfigTitleText"),
              text("saveApplyFailedText", "page", p.getPageTitle(), "why", e.getMessage()), new String[] { text("okText") });
          // skips the remaining pages
          todo.clear();
        }
      }

      finish();
    }

    private void finish() {
      // Cleared before writing, so a late next() from this run returns at once instead of
      // finishing a second time.
      running = null;
      // Also runs when no page had changes or a page failed, so changes applied before the failure
      // and a write that failed earlier are still written.
      boolean written = flush(applied);
      // After the write, so the tooltip and icons show whether it failed.
      update();
      // continues only after a successful write
      if (written && then != null) {
        then.run();
      }
    }
  }

  /**
   * Returns the manager of the given session, creating it on first use; it is
   * forgotten when the session is disposed.
   */
  public static PendingChanges of(IAppSessionGyro gyro) {
    synchronized (SESSIONS) {
      PendingChanges pc = SESSIONS.get(gyro);
      if (pc == null) {
        pc = new PendingChanges(gyro);
        SESSIONS.put(gyro, pc);
        // Added only when the manager is created, so once per session.
        gyro.addDisposeListener(PendingChanges::forget);
      }

      return pc;
    }
  }

  private static void forget(IAppSessionGyro gyro) {
    synchronized (SESSIONS) {
      SESSIONS.remove(gyro);
    }
  }

  private PendingChanges(IAppSessionGyro gyro) {
    this.gyro = gyro;
  }

  /**
   * Registers the page under its VirtualSpace name.
   */
  public void register(String vsName,
      Page page) {
    // A second page under the same name replaces the first. isPending looks at every registered
    // page, while save, discard and the tooltip take only the names listed in PAGES.
    pages.put(vsName, page);
  }

  /**
   * Whether anything waits: the changes of a page, or an earlier write of the
   * configuration that failed.
   */
  public boolean isPending() {
    if (unwritten) {
      return true;
    }

    for (Page p : pages.values()) {
      if (!p.getChanges().isEmpty()) {
        return true;
      }
    }

    return false;
  }

  /** The registered pages, in the order of {@link #PAGES}. */
  private List<Page> pages() {
    List<Page> list = new ArrayList<>();
    for (String name : PAGES) {
      if (pages.get(name) != null) {
        list.add(pages.get(name));
      }
    }

    return list;
  }

  /**
   * Sets the Save icons' tooltip and enables or greys them according to
   * whether there is something to save. Only touches what changed.
   */
  public void update() {
    boolean on = isPending();
    String html = on ? whyHTML() : "<small>" + HTMLUtilities.escapeString(text("saveNothingText"), false) + "</small>";
    // The tooltip is sent only when its HTML differs from the last one set.
    if (!html.equals(why)) {
      try {
        // the saveWhy field of the header holds the Save icon's tooltip
        GProp<?> prop = gyro.getRuntimePropFromReference(WHY, true);
        if (prop instanceof VSField f) {
          gyro.getVirtualizedVSComponent(f).set_KString(new KString(KString.Type.HTML, html));
        } else {
          ILog.WARNING(getClass(), "The header's VirtualSpace has no field saveWhy: the Save icon's tooltip does not say what waits");
        }
        // Also remembered when the field is missing, so the warning is logged once per new text;
        // after an exception it is not remembered and the next update tries again.
        why = html;
      } catch (Exception e) {
        // a missing tooltip does not lose any changes, the icons adjust below
        ILog.WARNING(getClass(), "The tooltip of the Save icon could not be set: " + e.getMessage());
      }
    }
    // Kept even when the tooltip failed; onPageEntry and the flash retries read it.
    enabled = on;
    for (String page : PAGES) {
      VSAction save = saveAction(page);
      if (save != null && save.isEnabled() != on) {
        save.setEnabled(on);
      }
    }
  }

  /**
   * The Save action of the given page, or {@code null} when it is missing or
   * not virtualized.
   */
  private VSAction saveAction(String page) {
    GProp<?> gp = gyro.getRuntimePropFromReference(VS + page + SAVE_ACTION, true);
    // A page that is not virtualized in this session has no icon to enable or flash.
    return gp instanceof VSAction a && a.isPropVirtualized() ? a : null;
  }

  /**
   * The Save icon's tooltip, listing what waits on each page.
   */
  private String whyHTML() {
    StringBuilder sb = new StringBuilder(256);
    sb.append(HTMLUtilities.escapeString(text("saveNeededText"), false)).append("<small><ul>");
    for (Page p : pages()) {
      List<Change> changes = p.getChanges();
      if (changes.isEmpty()) {
        continue;
      }

      // Duplicate labels count once and keep their first order; with 6 distinct labels the first 4
      // are listed and the text says 2 more.
      Set<String> names = new LinkedHashSet<>();
      for (Change c : changes) {
        names.add(c.label());
      }

      StringBuilder list = new StringBuilder();
      int n = 0;
      for (String name : names) {
        if (n == MAX_NAMES) {
          // the rest is only counted
          break;
        }

        // Puts the separator before every name but the first.
        if (n++ > 0) {
          list.append(", ");
        }
        list.append(name);
      }
      String line = names.size() > MAX_NAMES ? text("saveWhyMoreText", "page", p.getPageTitle(), "what", list, "n", names.size() - MAX_NAMES)
          : text("saveWhyText", "page", p.getPageTitle(), "what", list);
      // The whole line is escaped, so page titles and labels are shown as plain text.
      sb.append("<li>").append(HTMLUtilities.escapeString(line, false)).append("</li>");
    }
    if (unwritten) {
      sb.append("<li>").append(HTMLUtilities.escapeString(text("saveWhyUnwrittenText"), false)).append("</li>");
    }

    return sb.append("</ul></small>").toString();
  }

  /**
   * Writes every page's changes into the server configuration.
   */
  public void save(VSActionEvent event) {
    save(event, null);
  }

  /**
   * {@link #save(VSActionEvent)}, then continues with 'then' when the
   * configuration has been written.
   */
  private void save(VSActionEvent event, Runnable then) {
    List<Page> todo = new ArrayList<>();
    // a refused value on any page stops the whole save
    for (Page p : pages()) {
      if (p.hasRefusedValue()) {
        gyro.messageBox(null, 3, text("saveConfigTitleText"),
            text("saveRefusedValueText", "page", p.getPageTitle()), new String[] { text("okText") });
        return;
      }

      if (!p.getChanges().isEmpty()) {
        todo.add(p);
      }
    }

    // Replacing the run makes any earlier run that a page has not yet continued stale: its next()
    // does nothing.
    running = new SaveRun(event, todo, then);
    running.next();
  }

  /**
   * Writes the server configuration. Shows an error and returns false when
   * that fails.
   */
  private boolean flush(Collection<String> applied) {
    ServerShell server = ServerShell.getInstance();
    String file = server.getServerConfigFile().getAbsolutePath();
    try {
      boolean changed = server.saveServerConfig();
      // a successful write clears an earlier failure
      unwritten = false;
      // Nothing is logged when the file was already up to date and no change was applied.
      if (changed || !applied.isEmpty()) {
        ILog.INFO(getClass(), "Server configuration saved from ServerAdmin by " + who() + ": "
            + (applied.isEmpty() ? "the settings in memory" : String.join(", ", applied)) + (changed ? "" : " (the file already held them)")
            + " - " + file);
      }

      return true;
    } catch (IOException e) {
      unwritten = true;
      ILog.SEVERE(getClass(), "Cannot save server configuration: " + file, e);
      gyro.messageBox(null, 4, text("saveConfigTitleText"), text("saveConfigFailedText", "why", e.getMessage()),
          new String[] { text("okText") });
      return false;
    }
  }

  /**
   * Every page's changes are dropped back to their original values without
   * writing anything to the configuration.
   */
  public void discard() {
    List<String> dropped = new ArrayList<>();
    // The keys are read before discardChanges is called, so the log names what was dropped.
    for (Page p : pages()) {
      for (Change c : p.getChanges()) {
        dropped.add(c.key());
      }
      p.discardChanges();
    }
    if (!dropped.isEmpty()) {
      ILog.INFO(getClass(), "Unsaved changes discarded in ServerAdmin by " + who() + ": " + String.join(", ", dropped));
    }

    update();
  }

  /**
   * Asks what should happen with the waiting changes before going on with
   * 'go'. Goes on immediately when there is no change waiting.
   */
  public void leave(VSActionEvent event, String what,
      Runnable go) {
    if (!isPending()) {
      go.run();
      return;
    }
    gyro.messageBox(e -> {
      switch (e) {
        // 'go' runs only when the write succeeds, even when a page's changes could not be applied
        // earlier in the run.
        case 0 -> save(event, go);
        case 1 -> {
          discard();
          go.run();
        }
        // the third button stays on the page
      }
    }, 2, text("saveLeaveTitleText"), text("saveLeaveQuestionText", "what", text(what)),
        new String[] { text("saveText"), text("saveDiscardText"), text("saveStayText") });
  }

  // #region page flashing

  /**
   * A page is entered: updates the Save icons and, when anything waits, flashes
   * the page's Save icon as a reminder.
   */
  public void onPageEntry(IVSComponent target) {
    String ref = target instanceof GProp<?> gp ? gp.getReferencePropName() : null;
    if (ref == null || !ref.startsWith(VS)) {
      return;
    }

    // The page name is the segment after the prefix: "ServerAdmin:/vs/users/panel" gives "users",
    // and a reference without a further slash gives the whole rest.
    int end = ref.indexOf('/', VS.length());
    String name = end < 0 ? ref.substring(VS.length()) : ref.substring(VS.length(), end);
    // after the entry has been handled
    gyro.post(() -> {
      update();
      if (enabled) {
        flash(name, 0);
      }
    });
  }

  private void flash(String page, int attempt) {
    List<UIComp> icons = new ArrayList<>();
    VSAction save = saveAction(page);
    if (save != null) {
      for (IVSActionListener l : save.getActionListeners()) {
        if (l instanceof UIComp comp && !comp.isDisposed()) {
          icons.add(comp);
        }
      }
    }

    if (icons.isEmpty()) {
      // the icon may not be rendered yet: try again a little later
      if (attempt < FLASH_ATTEMPTS) {
        // At most FLASH_ATTEMPTS retries, 200 ms apart, so the icon is looked for up to 2000 ms
        // after entry; the retry is posted back to the session, and a save in between stops it.
        gyro.getApplicationTimerEngine().registerTimeout(FLASH_RETRY_MILLIS, "ServerAdmin Save reminder, the page's panel", () -> gyro.post(() -> {
          if (enabled) {
            flash(page, attempt + 1);
          }
        }));
      }
      return;
    }

    // Ends the reminder of a page entered earlier before this page's icons start blinking.
    unflash();
    for (UIComp icon : icons) {
      if (setFlash(icon, true)) {
        flashing.add(icon);
      }
    }
    if (flashing.isEmpty()) {
      return;
    }

    // only the timer of the latest reminder ends the flash
    int mine = ++flashCount;
    gyro.getApplicationTimerEngine().registerTimeout(FLASH_MILLIS, "ServerAdmin Save reminder", () -> gyro.post(() -> {
      if (mine == flashCount) {
        unflash();
      }
    }));
  }

  private void unflash() {
    for (UIComp comp : flashing) {
      setFlash(comp, false);
    }
    flashing.clear();
  }

  private boolean setFlash(UIComp comp,
      boolean on) {
    try {
      if (comp.isDisposed()) {
        return false;
      }
      // The class is removed first, so it is never added twice; the list is copied before it is
      // changed.
      List<String> names = new ArrayList<>(comp.getCSSClassNames());
      names.remove(FLASH_CLASS);
      if (on) {
        names.add(FLASH_CLASS);
      }
      comp.setCSSClassNames(names);
      // Only a successful set returns true, so only icons that now blink are recorded in flashing.
      return on;
    } catch (Exception e) {
      ILog.WARNING(getClass(), "The Save icon's reminder could not be " + (on ? "set" : "removed") + ": " + e.getMessage());
      return false;
    }
  }

  // #endregion

  private String who() {
    SessionUserIdentifier sui = gyro.getSessionUserIdentifier();
    // A session without an identifier is logged as an unknown user.
    return sui != null ? sui.getUserID() : "an unknown user";
  }

  /** The text with the given id for the session's first client, filled with the name/value pairs. */
  private String text(String id,
      Object... pairs) {
    IClientSessionGyro[] clients = gyro.getClientSessionGyros();
    // Without any client, null is passed as the client.
    return AdminTexts.text(gyro, clients.length > 0 ? clients[0] : null, id, pairs);
  }
}
