package co.normelin.ip2location;

import java.util.Locale;
import java.util.Objects;

/**
 * Immutable result object containing geolocation data for an IP address.
 *
 * <p>This class is thread-safe and immutable. Use {@link #builder()} to create instances.
 *
 * <h2>Field Availability</h2>
 * <p>Not all fields are populated depending on the IP2Location database in use:
 * <ul>
 *   <li><b>Country fields</b> ({@code countryCode}, {@code countryName}): Always available</li>
 *   <li><b>Region and City</b>: Database types 3, 5, 9, 11</li>
 *   <li><b>Coordinates</b>: Database types 5, 9, 11</li>
 *   <li><b>ZIP Code</b>: Database types 9, 11</li>
 *   <li><b>Time Zone</b>: Database type 11</li>
 * </ul>
 *
 * <h2>IPv6 Support</h2>
 * <p>The {@link #isIPv6()} method indicates whether this result is for an IPv6 address.
 *
 * <h2>Usage Example</h2>
 * <pre>{@code
 * if (location.isOk()) {
 *     System.out.println("Country: " + location.getCountryName());
 *     System.out.println("City: " + location.getCity());
 *     System.out.println("Coordinates: " + location.getLatitude() + ", " + location.getLongitude());
 * }
 * }</pre>
 *
 * <h2>Error Handling</h2>
 * <p>Check {@link #isOk()} before accessing location data. Results created by
 * {@link #error(String, Status)} carry only the IP and status; all location fields
 * are null or default values.
 */
public final class GeoLocation {

	// =========================================================================
	// Status Enum
	// =========================================================================

	/**
	 * Status codes indicating the result of a geolocation lookup.
	 *
	 * <p>Each status corresponds to a specific failure mode or success condition.
	 */
	@SuppressWarnings("unused")
	public enum Status {
		/** Lookup successful - location data is available */
		OK("OK"),

		/** The IP address string was null or empty */
		EMPTY_IP("EMPTY_IP_ADDRESS"),

		/** The IP address format is invalid (not valid IPv4 or IPv6) */
		INVALID_IP("INVALID_IP_ADDRESS"),

		/** IP address not found in database (may be private/reserved range) */
		NOT_FOUND("IP_ADDRESS_NOT_FOUND"),

		/** No database is currently loaded */
		DB_NOT_LOADED("DATABASE_NOT_LOADED"),

		/** IPv6 address provided but no IPv6 database is loaded */
		IPV6_NOT_SUPPORTED("IPV6_NOT_SUPPORTED"),

		/** Database error occurred during lookup */
		DB_ERROR("DATABASE_ERROR"),

		/** Service is disabled in configuration */
		SERVICE_DISABLED("SERVICE_DISABLED"),

		/** Service has been disposed */
		SERVICE_DISPOSED("SERVICE_DISPOSED"),

		/** Service is shutting down */
		SERVICE_SHUTDOWN("SERVICE_SHUTDOWN"),

		/** Service is not configured */
		SERVICE_NOT_CONFIGURED("SERVICE_NOT_CONFIGURED"),

		/** Service is reconfiguring (transient state) */
		SERVICE_RECONFIGURING("SERVICE_RECONFIGURING");

		/**
		 * The code differs from name() for most constants; for example, INVALID_IP has code
		 * "INVALID_IP_ADDRESS". Use fromCode, not valueOf, to turn toString() output back into a
		 * Status.
		 */
		private final String code;

		Status(String code) {
			this.code = code;
		}

		/**
		 * Returns the string code for this status.
		 *
		 * @return the status code (e.g., "OK", "INVALID_IP_ADDRESS")
		 */
		public String getCode() {
			return code;
		}

		@Override
		public String toString() {
			// This returns the code rather than the constant name, so string concatenation, as in
			// GeoLocation.toString, shows "DATABASE_NOT_LOADED" for DB_NOT_LOADED.
			return code;
		}

		/**
		 * Returns the Status enum constant matching the given code.
		 *
		 * @param code the status code
		 * @return the matching Status
		 * @throws IllegalArgumentException if no matching status found
		 */
		public static Status fromCode(String code) {
			// The code is matched exactly and case-sensitively, not the constant name:
			// fromCode("INVALID_IP") throws.
			Objects.requireNonNull(code, "code cannot be null");
			for (Status s : values()) {
				if (s.code.equals(code)) {
					return s;
				}
			}
			throw new IllegalArgumentException("Unknown status code: " + code);
		}

