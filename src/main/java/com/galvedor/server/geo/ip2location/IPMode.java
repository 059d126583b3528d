package com.galvedor.server.geo.ip2location;

/**
 * IP database mode: which IP address versions the service include in the
 * database it downloads.
 */
public enum IPMode {

  IPV4_ONLY(false),
  IPV4_AND_IPV6(true);

  private final boolean includeIPv6;

  private IPMode(boolean includeIPv6) {
    this.includeIPv6 = includeIPv6;
  }

  public boolean includesIPv6() {
    return includeIPv6;
  }

  // maps the includeIPv6 option to the database mode
  public static IPMode fromIncludeIPv6(boolean includeIPv6) {
    return includeIPv6 ? IPV4_AND_IPV6 : IPV4_ONLY;
  }

  // parses the enum name, case-insensitively; defaults to IPV4_ONLY for any
  // other value
  public static IPMode fromName(String name) {
    if (name != null) {
      String value = name.trim();
      for (IPMode mode : values()) {
        if (mode.name().equalsIgnoreCase(value)) {
          return mode;
        }
      }
    }
    return IPV4_ONLY;
  }

}
