/*
 * Checks how IP2LocationService downloads its database from a local DownloadSite, reached through
 * the "ip2location.downloadUrl" system property, and what it keeps when a download fails. Each
 * test clears the property in a finally block, so no later test reaches a closed site.
 */
package co.normelin.ip2location;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ip2location.www.DownloadSite;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IP2LocationServiceTest {

    @TempDir
    Path dir;

    @Test
    void aFailedDownloadKeepsTheLoadedDatabase() throws Exception {
        Path bin = IP2LocationTest.writeBin(Files.createDirectory(dir.resolve("site")));
        Path data = Files.createDirectory(dir.resolve("data"));
        // The site serves the written file under the DB5LITEBIN code to the token "good".
        try (DownloadSite site = new DownloadSite("good")) {
            site.put("DB5LITEBIN", bin.getFileName().toString(), Files.readAllBytes(bin));
            System.setProperty("ip2location.downloadUrl", site.getUrl());
            IP2LocationService first = service("good", data);
            first.dispose();
            assertEquals(1, site.getDownloadCount());
            // The download of the month is recorded: the next service finds the database current.
            IP2LocationService service = service("other", data);
            try {
                // Still one download: the second service, with token "other", finds the first
                // one's file in the shared data directory.
                assertEquals(1, site.getDownloadCount());
                assertEquals("US", service.lookup("10.0.0.5").getCountryCode());
                CompletableFuture<Throwable> failure = new CompletableFuture<>();
                service.setDownloadCallback((svc, success, error) -> failure.complete(success ? null : error));
                // The forced update sends token "other", which the site refuses; the callback
                // completes the future with that error.
                service.forceUpdate();
                assertTrue(failure.get(10, TimeUnit.SECONDS).getMessage().contains("INVALID TOKEN"));
                assertTrue(service.lookup("10.0.0.5").isOk());
                assertFalse(service.lookup("11.0.0.1").isOk());
            } finally {
                service.dispose();
            }
        } finally {
            System.clearProperty("ip2location.downloadUrl");
        }
    }

    @Test
    void aFailedIPv6DownloadLeavesTheMonthUnrecorded() throws Exception {
        Path bin = IP2LocationTest.writeBin(Files.createDirectory(dir.resolve("site")));
        try (DownloadSite site = new DownloadSite("good")) {
            // Only the IPv4 file is on the site, so with includeIPv6 the IPv6 download cannot
            // succeed, while the IPv4 lookup below still works.
            site.put("DB5LITEBIN", bin.getFileName().toString(), Files.readAllBytes(bin));
            System.setProperty("ip2location.downloadUrl", site.getUrl());
            IP2LocationService service = new IP2LocationService.Builder().downloadToken("good").database(Database.DB5_LITE)
                    .directory(Files.createDirectory(dir.resolve("data"))).includeIPv6(true)
                    .threadFactory(IThreadFactory.defaultFactory()).build();
            try {
                assertEquals("US", service.lookup("10.0.0.5").getCountryCode());
                // No month is recorded, so unlike the second service of the test above, a later
                // service would not treat this database as current.
                assertNull(service.getLastUpdateMonth());
            } finally {
                service.dispose();
            }
        } finally {
            System.clearProperty("ip2location.downloadUrl");
        }
    }

    /**
     * Both services of the first test get the same data directory through this helper, which is
     * how the second finds the first one's download.
     */
    private static IP2LocationService service(String token, Path data) {
        return new IP2LocationService.Builder().downloadToken(token).database(Database.DB5_LITE).directory(data)
                .threadFactory(IThreadFactory.defaultFactory()).build();
    }
}