		/**
		 * Returns the Status enum constant matching the given code,
		 * or the default status if not found.
		 *
		 * @param code the status code (may be null)
		 * @param defaultStatus the default status to return if code not found
		 * @return the matching Status or default
		 */
		public static Status fromCodeOrDefault(String code, Status defaultStatus) {
			// A null or unknown code returns defaultStatus as given, which may itself be null.
			if (code == null) {
				return defaultStatus;
			}
			for (Status s : values()) {
				if (s.code.equals(code)) {
					return s;
				}
			}
			return defaultStatus;
		}
	}

	// =========================================================================
	// Instance Fields
	// =========================================================================

	private final String ip;
	private final Status status;
	private final String countryCode;
	private final String countryName;
	private final String region;
	private final String city;
	/**
	 * 0.0 doubles as "no coordinates". When both latitude and longitude are exactly 0.0,
	 * getLocationDescription and toString omit them.
	 */
	private final double latitude;
	private final double longitude;
	private final String zipCode;
	private final String timeZone;
	private final boolean ipv6;

	// =========================================================================
	// Constructor (private, use Builder)
	// =========================================================================

	private GeoLocation(Builder builder) {
		// Every field is a primitive, string or enum, so reusing or changing the builder after
		// build does not affect this instance.
		this.ip = builder.ip;
		this.status = builder.status;
		this.countryCode = builder.countryCode;
		this.countryName = builder.countryName;
		this.region = builder.region;
		this.city = builder.city;
		this.latitude = builder.latitude;
		this.longitude = builder.longitude;
		this.zipCode = builder.zipCode;
		this.timeZone = builder.timeZone;
		this.ipv6 = builder.ipv6;
	}

	// =========================================================================
	// Getters
	// =========================================================================

	/**
	 * Returns the IP address that was looked up.
	 *
	 * @return the IP address (IPv4 or IPv6 notation)
	 */
	public String getIp() {
		return ip;
	}

	/**
	 * Returns the status of the lookup operation.
	 *
	 * @return the status code
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * Returns whether the lookup was successful.
	 *
	 * <p>When this returns {@code true}, location data fields are populated.
	 * When {@code false}, check {@link #getStatus()} for the failure reason.
	 *
	 * @return {@code true} if lookup succeeded, {@code false} otherwise
	 */
	public boolean isOk() {
		// Only OK counts as success; every other status, including transient ones such as
		// SERVICE_RECONFIGURING, is a failure.
		return status == Status.OK;
	}

	/**
	 * Returns whether this result is for an IPv6 address.
	 *
	 * @return {@code true} if IPv6, {@code false} if IPv4
	 */
	public boolean isIPv6() {
		return ipv6;
	}

	/**
	 * Returns the ISO 3166-1 alpha-2 country code.
	 *
	 * <p>Examples: "US", "GB", "DE", "JP"
	 *
	 * @return the two-letter country code
	 */
	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * Returns the full country name.
	 *
	 * <p>Examples: "United States", "United Kingdom", "Germany"
	 *
	 * @return the country name
	 */
	public String getCountryName() {
		return countryName;
	}

	/**
	 * Returns the region/state/province name.
	 *
	 * <p>Available only with database types 3, 5, 9, or 11.
	 *
	 * @return the region name
	 */
	public String getRegion() {
		return region;
	}

	/**
	 * Returns the city name.
	 *
	 * <p>Available only with database types 3, 5, 9, or 11.
	 *
	 * @return the city name
	 */
	public String getCity() {
		return city;
	}

	/**
	 * Returns the latitude coordinate.
	 *
	 * <p>Available only with database types 5, 9, or 11.
	 * Positive values indicate North, negative values indicate South.
	 *
	 * @return the latitude (-90 to 90), or 0.0 if unavailable
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * Returns the longitude coordinate.
	 *
	 * <p>Available only with database types 5, 9, or 11.
	 * Positive values indicate East, negative values indicate West.
	 *
	 * @return the longitude (-180 to 180), or 0.0 if unavailable
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * Returns the ZIP/postal code.
	 *
	 * <p>Available only with database types 9 or 11.
	 *
	 * @return the ZIP code
	 */
	public String getZipCode() {
		return zipCode;
	}

	/**
	 * Returns the time zone.
	 *
	 * <p>Available only with database type 11.
	 *
	 * @return the time zone
	 */
	public String getTimeZone() {
		return timeZone;
	}

