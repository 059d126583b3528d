package com.galvedor.server.web;

import com.galvedor.ILog;
import com.galvedor.comm.PortConfig;

/**
 * Spots a front-end secured port while the trusted proxies setting names no proxy, or has entries
 * that are no IP address or prefix: the client address a reverse proxy forwards is believed only
 * from a proxy the setting names.
 * <p>
 *  It is only a warning.
 *
 */
public final class FrontEndProxyCheck {

  /**
   * Only static methods; no instance is made.
   */
  private FrontEndProxyCheck() {
  }

  /**
   * The warning describing the situation, or null when there is none to give.
   * @param portConfigs [PortConfig][] the configured ports (can be null).
   * @param trustedProxies the value of the $geo.trustedProxies setting.
   * @return the warning, or null when no port is front-end secured, or the setting names a proxy and
   * has no rejected entry.
   */
  public static String describe(PortConfig[] portConfigs, String trustedProxies) {

    // Collects the front-end secured ports comma-separated, for example ports 443 and 8443 give
    // "443, 8443".
    final StringBuilder stringBuilder = new StringBuilder();
    if(portConfigs != null) {

      for(final PortConfig portConfig : portConfigs) {

        // Null entries in the array are skipped.
        if(portConfig != null && portConfig.isFrontEndSecured == true) {
          stringBuilder.append(stringBuilder.length() == 0 ? "" : ", ").append(portConfig.port);
        }
      }
    }
    // Without a front-end secured port the setting is not even parsed.
    if(stringBuilder.length() == 0) {
      return (null);
    }

    final ClientAddressResolver.TrustedProxies trustedProxiesList = ClientAddressResolver.TrustedProxies.parse(trustedProxies);
    final int rejectedCount = trustedProxiesList.getRejectedCount();

    // Silent only when the setting names a proxy and all of its entries are valid.
    if(trustedProxiesList.isEmpty() == false && rejectedCount == 0) {
      return (null);
    }

    // Three wordings: an empty setting with 2 rejected entries reads "names no proxy (2 of its
    // entries are no IP address or prefix)", an empty one with none reads "names no proxy", and a
    // non-empty one with 1 rejected reads "has 1 entries that are no IP address or prefix".
    final String named = trustedProxiesList.isEmpty() == true ? "names no proxy" + (rejectedCount > 0 ? " (" + rejectedCount + " of its entries are no IP address or prefix)" : "") : "has " + rejectedCount + " entries that are no IP address or prefix";

    // The sentence on the sign-in throttle and geolocation is added only when the setting names no
    // proxy at all.
    return ("The port " + stringBuilder + " is front-end secured, and the server setting $geo.trustedProxies " + named + ": the client address a reverse proxy forwards is believed only from a proxy the setting names." + (trustedProxiesList.isEmpty() == true ? " Until it does, every client of that port has the address of the proxy: the sign-in throttle counts all of them as one source, so that the failed sign-ins of anybody hold everybody back, and the session geolocation locates the proxy." : ""));
  }

  /**
   * Logs the warning of [#describe] as a warning, if there is one.
   * @param portConfigs [PortConfig][] the configured ports (can be null).
   * @param trustedProxies the value of the $geo.trustedProxies setting.
   * @return true if the warning was logged.
   */
  public static boolean warn(PortConfig[] portConfigs, String trustedProxies) {

    // The boolean result lets the caller know whether anything was logged.
    final String warning = FrontEndProxyCheck.describe(portConfigs, trustedProxies);
    if(warning == null) {
      return (false);
    }
    ILog.WARNING(FrontEndProxyCheck.class, warning);
    return (true);
  }
}
