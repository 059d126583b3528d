/*
 * Checks the IP2Location manager and region service without a server shell. ServerSettings are
 * built by hand, and the database is downloaded once from a local DownloadSite into the directory
 * the settings resolve to. Lookups then go through RegionLocationService. A second configuration
 * over the same directory finds the file current and does not download again.
 */
package com.galvedor.server.geo.ip2location;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.normelin.ip2location.IP2LocationManager;
import co.normelin.ip2location.IP2LocationTest;

import com.galvedor.geo.RegionLocation;
import com.galvedor.geo.RegionLocationService;
import com.galvedor.server.prop.ServerSettings;
import com.ip2location.www.DownloadSite;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IP2LocationRegionServiceTest {

  @TempDir
  Path dir;

  @Test
  void downloadsTheDatabaseOnceAMonthAndAnswersLookups() throws Exception {
    Path bin = IP2LocationTest.writeBin(Files.createDirectory(dir.resolve("site")));
    try (DownloadSite site = new DownloadSite("token")) {
      site.put("DB5LITEBIN", bin.getFileName().toString(), Files.readAllBytes(bin));
      System.setProperty("ip2location.downloadUrl", site.getUrl());
      ServerSettings settings = new ServerSettings();
      settings.setBool(ServerSettings.IP2LOCATION_ENABLED, true);
      settings.setString(ServerSettings.IP2LOCATION_TOKEN, "token");
      settings.setString(ServerSettings.IP2LOCATION_DATABASE, "DB5_LITE");
      // The settings decide where under the given directory the database file lives; the
      // reconfiguration below uses the same path.
      Path directory = IP2LocationSettings.resolveDatabaseDirectory(settings, dir.toFile(), 0);
      IP2LocationManager manager = IP2LocationManager.getInstance();
      CompletableFuture<Boolean> initialized = new CompletableFuture<>();
      // The callback runs when the asynchronous configuration ends. It completes the future with
      // its success flag, so the get below waits at most 10 s.
      manager.configureAsync(IP2LocationSettings.createBuilder(settings, directory, new ILogEventLogger()),
          (service, success, error) -> initialized.complete(success));
      assertTrue(initialized.get(10, TimeUnit.SECONDS));
      assertEquals(1, site.getDownloadCount());
      assertTrue(IP2LocationRegionService.isManagerConfigured());

      IP2LocationRegionService service = new IP2LocationRegionService();
      // The service must be configured before it is passed to RegionLocationService.initialize.
      service.configure(20_000, false, true);
      RegionLocationService.initialize(service);
      RegionLocation location = RegionLocationService.getInstance(IP2LocationRegionService.NAME)
          .createRegionLocation(InetAddress.getByName("10.0.0.5")).getInfo(0, null);
      assertEquals("US", location.getCountryISO());
      assertEquals("Mountain View", location.getCity());
      assertEquals(37.5, location.getLatitude());
      assertTrue(RegionLocationService.getInstance(IP2LocationRegionService.NAME)
          .createRegionLocation(InetAddress.getByName("11.0.0.1")).getInfo(0, null).hasError());

      // A new service over the same directory in the same month finds the database current.
      manager.reconfigure(IP2LocationSettings.createBuilder(settings, directory, new ILogEventLogger()));
      assertEquals(1, site.getDownloadCount());
      assertEquals("DE", manager.lookup("10.0.1.7").getCountryCode());
    } finally {
      // The property is cleared even on failure, since other tests read it.
      System.clearProperty("ip2location.downloadUrl");
    }
  }

}
