package co.normelin.ip2location;

import java.util.Locale;
import java.util.Objects;

/**
 * Enum representing IP2Location database types with type-safe methods.
 *
 * <p>This enum provides type-safe constants for all supported IP2Location LITE
 * database variants and helper methods for common operations.
 *
 * <h2>Database Features by Type</h2>
 * <pre>
 * Type | Country | Region | City | Coordinates | ZIP | Timezone
 * -----+---------+--------+------+-------------+-----+---------
 *   1  |    ✓    |   ✗    |  ✗   |     ✗       |  ✗  |    ✗
 *   3  |    ✓    |   ✓    |  ✓   |     ✗       |  ✗  |    ✗
 *   5  |    ✓    |   ✓    |  ✓   |     ✓       |  ✗  |    ✗
 *   9  |    ✓    |   ✓    |  ✓   |     ✓       |  ✓  |    ✗
 *  11  |    ✓    |   ✓    |  ✓   |     ✓       |  ✓  |    ✓
 * </pre>
 *
 * <h2>Usage Examples</h2>
 * <pre>{@code
 * // Get database by type
 * Database db = Database.fromType(5);
 * System.out.println(db.getCode(false));   // DB5LITEBIN
 * System.out.println(db.hasCoordinates()); // true
 *
 * // Get database by code
 * Database db2 = Database.fromCode("DB11LITEBIN");
 * System.out.println(db2.hasTimezone());   // true
 * }</pre>
 *
 * <h2>Download URLs</h2>
 * <pre>{@code
 * // Get download URL for a specific database
 * String url = Database.DB5_LITE.getDownloadUrl("YOUR_TOKEN", false);
 * // https://www.ip2location.com/download?token=YOUR_TOKEN&file=DB5LITEBIN
 * }</pre>
 */
public enum Database {

    // =========================================================================
    // LITE Databases
    // =========================================================================

    /**
     * Country database.
     * Contains: country code and country name for all IP ranges.
     */
    DB1_LITE(1, "Country"),

    /**
     * Country, Region, and City database.
     * Contains: country, region, and city names.
     */
    DB3_LITE(3, "Country+Region+City"),

    /**
     * Country, Region, City, and Coordinates database.
     * Contains: country, region, city, latitude, and longitude.
     */
    DB5_LITE(5, "Country+Region+City+LatLon"),

    /**
     * Country, Region, City, Coordinates, and ZIP Code database.
     * Contains: country, region, city, latitude, longitude, and ZIP code.
     */
    DB9_LITE(9, "Country+Region+City+LatLon+ZIP"),

    /**
     * Complete database including Timezone.
     * Contains: country, region, city, latitude, longitude, ZIP code, and timezone.
     * This is the most comprehensive LITE database available.
     */
    DB11_LITE(11, "Country+Region+City+LatLon+ZIP+Timezone");

    // =========================================================================
    // Fields
    // =========================================================================

    private final int type;
    private final String description;
    private final boolean lite;

    // =========================================================================
    // Constructor
    // =========================================================================

    Database(int type, String description) {
        this.type = type;
        this.description = description;
        // Every constant is built through this constructor, so isLite() returns true for all of
        // them; the flag cannot differ per constant without a constructor parameter.
        this.lite = true; // All current databases are LITE versions
    }

    // =========================================================================
    // Basic Getters
    // =========================================================================

    /**
     * Returns the database type number (1, 3, 5, 9, or 11).
     *
     * @return the database type number
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the database code used for download URLs.
     * Format: DB{type}LITEBIN or DB{type}LITEBINIPV6
     *
     * @param ipv6 whether this is for IPv6 databases
     * @return the database code
     */
    public String getCode(boolean ipv6) {
        // Example: DB5_LITE gives "DB5LITEBIN", and with ipv6 true gives "DB5LITEBINIPV6".
        // fromCode maps both back to the same constant.
        String code = "DB" + type + "LITEBIN";
        return ipv6 ? code + "IPV6" : code;
    }

    /**
     * Returns the human-readable description of this database's features.
     *
     * @return the feature description (e.g., "Country+Region+City+LatLon")
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns whether this is a LITE (free) version of the database.
     *
     * @return true (all current databases are LITE versions)
     */
    public boolean isLite() {
        return lite;
    }