	// =========================================================================
	// Utility Methods
	// =========================================================================

	/**
	 * Returns a human-readable location description.
	 *
	 * <p>Format: "City, Region, Country, ZIP, TimeZone"
	 *
	 * @return formatted location string, or empty string if not OK
	 */
	public String getLocationDescription() {
		return getLocationDescription(false);
	}

	/**
	 * Returns a human-readable location description.
	 *
	 * <p>Format: "City, Region, Country, ZIP, TimeZone" with optional coordinates.
	 *
	 * @param includeCoordinates whether to include latitude/longitude
	 * @return formatted location string, or empty string if not OK
	 */
	public String getLocationDescription(boolean includeCoordinates) {
		// Non-OK results return "" even if the builder set location fields.
		if (!isOk()) {
			return "";
		}

		StringBuilder location = new StringBuilder();

		// Each part adds ", " only when something precedes it, so missing parts never leave stray
		// separators. Example: city null, region "California", country "United States" and ZIP "-"
		// give "California, United States".
		if (hasValue(city)) {
			location.append(city);
		}

		if (hasValue(region)) {
			if (location.length() > 0) {
				location.append(", ");
			}
			location.append(region);
		}

		if (hasValue(countryName)) {
			if (location.length() > 0) {
				location.append(", ");
			}
			location.append(countryName);
		} else if (hasValue(countryCode)) {
			if (location.length() > 0) {
				location.append(", ");
			}
			location.append(countryCode);
		}

		if (hasValue(zipCode)) {
			if (location.length() > 0) {
				location.append(", ");
			}
			location.append(zipCode);
		}

		if (hasValue(timeZone)) {
			if (location.length() > 0) {
				location.append(", ");
			}
			location.append(timeZone);
		}

		// Locale.ROOT keeps the decimal point a dot regardless of the default locale. Example:
		// latitude -33.8688 and longitude 151.2093 give "33.8688°S, 151.2093°E". Exactly 0.0
		// counts as N or E.
		if (includeCoordinates && (latitude != 0.0 || longitude != 0.0)) {
			if (location.length() > 0) {
				location.append(", ");
			}
			location.append(String.format(Locale.ROOT, "%.4f°%s, %.4f°%s",
					Math.abs(latitude), latitude >= 0.0 ? "N" : "S",
					Math.abs(longitude), longitude >= 0.0 ? "E" : "W"));
		}

		return location.toString();
	}

	private static boolean hasValue(String value) {
		// "-" counts as a missing value, along with null and the empty string.
		return value != null && !value.isEmpty() && !"-".equals(value);
	}

	// =========================================================================
	// Object Methods
	// =========================================================================

