package com.galvedor.geo;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZoneOffset;

/**
 * The region of an IP address as a {@link RegionLocationService} provider found it, or the error
 * of its lookup. Unknown texts are null, unknown confidences -1, unknown coordinates NaN and an
 * unknown accuracy radius negative.
 */
public class RegionLocation {

	private final String ip;
	private final String hostName;
	private final String continent;
	private final String country;
	private final String countryISO;
	private final int countryConfidence;
	private final String region;
	private final String regionCode;
	private final String city;
	private final String district;
	private final int cityConfidence;
	private final String zipCode;
	private final int zipConfidence;
	private final double longitude;
	private final double latitude;
	private final double accuracyRadius;
	private final String currency;
	private final ZoneId timezone;
	private final String isp;
	private final String organization;
	private final String as;
	private final String asName;
	private final String error;

	/**
	 * A region found.
	 *
	 * @param accuracyRadius the radius around the coordinates, in metres
	 */
	public RegionLocation(String ip, String hostName, String continent,
			String country, String countryISO, int countryConfidence,
			String region, String regionCode,
			String city, String district, int cityConfidence,
			String zipCode, int zipConfidence,
			double longitude, double latitude, double accuracyRadius,
			String currency, ZoneId timezone,
			String isp, String organization, String as, String asName) {
		this(ip, hostName, continent, country, countryISO, countryConfidence, region, regionCode, city, district,
				cityConfidence, zipCode, zipConfidence, longitude, latitude, accuracyRadius, currency, timezone, isp,
				organization, as, asName, null);
	}

	/**
	 * The failed lookup of an address.
	 */
	public RegionLocation(String ip, String error) {
		this(ip, null, null, null, null, -1, null, null, null, null, -1, null, -1, Double.NaN, Double.NaN, -1, null,
				null, null, null, null, null, error);
	}

	private RegionLocation(String ip, String hostName, String continent, String country, String countryISO,
			int countryConfidence, String region, String regionCode, String city, String district, int cityConfidence,
			String zipCode, int zipConfidence, double longitude, double latitude, double accuracyRadius, String currency,
			ZoneId timezone, String isp, String organization, String as, String asName, String error) {
		this.ip = ip;
		this.hostName = hostName;
		this.continent = continent;
		this.country = country;
		this.countryISO = countryISO;
		this.countryConfidence = countryConfidence;
		this.region = region;
		this.regionCode = regionCode;
		this.city = city;
		this.district = district;
		this.cityConfidence = cityConfidence;
		this.zipCode = zipCode;
		this.zipConfidence = zipConfidence;
		this.longitude = longitude;
		this.latitude = latitude;
		this.accuracyRadius = accuracyRadius;
		this.currency = currency;
		this.timezone = timezone;
		this.isp = isp;
		this.organization = organization;
		this.as = as;
		this.asName = asName;
		this.error = error;
	}

	/**
	 * The time zone of a provider's answer: a zone ID such as "Europe/Berlin" or an offset such as
	 * "+02:00", else the offset text, else the offset in seconds.
	 *
	 * @return the zone, null when none of them is given or readable
	 */
	public static ZoneId timezoneFrom(String zone, String offset, Integer offsetSeconds) {
		for (String id : new String[] { zone, offset }) {
			if (id != null && !id.isBlank()) {
				try {
					return ZoneId.of(id.trim());
				} catch (DateTimeException e) {
					// not readable: the next one is tried
				}
			}
		}
		return offsetSeconds != null ? ZoneOffset.ofTotalSeconds(offsetSeconds) : null;
	}

	public boolean hasError() {
		return error != null;
	}

	/**
	 * @return the error of the lookup, null when the region was found
	 */
	public String getError() {
		return error;
	}

	/**
	 * @return whether the region was found with at least its country
	 */
	public boolean isValid() {
		return error == null && (country != null || countryISO != null);
	}

	public String getCountry() {
		return country;
	}

	/**
	 * @return the ISO 3166 code of the country, e.g. "DE"
	 */
	public String getCountryISO() {
		return countryISO;
	}

	public String getRegion() {
		return region;
	}

	public String getCity() {
		return city;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * @return the radius around the coordinates in metres, negative when unknown
	 */
	public double getAccuracyRadius() {
		return accuracyRadius;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("RegionLocation[ip=").append(ip);
		if (error != null) {
			return sb.append(", error=").append(error).append(']').toString();
		}
		Object[] values = { "host", hostName, "continent", continent, "country", country, "countryISO", countryISO,
				"region", region, "regionCode", regionCode, "city", city, "district", district, "zip", zipCode,
				"currency", currency, "timezone", timezone, "isp", isp, "org", organization, "as", as, "asName", asName };
		for (int i = 0; i < values.length; i += 2) {
			if (values[i + 1] != null) {
				sb.append(", ").append(values[i]).append('=').append(values[i + 1]);
			}
		}
		if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
			sb.append(", lat=").append(latitude).append(", lon=").append(longitude);
		}
		if (accuracyRadius >= 0) {
			sb.append(", accuracy=").append(accuracyRadius).append('m');
		}
		if (countryConfidence >= 0 || cityConfidence >= 0 || zipConfidence >= 0) {
			sb.append(", confidence=").append(countryConfidence).append('/').append(cityConfidence).append('/')
					.append(zipConfidence);
		}
		return sb.append(']').toString();
	}
}
