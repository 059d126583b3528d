package com.galvedor.server.geo.ip2location;

import co.normelin.ip2location.EventLogManager;
import co.normelin.ip2location.IP2LocationEventLog;
import co.normelin.ip2location.IP2LocationManager;
import co.normelin.ip2location.IServiceStatusListener;

import com.galvedor.ILog;
import com.galvedor.server.prop.ServerSettings;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

/**
 * The administration of the IP2Location service of this server: its status, its listeners, and
 * the actions of the administration dialog, carried out by the {@link IP2LocationManager}, the
 * event logs and {@link IP2LocationModule#reconfigure}.
 */
public final class IP2LocationAdmin {

  /**
   * Told about the service; called on the service's threads.
   */
  public interface Listener {

    /** The status changed. */
    void onStatusChanged();

    /**
     * A recovery is recommended.
     *
     * @param autoRecoveryTriggered whether an automatic recovery was started
     */
    void onRecoveryRecommended(String reason, boolean autoRecoveryTriggered);

    /**
     * A recovery finished.
     *
     * @param error why it failed, null on success or when unknown
     */
    void onRecoveryCompleted(boolean success, String error);
  }

  /**
   * The status of the service at one moment.
   *
   * @param description the status text
   * @param nextUpdate the next scheduled update check, null for none
   * @param lastUpdateMonth the month of the last successful download, null for none
   * @param ipv4Date the date of the loaded IPv4 database, null for none
   * @param ipv6Date the date of the loaded IPv6 database, null for none
   * @param initFailures the consecutive initialization failures
   * @param lookupErrors the consecutive lookup errors
   * @param downloadFailures the download failures since the counters were cleared
   * @param recoveryAttempts the automatic recoveries since the last successful one
   * @param maxRecoveryAttempts the automatic recoveries allowed
   * @param lastDownloadError the last download failure, null for none
   */
  public record Status(String description, Instant nextUpdate, YearMonth lastUpdateMonth, LocalDate ipv4Date,
      LocalDate ipv6Date, int initFailures, int lookupErrors, int downloadFailures, int recoveryAttempts,
      int maxRecoveryAttempts, boolean configured, boolean shutdown, boolean working, boolean recoveryInProgress,
      boolean recoveryRecommended, String recoveryReason, String lastDownloadError) {

    /**
     * The health shown on the dashboard.
     */
    public enum Indicator {
      DISABLED, WORKING, RECOVERY_RECOMMENDED, DOWNLOAD_FAILED, OK
    }

    /**
     * @param switchOn whether the service is switched on
     */
    public Indicator getIndicator(boolean switchOn) {
      if (!switchOn) {
        return Indicator.DISABLED;
      }
      if (working || recoveryInProgress) {
        return Indicator.WORKING;
      }
      if (recoveryRecommended) {
        return Indicator.RECOVERY_RECOMMENDED;
      }
      return downloadFailures > 0 ? Indicator.DOWNLOAD_FAILED : Indicator.OK;
    }

    /**
     * @return the last download failure, or the number of failures when it is not known
     */
    public String getDownloadErrorSummary() {
      return lastDownloadError != null ? lastDownloadError : downloadFailures + " download failures";
    }
  }

  private static final IP2LocationAdmin instance = new IP2LocationAdmin();

  private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

  private IP2LocationAdmin() {
    IP2LocationManager.getInstance().addStatusListener(new IServiceStatusListener() {
      @Override
      public void onStatusChanged(String status) {
        fire(Listener::onStatusChanged);
      }

      @Override
      public void onDownloadCompleted(boolean success) {
        fire(Listener::onStatusChanged);
      }

      @Override
      public void onError(ErrorType type, String message, Throwable error) {
        fire(Listener::onStatusChanged);
      }

      @Override
      public void onRecoveryRecommended(String reason, boolean automatic) {
        fire(l -> l.onRecoveryRecommended(reason, automatic));
      }

      @Override
      public void onRecoveryCompleted(boolean success, Throwable error) {
        fire(l -> l.onRecoveryCompleted(success, error != null ? error.getMessage() : null));
      }
    });
  }

