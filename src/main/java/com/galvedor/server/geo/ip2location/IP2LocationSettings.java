package com.galvedor.server.geo.ip2location;

import co.normelin.ip2location.IEventLogger;
import co.normelin.ip2location.IP2LocationService;
import co.normelin.ip2location.IThreadFactory;
import co.normelin.ip2location.RecoveryConfig;

import com.galvedor.server.prop.ServerSettings;
import com.galvedor.virtual.VirtualThreadGroup;

import java.io.File;
import java.nio.file.Path;

/**
 * Utilities to build the {@link IP2LocationService} components from the
 * IP2Location {@link ServerSettings}.
 */
public final class IP2LocationSettings {

  // download token passed to the service when none is configured
  public static final String NO_TOKEN = "NONE";

  private IP2LocationSettings() {
  }

  // threads created on the system virtual thread group
  public static IThreadFactory threadFactory() {
    VirtualThreadGroup group = VirtualThreadGroup.getSystemVirtualThreadGroup();
    return (run, name, daemon) -> {
      Thread th = group.createThread(run);
      if (name != null) {
        th.setName(name);
      }
      return th;
    };
  }

  // resolves the database directory: the configured path (relative paths are
  // resolved against the given directory; "#<clusterIndex>" is appended
  // for a cluster index above 0)
  public static Path resolveDatabaseDirectory(ServerSettings serverSettings, File currentDirectory, int clusterIndex) {
    String path = serverSettings.getIP2LocationDatabasePath();
    if (clusterIndex > 0) {
      path += "#" + clusterIndex;
    }
    File directory = new File(path);
    if (!directory.isAbsolute()) {
      directory = new File(currentDirectory, path);
    }
    return directory.toPath().toAbsolutePath().normalize();
  }

  // creates the service builder (logger, thread factory, enablement, token,
  // database, IPv6 and I/O mode)
  public static IP2LocationService.Builder createBuilder(ServerSettings serverSettings,
      Path databaseDirectory, IEventLogger eventLogger) {
    String token = serverSettings.getIP2LocationToken();
    return new IP2LocationService.Builder()
        .logger(eventLogger)
        .threadFactory(threadFactory())
        .enabled(serverSettings.isIP2LocationEnabled())
        .downloadToken(token.isEmpty() ? NO_TOKEN : token)
        .directory(databaseDirectory)
        .database(serverSettings.getIP2LocationDatabase())
        .includeIPv6(serverSettings.isIP2LocationIPv6Enabled())
        .useMemoryMappedFile(serverSettings.isIP2LocationMemoryMapped());
  }

  // creates the recovery settings (recovery action, failure thresholds,
  // recovery attempt limits and the recovery notifications)
  public static RecoveryConfig createRecoveryConfig(ServerSettings serverSettings) {
    return RecoveryConfig.builder()
        .recoveryAction(serverSettings.getIP2LocationRecoveryAction())
        .initFailureThreshold(serverSettings.getIP2LocationInitFailureThreshold())
        .lookupErrorThreshold(serverSettings.getIP2LocationLookupErrorThreshold())
        .maxAutoRecoveryAttempts(serverSettings.getIP2LocationMaxAutoRecoveryAttempts())
        .autoRecoveryCooldownMinutes(serverSettings.getIP2LocationRecoveryCooldownMinutes())
        .recoverOnDownloadFailure(serverSettings.isIP2LocationRecoverOnDownloadFailure())
        .recoverOnCorruption(serverSettings.isIP2LocationRecoverOnCorruption())
        .notifyOnTransientErrors(serverSettings.isIP2LocationNotifyOnTransientErrors())
        .build();
  }

}
