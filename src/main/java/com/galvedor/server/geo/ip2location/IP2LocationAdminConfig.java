/*
 * Carries the IP2Location settings between the server settings and the administration dialog as an
 * immutable value. fromSettings reads the plain settings and the recovery settings (through
 * IP2LocationSettings.createRecoveryConfig) into a Builder; toBuilder copies an instance back into
 * a Builder for editing, and build makes a new instance. validate collects at most one message per
 * field into a ValidationResult, and applyTo writes every field into the server settings, the
 * token last. applyTo does not call validate itself, so a caller that wants only checked values
 * writes them after a valid result.
 */
package com.galvedor.server.geo.ip2location;

import co.normelin.ip2location.Database;
import co.normelin.ip2location.RecoveryConfig;

import com.galvedor.prop.PropException;
import com.galvedor.server.prop.ServerSettings;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The IP2Location settings as the administration edits them: read from the server settings
 * ({@link #fromSettings}), changed through a {@link Builder}, checked ({@link #validate}) and
 * written back ({@link #applyTo}). The service takes them from the server settings through
 * {@link IP2LocationSettings}.
 */
public final class IP2LocationAdminConfig {

  /** The database chosen when none is. */
  public static final String DEFAULT_DATABASE = Database.DB11_LITE.name();

  /**
   * What happens on a failure of the service: the {@link RecoveryConfig.RecoveryAction} of the
   * same name.
   */
  public enum RecoveryMode {
    AUTOMATIC, NOTIFY_ONLY, DISABLE_SERVICE;

    /**
     * @return the mode of the name, case-insensitively; NOTIFY_ONLY for any other value
     */
    public static RecoveryMode fromName(String name) {
      // A null name falls through to NOTIFY_ONLY; otherwise the name is trimmed and compared
      // ignoring case, so " automatic " gives AUTOMATIC and "manual" gives NOTIFY_ONLY.
      if (name != null) {
        for (RecoveryMode mode : values()) {
          if (mode.name().equalsIgnoreCase(name.trim())) {
            return mode;
          }
        }
      }
      return NOTIFY_ONLY;
    }
  }

  /**
   * What {@link #applyTo} did with the token.
   */
  public enum TokenOutcome {
    /** It is the token already stored. */
    UNCHANGED,
    /** It is stored as a secret. */
    STORED_SECRET,
    /** It is not stored: the server settings have no secrets context. */
    NOT_STORED_NO_SECRETS_CONTEXT,
    /** The stored token is removed. */
    REMOVED
  }

  /**
   * A database the service can download.
   */
  public record DatabaseInfo(String name) {

    /**
     * Database.valueOf throws IllegalArgumentException for a name that is no constant;
     * getDatabases builds its records only from constant names, so their labels always resolve.
     */
    public String getLabel() {
      return Database.valueOf(name).toString();
    }
  }

  private final boolean enabled;
  private final String token;
  private final String databasePath;
  private final String database;
  private final IPMode ipMode;
  private final boolean memoryMapped;
  private final RecoveryMode recoveryMode;
  private final int initFailureThreshold;
  private final int lookupErrorThreshold;
  private final int maxAutoRecoveryAttempts;
  private final int recoveryCooldownMinutes;
  private final boolean recoverOnDownloadFailure;
  private final boolean recoverOnCorruption;

  /**
   * Only the token is normalized: null becomes "" and whitespace is trimmed, so validate and
   * applyTo can call isEmpty and equals on it without a null check. Every other field is taken as
   * given, including a null database or ipMode.
   */
  private IP2LocationAdminConfig(Builder b) {
    enabled = b.enabled;
    token = b.token != null ? b.token.trim() : "";
    databasePath = b.databasePath;
    database = b.database;
    ipMode = b.ipMode;
    memoryMapped = b.memoryMapped;
    recoveryMode = b.recoveryMode;
    initFailureThreshold = b.initFailureThreshold;
    lookupErrorThreshold = b.lookupErrorThreshold;
    maxAutoRecoveryAttempts = b.maxAutoRecoveryAttempts;
    recoveryCooldownMinutes = b.recoveryCooldownMinutes;
    recoverOnDownloadFailure = b.recoverOnDownloadFailure;
    recoverOnCorruption = b.recoverOnCorruption;
  }

  /**
   * @return the databases the service can download
   */
  public static List<DatabaseInfo> getDatabases() {
    // One entry per Database constant, in the order values() returns them.
    List<DatabaseInfo> list = new ArrayList<>();
    for (Database db : Database.values()) {
      list.add(new DatabaseInfo(db.name()));
    }
    return list;
  }

  /**
   * @return the settings the server settings hold
   */
  public static IP2LocationAdminConfig fromSettings(ServerSettings settings) {
    RecoveryConfig recovery = IP2LocationSettings.createRecoveryConfig(settings);
    Builder b = new Builder();
    b.enabled = settings.isIP2LocationEnabled();
    b.token = settings.getIP2LocationToken();
    b.databasePath = settings.getIP2LocationDatabasePath();
    b.database = settings.getIP2LocationDatabase().name();
    b.ipMode = IPMode.fromIncludeIPv6(settings.isIP2LocationIPv6Enabled());
    b.memoryMapped = settings.isIP2LocationMemoryMapped();
    // The mode is found by the name of the recovery action, which relies on each RecoveryAction
    // name having a RecoveryMode constant; valueOf throws IllegalArgumentException otherwise.
    b.recoveryMode = RecoveryMode.valueOf(recovery.getRecoveryAction().name());
    b.initFailureThreshold = recovery.getInitFailureThreshold();
    b.lookupErrorThreshold = recovery.getLookupErrorThreshold();
    b.maxAutoRecoveryAttempts = recovery.getMaxAutoRecoveryAttempts();
    b.recoveryCooldownMinutes = recovery.getAutoRecoveryCooldownMinutes();
    b.recoverOnDownloadFailure = recovery.isRecoverOnDownloadFailure();
    b.recoverOnCorruption = recovery.isRecoverOnCorruption();
    return b.build();
  }

  /**
   * Every field is copied, and the token is already trimmed, so building the returned Builder
   * unchanged gives a configuration with the same values.
   */
  public Builder toBuilder() {
    Builder b = new Builder();
    b.enabled = enabled;
    b.token = token;
    b.databasePath = databasePath;
    b.database = database;
    b.ipMode = ipMode;
    b.memoryMapped = memoryMapped;
    b.recoveryMode = recoveryMode;
    b.initFailureThreshold = initFailureThreshold;
    b.lookupErrorThreshold = lookupErrorThreshold;
    b.maxAutoRecoveryAttempts = maxAutoRecoveryAttempts;
    b.recoveryCooldownMinutes = recoveryCooldownMinutes;
    b.recoverOnDownloadFailure = recoverOnDownloadFailure;
    b.recoverOnCorruption = recoverOnCorruption;
    return b;
  }

  /**
   * Checks the fields: an enabled service needs a token; the directory must be a path, the
   * database a known one; the thresholds and limits are at least 1 (-1 when none was typed).
   */
  public ValidationResult validate() {
    List<ValidationResult.Message> errors = new ArrayList<>();
    // A token of only spaces counts as none, since the constructor trimmed it; a disabled service
    // may have no token.
    if (enabled && token.isEmpty()) {
      errors.add(new ValidationResult.Message("token", "A download token is required"));
    }
    try {
      // A null directory is checked as "", which Path.of accepts, so no directory passes; only a
      // string the file system rejects gives a message, with the reason it names.
      Path.of(databasePath != null ? databasePath : "");
    } catch (InvalidPathException e) {
      errors.add(new ValidationResult.Message("databasePath", "Not a valid directory: " + e.getReason()));
    }
    try {
      // NullPointerException is caught as well because Enum.valueOf throws it for a null name; the
      // message then reads "Unknown database: null".
      Database.valueOf(database);
    } catch (IllegalArgumentException | NullPointerException e) {
      errors.add(new ValidationResult.Message("database", "Unknown database: " + database));
    }
    // Each number is checked on its own, so several messages can come at once, in the order of
    // these calls.
    atLeastOne(errors, "initFailureThreshold", initFailureThreshold);
    atLeastOne(errors, "lookupErrorThreshold", lookupErrorThreshold);
    atLeastOne(errors, "maxAutoRecoveryAttempts", maxAutoRecoveryAttempts);
    atLeastOne(errors, "recoveryCooldownMinutes", recoveryCooldownMinutes);
    return new ValidationResult(errors);
  }

  private static void atLeastOne(List<ValidationResult.Message> errors, String field, int value) {
    // For example 0 gives "At least 1", -1 (nothing typed) gives "A number is required", and 5
    // gives no message.
    if (value < 1) {
      errors.add(new ValidationResult.Message(field, value < 0 ? "A number is required" : "At least 1"));
    }
  }

  /**
   * Writes the settings into the server settings; the token is stored as a secret, and only
   * when the server settings have a secrets context.
   *
   * @return what was done with the token
   */
  public TokenOutcome applyTo(ServerSettings settings) throws PropException {
    // The fields are written one after another with nothing undone on failure, so a PropException
    // from a later setter leaves the earlier values written.
    settings.setBool(ServerSettings.IP2LOCATION_ENABLED, enabled);
    // A blank directory removes the property rather than storing an empty string; any other is
    // stored trimmed.
    if (databasePath == null || databasePath.isBlank()) {
      settings.removeProp(ServerSettings.IP2LOCATION_DATABASE_PATH);
    } else {
      settings.setString(ServerSettings.IP2LOCATION_DATABASE_PATH, databasePath.trim());
    }
    settings.setString(ServerSettings.IP2LOCATION_DATABASE, database);
    // The IP mode is stored as one boolean; fromSettings turns it back with
    // IPMode.fromIncludeIPv6.
    settings.setBool(ServerSettings.IP2LOCATION_IPV6, ipMode.includesIPv6());
    settings.setBool(ServerSettings.IP2LOCATION_MEMORY_MAPPED, memoryMapped);
    settings.setString(ServerSettings.IP2LOCATION_RECOVERY_ACTION, recoveryMode.name());
    settings.setInt(ServerSettings.IP2LOCATION_INIT_FAILURE_THRESHOLD, initFailureThreshold);
    settings.setInt(ServerSettings.IP2LOCATION_LOOKUP_ERROR_THRESHOLD, lookupErrorThreshold);
    settings.setInt(ServerSettings.IP2LOCATION_MAX_AUTO_RECOVERY_ATTEMPTS, maxAutoRecoveryAttempts);
    settings.setInt(ServerSettings.IP2LOCATION_RECOVERY_COOLDOWN_MINUTES, recoveryCooldownMinutes);
    settings.setBool(ServerSettings.IP2LOCATION_RECOVER_ON_DOWNLOAD_FAILURE, recoverOnDownloadFailure);
    settings.setBool(ServerSettings.IP2LOCATION_RECOVER_ON_CORRUPTION, recoverOnCorruption);
    // A token equal to the stored one writes nothing: when both are empty the outcome is
    // UNCHANGED, not REMOVED.
    if (token.equals(settings.getIP2LocationToken())) {
      return TokenOutcome.UNCHANGED;
    }
    if (token.isEmpty()) {
      settings.removeProp(ServerSettings.IP2LOCATION_TOKEN);
      return TokenOutcome.REMOVED;
    }
    // Without a secrets context the token is not written, while all the other fields above already
    // are; the outcome lets the caller tell the user.
    if (settings.getSecretsContext() == null) {
      return TokenOutcome.NOT_STORED_NO_SECRETS_CONTEXT;
    }
    // The value is set first so that getProp finds the property to mark as secret.
    settings.setString(ServerSettings.IP2LOCATION_TOKEN, token);
    settings.getProp(ServerSettings.IP2LOCATION_TOKEN).setPropSecret(true);
    return TokenOutcome.STORED_SECRET;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * @return the token, empty for none
   */
  public String getToken() {
    return token;
  }

  public String getDatabasePath() {
    return databasePath;
  }

  /**
   * @return the name of the database's {@link Database} constant
   */
  public String getDatabase() {
    return database;
  }

  public IPMode getIPMode() {
    return ipMode;
  }

  public boolean isMemoryMapped() {
    return memoryMapped;
  }

  public RecoveryMode getRecoveryMode() {
    return recoveryMode;
  }

  public int getInitFailureThreshold() {
    return initFailureThreshold;
  }

  public int getLookupErrorThreshold() {
    return lookupErrorThreshold;
  }

  public int getMaxAutoRecoveryAttempts() {
    return maxAutoRecoveryAttempts;
  }

  public int getRecoveryCooldownMinutes() {
    return recoveryCooldownMinutes;
  }

  public boolean isRecoverOnDownloadFailure() {
    return recoverOnDownloadFailure;
  }

  public boolean isRecoverOnCorruption() {
    return recoverOnCorruption;
  }

  // the token is never shown
  @Override
  public String toString() {
    // The token appears only as "none" or "set", never its value.
    return "IP2LocationAdminConfig[enabled=" + enabled + ", token=" + (token.isEmpty() ? "none" : "set")
        + ", databasePath=" + databasePath + ", database=" + database + ", ipMode=" + ipMode
        + ", memoryMapped=" + memoryMapped + ", recoveryMode=" + recoveryMode
        + ", initFailureThreshold=" + initFailureThreshold + ", lookupErrorThreshold=" + lookupErrorThreshold
        + ", maxAutoRecoveryAttempts=" + maxAutoRecoveryAttempts + ", recoveryCooldownMinutes=" + recoveryCooldownMinutes
        + ", recoverOnDownloadFailure=" + recoverOnDownloadFailure + ", recoverOnCorruption=" + recoverOnCorruption + "]";
  }

  /**
   * Builds a configuration; it starts from the defaults of {@link RecoveryConfig}.
   */
  public static final class Builder {
    /**
     * Defaults of a new Builder: no service, an empty token, no directory, the default database,
     * IPv4 only, recovery on corruption but not on download failure, and the recovery limits of
     * RecoveryConfig.
     */
    private boolean enabled;
    private String token = "";
    private String databasePath;
    private String database = DEFAULT_DATABASE;
    private IPMode ipMode = IPMode.IPV4_ONLY;
    private boolean memoryMapped;
    private RecoveryMode recoveryMode = RecoveryMode.NOTIFY_ONLY;
    private int initFailureThreshold = RecoveryConfig.DEFAULT_INIT_FAILURE_THRESHOLD;
    private int lookupErrorThreshold = RecoveryConfig.DEFAULT_LOOKUP_ERROR_THRESHOLD;
    private int maxAutoRecoveryAttempts = RecoveryConfig.DEFAULT_MAX_AUTO_RECOVERY_ATTEMPTS;
    private int recoveryCooldownMinutes = RecoveryConfig.DEFAULT_AUTO_RECOVERY_COOLDOWN_MINUTES;
    private boolean recoverOnDownloadFailure;
    private boolean recoverOnCorruption = true;

    public Builder enabled(boolean enabled) {
      this.enabled = enabled;
      return this;
    }

    /**
     * The setters check nothing; a null token is allowed here and becomes "" in the constructor.
     */
    public Builder token(String token) {
      this.token = token;
      return this;
    }

    public Builder databasePath(String databasePath) {
      this.databasePath = databasePath;
      return this;
    }

    public Builder database(String database) {
      this.database = database;
      return this;
    }

    public Builder ipMode(IPMode ipMode) {
      this.ipMode = ipMode;
      return this;
    }

    public Builder memoryMapped(boolean memoryMapped) {
      this.memoryMapped = memoryMapped;
      return this;
    }

    public Builder recoveryMode(RecoveryMode recoveryMode) {
      this.recoveryMode = recoveryMode;
      return this;
    }

    public Builder initFailureThreshold(int initFailureThreshold) {
      this.initFailureThreshold = initFailureThreshold;
      return this;
    }

    public Builder lookupErrorThreshold(int lookupErrorThreshold) {
      this.lookupErrorThreshold = lookupErrorThreshold;
      return this;
    }

    public Builder maxAutoRecoveryAttempts(int maxAutoRecoveryAttempts) {
      this.maxAutoRecoveryAttempts = maxAutoRecoveryAttempts;
      return this;
    }

    public Builder recoveryCooldownMinutes(int recoveryCooldownMinutes) {
      this.recoveryCooldownMinutes = recoveryCooldownMinutes;
      return this;
    }

    public Builder recoverOnDownloadFailure(boolean recoverOnDownloadFailure) {
      this.recoverOnDownloadFailure = recoverOnDownloadFailure;
      return this;
    }

    public Builder recoverOnCorruption(boolean recoverOnCorruption) {
      this.recoverOnCorruption = recoverOnCorruption;
      return this;
    }

    /**
     * build does not validate; each call makes a new instance, so the Builder can be changed and
     * built again without touching earlier results.
     */
    public IP2LocationAdminConfig build() {
      return new IP2LocationAdminConfig(this);
    }
  }

}
