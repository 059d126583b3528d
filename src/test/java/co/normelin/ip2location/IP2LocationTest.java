/*
 * Builds a tiny IP2Location database file byte by byte and checks lookups against it, read from
 * disk and memory-mapped. writeBin is shared with IP2LocationServiceTest, which serves the same
 * file from its download site.
 */
package co.normelin.ip2location;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

public class IP2LocationTest {

    @TempDir
    Path dir;

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void looksUpIPv4AndIPv6(boolean memoryMapped) throws Exception {
        IP2Location db = new IP2Location();
        db.Open(writeBin(dir).toString(), memoryMapped);
        try {
            IPResult r = db.IPQuery("10.0.0.5");
            assertEquals("OK", r.getStatus());
            assertEquals("US", r.getCountryShort());
            assertEquals("United States", r.getCountryLong());
            assertEquals("California", r.getRegion());
            assertEquals("Mountain View", r.getCity());
            assertEquals(37.5f, r.getLatitude());
            assertEquals(-122.25f, r.getLongitude());
            assertEquals("DE", db.IPQuery("10.0.1.7").getCountryShort());
            // A 6to4 address is looked up by its embedded IPv4 address 10.0.1.5.
            assertEquals("DE", db.IPQuery("2002:a00:105::1").getCountryShort());
            assertEquals("JP", db.IPQuery("2001:db8::1").getCountryShort());
            assertEquals("FR", db.IPQuery("2001:db8:1::ff").getCountryShort());
            assertEquals("IP_ADDRESS_NOT_FOUND", db.IPQuery("11.0.0.1").getStatus());
            assertEquals("IP_ADDRESS_NOT_FOUND", db.IPQuery("2001:db9::1").getStatus());
        } finally {
            db.Close();
        }
        // After Close a query reports the missing file rather than throwing.
        assertEquals("MISSING_FILE", db.IPQuery("10.0.0.5").getStatus());
    }

    /**
     * Writes a type 5 database (country, region, city, latitude, longitude) with two IPv4 and two
     * IPv6 ranges, each closed by the next row's start, and index blocks that span all rows.
     */
    public static Path writeBin(Path dir) throws Exception {
        // 1,100,000 bytes hold the 64-byte header area, 2 × 65536 index entries of 8 bytes
        // (1,048,576 bytes), the strings and six rows; end trims the unused rest.
        ByteBuffer b = ByteBuffer.allocate(1_100_000).order(ByteOrder.LITTLE_ENDIAN);
        b.position(64);
        int us = str(b, "US"); str(b, "United States");
        int de = str(b, "DE"); str(b, "Germany");
        int jp = str(b, "JP"); str(b, "Japan");
        int fr = str(b, "FR"); str(b, "France");
        int region = str(b, "California"), city = str(b, "Mountain View");
        // Stored offsets are one above the buffer position; the IPv6 index starts right after the
        // 65536 IPv4 entries of 8 bytes.
        long v4Index = b.position() + 1, v6Index = v4Index + 65536 * 8;
        // Every index entry holds the same pair 0 and 1, so whichever slot an address falls into
        // leads to the same rows.
        for (int i = 0; i < 2 * 65536; i++) b.putInt(0).putInt(1);
        long v4Data = b.position() + 1;
        row(b, "10.0.0.0", us, region, city);
        row(b, "10.0.1.0", de, region, city);
        row(b, "10.0.2.0", 0, 0, 0);
        long v6Data = b.position() + 1;
        row(b, "2001:db8::", jp, region, city);
        row(b, "2001:db8:1::", fr, region, city);
        row(b, "2001:db8:2::", 0, 0, 0);
        int end = b.position();
        // Byte 0 holds the type 5; offsets 9 and 17 take the IPv4 and IPv6 row starts, and offsets
        // 21 and 25 their index starts.
        b.put(0, (byte) 5).put(1, (byte) 6).put(2, (byte) 25).put(3, (byte) 1).put(4, (byte) 15);
        b.putInt(5, 1).putInt(9, (int) v4Data).putInt(13, 1).putInt(17, (int) v6Data);
        b.putInt(21, (int) v4Index).putInt(25, (int) v6Index);
        Path file = dir.resolve("IP2LOCATION-LITE-DB5.BIN");
        Files.write(file, Arrays.copyOf(b.array(), end));
        return file;
    }

    private static int str(ByteBuffer b, String s) {
        int pos = b.position();
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // A length byte precedes the UTF-8 bytes, and the returned pointer is that length byte:
        // "US" at 64 takes 64 to 66, so "United States" starts at 67, right after the short name
        // its country pointer names.
        b.put((byte) bytes.length).put(bytes);
        return pos;
    }

    private static void row(ByteBuffer b, String from, int country, int region, int city) throws Exception {
        byte[] ip = InetAddress.getByName(from).getAddress();
        // The address bytes go in reverse, least significant first like the little-endian ints,
        // then the three string pointers and the two floats: 24 bytes per IPv4 row, 36 per IPv6
        // row.
        for (int i = ip.length - 1; i >= 0; i--) b.put(ip[i]);
        b.putInt(country).putInt(region).putInt(city).putFloat(37.5f).putFloat(-122.25f);
    }
}
