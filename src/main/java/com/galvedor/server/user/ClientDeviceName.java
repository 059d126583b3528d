package com.galvedor.server.user;

import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.StringMapProp;

/**
 * A human-readable name of the client of a session, from the client Environment the client
 * reports: the app names the device it runs on ({@code izr.device}) by its manufacturer and model
 * with its platform and operating system version ("Apple iPhone 16 (iOS 18.4)"), a browser says it
 * is one, with its platform if known.
 */
public final class ClientDeviceName {

  /**
   * Not instantiable: every member is static.
   */
  private ClientDeviceName() {}

  /**
   * @return the client's device name, or the empty string when the client reported none.
   */
  public static String of(IClientSessionGyro sessionGyro) {
    EnvProps env = sessionGyro != null ? sessionGyro.getEnvironment() : null;
    StringMapProp props = env != null ? env.getClientEnv() : null;
    if (props == null) {
      return "";
    }
    String platform = sanitizedValue(props, "izr.platform");
    // Only the exact lowercase "true" marks the app; any other value, such as "TRUE", gives a
    // browser name.
    if (!"true".equals(props.getValue("izr.device"))) { // also when the flag is missing
      return platform.isEmpty() ? "Browser" : "Browser, " + platform;
    }
    String manufacturer = sanitizedValue(props, "izr.manufacturer");
    String model = sanitizedValue(props, "izr.model");
    String osVersion = sanitizedValue(props, "izr.osversion");
    // The trim drops the joining space when a part is empty: manufacturer "" and model "Pixel 8"
    // give "Pixel 8".
    String deviceModel = (manufacturer + " " + model).trim();
    String operatingSystem = (platform + " " + osVersion).trim();
    if (deviceModel.isEmpty()) {
      deviceModel = "iiziRun";
    }
    return operatingSystem.isEmpty()
        ? deviceModel
        : deviceModel + " (" + operatingSystem + ")";
  }

  /**
   * A client environment value of at most 60 characters, control characters replaced by spaces,
   * trimmed; the empty string when the value is missing.
   */
  private static String sanitizedValue(StringMapProp props, String key) {
    String value = props.getValue(key);
    if (value == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(value.length());
    // The 60-character cap applies before the trim, so leading spaces count toward it.
    for (int i = 0, l = Math.min(value.length(), 60); i < l; i++) {
      char c = value.charAt(i);
      // Tabs, line breaks and DEL become spaces, so a reported value cannot break the name across
      // lines.
      sb.append((c < 0x20 || c == 0x7f) ? ' ' : c);
    }
    return sb.toString().trim();
  }
}