  public static IP2LocationAdmin getInstance() {
    return instance;
  }

  private void fire(Consumer<Listener> event) {
    for (Listener l : listeners) {
      try {
        event.accept(l);
      } catch (RuntimeException e) {
        ILog.WARNING(getClass(), "IP2Location admin listener failed", e);
      }
    }
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  /**
   * @param settings the server settings, which tell a service switched off or without token
   */
  public Status getStatus(ServerSettings settings) {
    IP2LocationManager manager = IP2LocationManager.getInstance();
    String description = manager.getStatusDescription();
    if (!manager.isConfigured() && !manager.isShutdown()) {
      description = !settings.isIP2LocationEnabled() ? "Disabled"
          : settings.getIP2LocationToken().isEmpty() ? "Not started: no download token" : description;
    }
    IP2LocationEventLog eventLog = IP2LocationEventLog.getInstance();
    String lastDownloadError = null;
    if (eventLog.getDownloadFailureCount() > 0) {
      for (IP2LocationEventLog.LogEntry e : eventLog.getErrors()) {
        if (e.getCategory() == IP2LocationEventLog.EventCategory.DOWNLOAD_FAILURE) {
          lastDownloadError = e.getMessage();
        }
      }
    }
    boolean working = manager.isReconfiguring() || description.contains("Initializing")
        || description.contains("Downloading");
    return new Status(description, manager.getNextScheduledUpdate(), manager.getLastUpdateMonth(),
        manager.getIPv4DatabaseDate(), manager.getIPv6DatabaseDate(), manager.getConsecutiveInitFailures(),
        manager.getConsecutiveLookupErrors(), eventLog.getDownloadFailureCount(), manager.getAutoRecoveryAttempts(),
        manager.getRecoveryConfig().getMaxAutoRecoveryAttempts(), manager.isConfigured(), manager.isShutdown(),
        working, manager.isRecoveryInProgress(), manager.isRecoveryRecommended(), manager.getRecoveryReason(),
        lastDownloadError);
  }

  /**
   * Reconfigures the service of this server from the settings.
   *
   * @return whether the reconfiguration started
   */
  public boolean apply(ServerSettings settings) {
    IP2LocationModule module = IP2LocationModule.getInstance();
    if (module == null) {
      ILog.WARNING(getClass(), "IP2Location geolocation service cannot be reconfigured: the module is not running");
      return false;
    }
    return module.reconfigure(settings, module.getCurrentDirectory());
  }

  public boolean canUpdateNow() {
    return IP2LocationManager.getInstance().canUpdateDatabasesNow();
  }

  /**
   * Downloads the databases now, in the background.
   *
   * @throws IllegalStateException when it cannot be done now
   */
  public void updateNow() {
    IP2LocationManager.getInstance().updateDatabasesNow();
  }

  public boolean canTriggerRecovery() {
    return IP2LocationManager.getInstance().canTriggerRecovery();
  }

  /**
   * Recovers the service now, in the background: its directory is cleared and the databases are
   * downloaded again.
   *
   * @throws IllegalStateException when it cannot be done now
   */
  public void triggerRecovery() {
    IP2LocationManager.getInstance().triggerRecovery();
  }

  public void clearRecoveryRecommendation() {
    IP2LocationManager.getInstance().clearRecoveryRecommendation();
  }

  /**
   * Clears the error counters of the event log.
   */
  public void clearErrorCounters() {
    IP2LocationEventLog.getInstance().resetErrorCounters();
  }

  /**
   * @return the most recent events, the newest first
   */
  public List<String> getRecentEvents(int count) {
    List<String> events = new ArrayList<>();
    for (EventLogManager.EventEntry e : EventLogManager.getInstance().getRecentEvents(count)) {
      events.add(e.toDisplayString());
    }
    return events;
  }

}
