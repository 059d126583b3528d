package com.galvedor.server.geo.ip2location;

import co.normelin.ip2location.GeoLocation;
import co.normelin.ip2location.IP2LocationManager;

import com.galvedor.geo.RegionLocation;
import com.galvedor.geo.RegionLocationService;

/**
 * This class is the {@link RegionLocationService} provider for IP2Location service:
 * a local binary database service that performs the lookups.
 */
public class IP2LocationRegionService extends RegionLocationService {

  public static final String NAME = "IP2Location";

  public IP2LocationRegionService() {
    super(NAME, 5_000L);
  }

  // checks whether the service is configured and its database loaded
  public static boolean isManagerConfigured() {
    return IP2LocationManager.getInstance().isReady();
  }

  // available once the manager is configured and its database loaded
  @Override
  protected boolean isAvailable() {
    return isManagerConfigured();
  }

  // lookup the IP address
  @Override
  protected RegionLocation request(String ip) {
    GeoLocation loc = IP2LocationManager.getInstance().lookup(ip);
    return toRegionLocation(loc);
  }

  // converts the IP2Location service response to the RegionLocation, using it as the result of the request
  public static RegionLocation toRegionLocation(GeoLocation response) {
    // collects the location information from the IP2Location response
    String ip = response.getIp();
    if (!response.isOk()) { // the response doesn't have any location information
      return new RegionLocation(ip, "IP2Location: " + response.getStatus().getCode());
    }
    double latitude = response.getLatitude();
    double longitude = response.getLongitude();
    if (latitude == 0 && longitude == 0) {
      latitude = longitude = Double.NaN;
    }
    String timezone = nullIfEmpty(response.getTimeZone());
    return new RegionLocation(
        // IP
        ip,
        null, null,
        // country
        nullIfEmpty(response.getCountryName()),
        nullIfEmpty(response.getCountryCode()),
        -1,
        // region
        nullIfEmpty(response.getRegion()),
        null,
        // city
        nullIfEmpty(response.getCity()), null, -1,
        // zip code
        nullIfEmpty(response.getZipCode()), -1,
        // location (longitude, latitude)
        longitude, latitude, -1.0,
        null,
        // timezone
        timezone != null ? RegionLocation.timezoneFrom(timezone, null, null) : null,
            null, null, null, null);
  }

  // converts null, empty and "-" values to null
  private static String nullIfEmpty(String value) {
    return value == null || value.isEmpty() || "-".equals(value) ? null : value;
  }

}