	@Override
	public String toString() {
		if (!isOk()) {
			// The status prints through Status.toString, i.e. its code.
			return "GeoLocation[ip=" + ip + ", status=" + status + "]";
		}

		StringBuilder sb = new StringBuilder("GeoLocation[");
		sb.append("ip=").append(ip);

		// This prints the country code, not the name, and leaves out ZIP and time zone. Only null
		// and "-" are skipped, so empty strings are printed.
		if (city != null && !"-".equals(city)) {
			sb.append(", city=").append(city);
		}
		if (region != null && !"-".equals(region)) {
			sb.append(", region=").append(region);
		}
		if (countryCode != null && !"-".equals(countryCode)) {
			sb.append(", country=").append(countryCode);
		}
		if (latitude != 0.0 || longitude != 0.0) {
			// Degrees are signed here, without hemisphere letters.
			sb.append(String.format(Locale.ROOT, ", coords=(%.4f, %.4f)", latitude, longitude));
		}

		sb.append(']');
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof GeoLocation that)) return false;

		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
		// the Double hash used through Objects.hash, so equal objects hash alike.
		return Double.compare(that.latitude, latitude) == 0 &&
				Double.compare(that.longitude, longitude) == 0 &&
				ipv6 == that.ipv6 &&
				Objects.equals(ip, that.ip) &&
				status == that.status &&
				Objects.equals(countryCode, that.countryCode) &&
				Objects.equals(countryName, that.countryName) &&
				Objects.equals(region, that.region) &&
				Objects.equals(city, that.city) &&
				Objects.equals(zipCode, that.zipCode) &&
				Objects.equals(timeZone, that.timeZone);
	}

	@Override
	public int hashCode() {
		// This must list the same fields as equals.
		return Objects.hash(ip, status, countryCode, countryName, region, city,
				latitude, longitude, zipCode, timeZone, ipv6);
	}

	// =========================================================================
	// Factory Methods
	// =========================================================================

	/**
	 * Creates an empty GeoLocation for error cases.
	 *
	 * @param ip the IP address that was looked up
	 * @param status the error status
	 * @return a GeoLocation with only ip and status set
	 */
	public static GeoLocation error(String ip, Status status) {
		// A null status yields Status.OK, because Builder.status replaces null with OK.
		return new Builder().ip(ip).status(status).build();
	}

	/**
	 * Creates a new GeoLocation builder.
	 *
	 * @return a new builder instance
	 */
	public static Builder builder() {
		return new Builder();
	}

	// =========================================================================
	// Builder Class
	// =========================================================================

	/**
	 * Builder for creating GeoLocation instances.
	 *
	 * <p>Example usage:
	 * <pre>{@code
	 * GeoLocation location = GeoLocation.builder()
	 *     .ip("8.8.8.8")
	 *     .status(Status.OK)
	 *     .countryCode("US")
	 *     .countryName("United States")
	 *     .latitude(37.751)
	 *     .longitude(-97.822)
	 *     .build();
	 * }</pre>
	 */
	public static final class Builder {
		private String ip;
		/**
		 * The default is OK, so a builder never given a status builds a successful result.
		 */
		private Status status = Status.OK;
		private String countryCode;
		private String countryName;
		private String region;
		private String city;
		/**
		 * Unset coordinates stay 0.0, which the output methods treat as absent.
		 */
		private double latitude;
		private double longitude;
		private String zipCode;
		private String timeZone;
		private boolean ipv6;

		/**
		 * Sets the IP address.
		 *
		 * @param ip the IP address string
		 * @return this builder
		 */
		public Builder ip(String ip) {
			this.ip = ip;
			return this;
		}

		/**
		 * Sets the lookup status; null falls back to {@link Status#OK}.
		 *
		 * @param status the status code
		 * @return this builder
		 */
		public Builder status(Status status) {
			this.status = status != null ? status : Status.OK;
			return this;
		}

		/**
		 * Sets the country code.
		 *
		 * @param countryCode ISO 3166-1 alpha-2 code
		 * @return this builder
		 */
		public Builder countryCode(String countryCode) {
			this.countryCode = countryCode;
			return this;
		}

		/**
		 * Sets the country name.
		 *
		 * @param countryName full country name
		 * @return this builder
		 */
		public Builder countryName(String countryName) {
			this.countryName = countryName;
			return this;
		}

		/**
		 * Sets the region/state name.
		 *
		 * @param region region name
		 * @return this builder
		 */
		public Builder region(String region) {
			this.region = region;
			return this;
		}

		/**
		 * Sets the city name.
		 *
		 * @param city city name
		 * @return this builder
		 */
		public Builder city(String city) {
			this.city = city;
			return this;
		}

		/**
		 * Sets the latitude.
		 *
		 * @param latitude latitude coordinate (-90 to 90)
		 * @return this builder
		 */
		public Builder latitude(double latitude) {
			// There is no range check; any double, including NaN, is stored.
			this.latitude = latitude;
			return this;
		}

		/**
		 * Sets the longitude.
		 *
		 * @param longitude longitude coordinate (-180 to 180)
		 * @return this builder
		 */
		public Builder longitude(double longitude) {
			this.longitude = longitude;
			return this;
		}

		/**
		 * Sets the ZIP/postal code.
		 *
		 * @param zipCode ZIP code
		 * @return this builder
		 */
		public Builder zipCode(String zipCode) {
			this.zipCode = zipCode;
			return this;
		}

		/**
		 * Sets the time zone.
		 *
		 * @param timeZone time zone
		 * @return this builder
		 */
		public Builder timeZone(String timeZone) {
			this.timeZone = timeZone;
			return this;
		}

		/**
		 * Sets whether this is an IPv6 result.
		 *
		 * @param ipv6 true for IPv6, false for IPv4
		 * @return this builder
		 */
		public Builder isIPv6(boolean ipv6) {
			this.ipv6 = ipv6;
			return this;
		}

		/**
		 * Builds the GeoLocation instance.
		 *
		 * @return a new immutable GeoLocation
		 */
		public GeoLocation build() {
			// build may be called repeatedly; each call creates a new instance from the builder's
			// current values.
			return new GeoLocation(this);
		}
	}
}