    // =========================================================================
    // Feature Check Methods
    // =========================================================================

    /**
     * Returns whether this database includes region information.
     *
     * @return true if database type >= 3
     */
    public boolean hasRegion() {
        // The feature checks compare the type number against thresholds rather than reading the
        // description, so they assume each higher type includes every field of the lower ones. A
        // constant with type 7 would report region, city and coordinates whatever its description
        // says.
        return type >= 3;
    }

    /**
     * Returns whether this database includes city information.
     *
     * @return true if database type >= 3
     */
    public boolean hasCity() {
        return type >= 3;
    }

    /**
     * Returns whether this database includes geographic coordinates.
     *
     * @return true if database type >= 5
     */
    public boolean hasCoordinates() {
        return type >= 5;
    }

    /**
     * Returns whether this database includes ZIP/postal code.
     *
     * @return true if database type >= 9
     */
    public boolean hasZipCode() {
        return type >= 9;
    }

    /**
     * Returns whether this database includes timezone information.
     *
     * @return true if database type >= 11
     */
    public boolean hasTimezone() {
        return type >= 11;
    }

    // =========================================================================
    // Factory Methods
    // =========================================================================

    /**
     * Returns the Database enum for a given type number.
     *
     * @param type the database type (1, 3, 5, 9, or 11)
     * @return the corresponding Database enum
     * @throws IllegalArgumentException if the type is not recognized
     */
    public static Database fromType(int type) {
        // Types are unique across constants, so at most one can match; any number other than 1, 3,
        // 5, 9 or 11 throws.
        for (Database db : values()) {
            if (db.type == type) {
                return db;
            }
        }
        throw new IllegalArgumentException(
                "Unknown database type: " + type + ". Valid types are: 1, 3, 5, 9, 11");
    }

    /**
     * Returns the Database enum for a given database code.
     * Accepts both IPv4 and IPv6 codes.
     *
     * @param code the database code (e.g., "DB5LITEBIN" or "DB5LITEBINIPV6")
     * @return the corresponding Database enum
     * @throws IllegalArgumentException if the code is not recognized
     */
    public static Database fromCode(String code) {
        Objects.requireNonNull(code, "code cannot be null");
        // Locale.ROOT keeps the upper-casing independent of the default locale; under a Turkish
        // locale "i" would become a dotted capital and no code would match. The IPv6 suffix must
        // be replaced first: replacing "LITEBIN" first would turn "DB5LITEBINIPV6" into
        // "DB5_LITEIPV6", which matches nothing. Example: "db5litebinipv6" becomes
        // "DB5LITEBINIPV6", then "DB5_LITE". The IPv6 flag is dropped, so the returned constant
        // does not record which variant the code named.
        String normalizedCode = code.toUpperCase(Locale.ROOT)
                .replace("LITEBINIPV6", "_LITE")
                .replace("LITEBIN", "_LITE");

        for (Database db : values()) {
            // Matching is against the constant names, so renaming a constant changes which codes
            // parse. An input already in name form, such as "DB9_LITE", also matches.
            if (db.name().equals(normalizedCode)) {
                return db;
            }
        }
        throw new IllegalArgumentException("Unknown database code: " + code);
    }

    // =========================================================================
    // Download URL Generation
    // =========================================================================

    /**
     * Returns the download URL for this database: the IP2Location site, or the one the system
     * property {@code ip2location.downloadUrl} names.
     *
     * @param token the IP2Location download token
     * @param ipv6 whether to get the IPv6 variant
     * @return the complete download URL
     */
    public String getDownloadUrl(String token, boolean ipv6) {
        Objects.requireNonNull(token, "token cannot be null");
        // A null token throws NullPointerException before any URL is built.
        return System.getProperty("ip2location.downloadUrl", "https://www.ip2location.com/download")
                + "?token=" + token + "&file=" + getCode(ipv6);
    }

    // =========================================================================
    // Object Methods
    // =========================================================================

    @Override
    public String toString() {
        // Example: "DB5_LITE (Country+Region+City+LatLon)". This is not the download code; use
        // getCode for URLs.
        return name() + " (" + description + ")";
    }
}
