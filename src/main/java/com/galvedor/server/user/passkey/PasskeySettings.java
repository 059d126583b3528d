package com.galvedor.server.user.passkey;

import com.galvedor.ILog;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.prop.ServerConfigEnvProps;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The passkey settings of an application, read from the application module settings with a
 * fall back to the server configuration:
 *
 * <ul>
 *   <li>{@code signIn.passkeys}: whether passkeys are offered for the application at all
 *       (default {@code true}).</li>
 *   <li>{@code signIn.passkey.rpId}: the WebAuthn RP ID; default the host of the server's
 *       external URL when it is a domain name.</li>
 *   <li>{@code signIn.passkey.rpName}: the name shown by the authenticator; default the
 *       application name, else the RP ID.</li>
 *   <li>{@code signIn.passkey.origins}: the allowed origins (separated by commas and/or
 *       white space); every allowed origin belongs to the RP ID domain. By default, the HTTPS
 *       origin of the RP ID and the server's external origin (including its port).</li>
 *   <li>{@code signIn.passkey.relatedOrigins}: related https origins (separated by commas and/or
 *       white space) of other domains; they are allowed origins too.</li>
 *   <li>{@code signIn.requirePasskeyWhereAvailable}: whether a passkey is required where one is
 *       available (default {@code false}).</li>
 * </ul>
 *
 * <p>An invalid setting is not fatal: it is recorded in {@link #problems} and written into the
 * log by {@link #of(AppFactory)}.</p>
 */
public final class PasskeySettings
{
  public static final String KEY_ENABLED= "signIn.passkeys";
  public static final String KEY_RP_ID= "signIn.passkey.rpId";
  public static final String KEY_RP_NAME= "signIn.passkey.rpName";
  public static final String KEY_ORIGINS= "signIn.passkey.origins";
  public static final String KEY_RELATED= "signIn.passkey.relatedOrigins";
  public static final String KEY_REQUIRE= "signIn.requirePasskeyWhereAvailable";
  /**
   * iOS apps that may use the passkeys of the application: a list of
   * {@code <teamID>.<bundleID>}, separated by commas and/or white space.
   */
  public static final String KEY_IOS_APPS= "signIn.passkey.iosApps";
  /**
   * Android apps that may use the passkeys of the application: a list of
   * {@code <package name>=<SHA-256 certificate fingerprint>}, separated by commas and/or white space.
   */
  public static final String KEY_ANDROID_APPS= "signIn.passkey.androidApps";

  /**
   * A label is 1 to 63 lower case letters, digits or hyphens that neither starts nor ends with a
   * hyphen: 1 + up to 61 + 1 characters. For example "a" and "my-app" match, while "-app" and
   * "App" do not.
   */
  private static final Pattern LABEL_PATTERN= Pattern.compile("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?");
  /**
   * 32 raw bytes are 256 bits, which take 43 base64url characters without padding (42 full groups
   * of 6 bits and one partial group), so only a 32 byte hash matches.
   */
  private static final Pattern APK_KEY_HASH_PATTERN= Pattern.compile("android:apk-key-hash:[A-Za-z0-9_-]{43}");
  /**
   * An iOS app is a team ID and a bundle ID separated with a full stop. A team ID is ten
   * upper case alphanumeric characters; the rest is the bundle ID, whose characters are
   * limited.
   */
  private static final Pattern IOS_APP_PATTERN= Pattern.compile("[A-Z0-9]{10}\\.[A-Za-z0-9][A-Za-z0-9.-]{0,154}");
  /**
   * An Android app is a Java package name and the 32 byte SHA-256 fingerprint of its
   * certificate separated with an equals sign, for example
   * {@code com.example.application=14:6D:E9:83:C5:73:06:50:D8:EE:B9:95:2F:34:FC:64:16:A0:83:42:E6:1D:BE:A8:8A:04:96:B2:3F:CF:44:E5}.
   */
  private static final Pattern ANDROID_APP_PATTERN= Pattern.compile("([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+)=((?:[0-9A-Fa-f]{2}:){31}[0-9A-Fa-f]{2})");

  /** Which invalid settings were logged (per application and problem) for logging exactly once. */
  private static final Set<String> loggedProblems= ConcurrentHashMap.newKeySet();

  /** Whether passkeys are offered for the application at all. */
  public final boolean enabled;
  /** The WebAuthn RP ID; {@code null} when neither the settings nor the host give one. */
  public final String rpId;
  /** The name shown by the authenticator. */
  public final String rpName;
  /** The allowed origins, including the related origins. */
  public final Set<String> origins;
  /**
   * The related origins, all https. Each of them is also in origins.
   */
  public final Set<String> relatedOrigins;
  /** Whether a passkey is required where one is available. */
  public final boolean requireWhereAvailable;
  /** The iOS apps that may use the passkeys of the application. */
  public final List<String> iosApps;
  /** The Android apps allowed to use the passkeys of the application: package name, SHA-256. */
  public final List<String[]> androidApps;
  /** The descriptions of the invalid settings. */
  public final List<String> problems;

  /**
   * The collections are exposed as unmodifiable views. resolve creates them and keeps no other
   * reference to them.
   */
  private PasskeySettings(boolean enabled, String rpId, String rpName, Set<String> origins,
      Set<String> relatedOrigins, boolean requireWhereAvailable, List<String> iosApps, List<String[]> androidApps,
      List<String> problems)
  {
    this.enabled= enabled;
    this.rpId= rpId;
    this.rpName= rpName;
    this.origins= Collections.unmodifiableSet(origins);
    this.relatedOrigins= Collections.unmodifiableSet(relatedOrigins);
    this.requireWhereAvailable= requireWhereAvailable;
    this.iosApps= Collections.unmodifiableList(iosApps);
    this.androidApps= Collections.unmodifiableList(androidApps);
    this.problems= Collections.unmodifiableList(problems);
  }

  /**
   * @param factory the application factory
   * @return the passkey settings of the application, read from the application module
   *         settings and the server configuration
   */
  public static PasskeySettings of(final AppFactory factory)
  {
    ModuleProjectSettings moduleSettings= factory.getModuleSettings();
    ServerConfigEnvProps envProps= factory.getServerConfigEnvProps();
    ServerShell shell= ServerShell.getInstance();
    // A missing or blank description falls back to the application ID.
    String appName= moduleSettings != null ? moduleSettings.getDescription() : null;
    if (appName == null || appName.isBlank())
      appName= factory.getAppID();
    // A missing module or server configuration becomes a lookup that gives null, so every key
    // falls back to the next source or to its default. Without a server shell there is no external
    // URL, so the RP ID can only come from the settings.
    PasskeySettings settings= resolve(moduleSettings != null ? moduleSettings::getCustomAppValue : (key)->null,
        envProps != null ? envProps::getCustomAppValue : (key)->null,
        shell != null ? shell.getExternalWebServerBaseURL() : null,
        appName);
    // resolve runs on every call, so without this set every call would repeat the same warnings.
    for (String problem: settings.problems)
      if (loggedProblems.size() < 1000 && loggedProblems.add(factory.getAppID() + '|' + problem))
        ILog.WARNING(PasskeySettings.class, "Passkey settings of application ID \"" +
            factory.getAppID() + "\": " + problem);
    return settings;
  }

  /**
   * @param moduleProperty a lookup of the application module settings
   * @param fallbackProperty a lookup of the server configuration
   * @param externalUrl the external URL of the server; can be {@code null}
   * @param appName the application name
   * @return the passkey settings
   */
  public static PasskeySettings resolve(final UnaryOperator<String> moduleProperty,
      final UnaryOperator<String> fallbackProperty, final String externalUrl, final String appName)
  {
    List<String> problems= new ArrayList<>();
    URI serverURL= null;
    if (externalUrl != null && !externalUrl.isBlank())
    {
      try
      {
        // A value without a scheme, such as "example.com", parses as a relative URI without a host
        // and is treated like no URL.
        serverURL= new URI(externalUrl.trim());
        if (serverURL.getHost() == null)
          serverURL= null;
      }
      catch (URISyntaxException ex)
      {
        serverURL= null;
      }
    }

    String rpId= getSetting(moduleProperty, fallbackProperty, KEY_RP_ID);
    if (rpId != null)
    {
      // An invalid setting disables passkeys; it is not replaced with the host of the server.
      rpId= rpId.toLowerCase(Locale.ROOT);
      if (!isDomain(rpId))
      {
        problems.add(KEY_RP_ID + " \"" + PasskeyVerifier.sanitizeForMessage(rpId) +
            "\" is not a domain name (no scheme, no port, no path, no IP address): no passkeys are offered");
        rpId= null;
      }
    }
    else if (serverURL != null)
    {
      String host= serverURL.getHost().toLowerCase(Locale.ROOT);
      if (isDomain(host))
        rpId= host;
      else
        problems.add("the host of the server's external URL is not a domain name and " + KEY_RP_ID +
            " is not set: no passkeys are offered");
    }

    // Read even when there is no RP ID, so an invalid value is still reported. The result is
    // combined with the RP ID when the settings are built.
    boolean enabled= getBooleanSetting(moduleProperty, fallbackProperty, KEY_ENABLED, true, problems);
    boolean requireWhereAvailable= getBooleanSetting(moduleProperty, fallbackProperty, KEY_REQUIRE, false, problems);

    String rpName= getSetting(moduleProperty, fallbackProperty, KEY_RP_NAME);
    // The fallback order is the application name, then the RP ID, then "". The name is never null.
    if (rpName == null)
      rpName= appName != null && !appName.isBlank() ? appName.trim() : (rpId != null ? rpId : "");
    // The shown name is limited to 64 characters.
    if (rpName.length() > 64)
      rpName= rpName.substring(0, 64);

    Set<String> origins= new LinkedHashSet<>();
    // Without an RP ID there are no origins and no related origins at all.
    if (rpId != null)
    {
      String originsSetting= getSetting(moduleProperty, fallbackProperty, KEY_ORIGINS);
      if (originsSetting != null)
      {
        // The setting is trimmed, but a leading comma still yields an empty first element, as in
        // ",a" giving "" and "a".
        for (String origin: originsSetting.split("[\\s,]+"))
        {
          if (origin.isEmpty())
            continue;
          String normalized= normalizeOrigin(origin, rpId);
          if (normalized != null)
            origins.add(normalized);
          else
            problems.add(KEY_ORIGINS + ": " + PasskeyVerifier.sanitizeForMessage(origin) +
                " is not an origin of " + rpId + " and is not used");
        }
      }
      else
      {
        // The default is the HTTPS origin of the RP ID and the origin of the external URL of
        // the server, which includes its port.
        origins.add("https://" + rpId);
        if (serverURL != null)
        {
          String serverOrigin= normalizeOrigin(serverURL.getScheme() + "://" + serverURL.getRawAuthority(), rpId);
          if (serverOrigin != null)
            origins.add(serverOrigin);
        }
      }
    }

    // The related origins belong to other domains, so only their form is checked; only https
    // origins are accepted, and they are allowed origins too.
    Set<String> relatedOrigins= new LinkedHashSet<>();
    // Without an RP ID this setting is not read and nothing is reported for it.
    String relatedSetting= rpId != null ? getSetting(moduleProperty, fallbackProperty, KEY_RELATED) : null;
    if (relatedSetting != null)
    {
      for (String origin: relatedSetting.split("[\\s,]+"))
      {
        if (origin.isEmpty())
          continue;
        // With no RP ID any domain host passes, but IP hosts are still rejected. An
        // android:apk-key-hash origin passes normalization but fails the https test, so it is
        // never a related origin.
        String normalized= normalizeOrigin(origin, null);
        if (normalized != null && normalized.startsWith("https://"))
        {
          relatedOrigins.add(normalized);
          origins.add(normalized);
        }
        else
          problems.add(KEY_RELATED + ": " + PasskeyVerifier.sanitizeForMessage(origin) +
              " is not an https origin and is not used");
      }
    }

    // An invalid app entry is skipped; the valid ones are still used.
    List<String> iosApps= new ArrayList<>();
    // The app lists are read even without an RP ID; they do not affect whether passkeys are
    // enabled.
    String iosSetting= getSetting(moduleProperty, fallbackProperty, KEY_IOS_APPS);
    if (iosSetting != null)
    {
      for (String app: iosSetting.split("[\\s,]+"))
      {
        if (app.isEmpty())
          continue;
        if (IOS_APP_PATTERN.matcher(app).matches())
          iosApps.add(app);
        else
          problems.add(KEY_IOS_APPS + ": " + PasskeyVerifier.sanitizeForMessage(app) +
              " is not (team ID).(bundle ID) and is not used");
      }
    }

    List<String[]> androidApps= new ArrayList<>();
    String androidSetting= getSetting(moduleProperty, fallbackProperty, KEY_ANDROID_APPS);
    if (androidSetting != null)
    {
      for (String app: androidSetting.split("[\\s,]+"))
      {
        if (app.isEmpty())
          continue;
        Matcher matcher= ANDROID_APP_PATTERN.matcher(app);
        // The fingerprint is upper-cased so that "ab:..." and "AB:..." are stored alike. The
        // package name is kept as given.
        if (matcher.matches())
          androidApps.add(new String[]{matcher.group(1), matcher.group(2).toUpperCase(Locale.ROOT)});
        else
          problems.add(KEY_ANDROID_APPS + ": " + PasskeyVerifier.sanitizeForMessage(app) +
              " is not (package)=(SHA-256 fingerprint) and is not used");
      }
    }

    // Passkeys are enabled only with a valid RP ID. The other values and the problems are returned
    // either way.
    return new PasskeySettings(enabled && rpId != null, rpId, rpName, origins, relatedOrigins,
        requireWhereAvailable, iosApps, androidApps, problems);
  }

  /** @return a setting of the application module, or of the server when it is not set */
  private static String getSetting(final UnaryOperator<String> moduleProperty,
      final UnaryOperator<String> fallbackProperty, final String key)
  {
    // A blank module value counts as unset and falls back to the server. The result is trimmed, or
    // null when both values are blank.
    String value= moduleProperty.apply(key);
    if (value == null || value.isBlank())
      value= fallbackProperty.apply(key);
    return value == null || value.isBlank() ? null : value.trim();
  }

  /**
   * @param moduleProperty a lookup of the application module settings
   * @param fallbackProperty a lookup of the server configuration
   * @param key the settings key
   * @param defaultValue the default value
   * @param problems the list gaining a problem description on an invalid value
   * @return the boolean settings value
   */
  private static boolean getBooleanSetting(final UnaryOperator<String> moduleProperty,
      final UnaryOperator<String> fallbackProperty, final String key, final boolean defaultValue,
      final List<String> problems)
  {
    String value= getSetting(moduleProperty, fallbackProperty, key);
    if (value == null)
      return defaultValue;
    // The value is already trimmed and is compared without case, so " Yes " gives true. Any other
    // word, such as "enabled", records a problem and gives the default.
    switch (value.toLowerCase(Locale.ROOT))
    {
      case "true":
      case "on":
      case "yes":
      case "1":
        return true;
      case "false":
      case "off":
      case "no":
      case "0":
        return false;
      default:
        problems.add(key + " " + PasskeyVerifier.sanitizeForMessage(value) +
            " is neither true nor false: " + defaultValue + " is used");
        return defaultValue;
    }
  }

  /**
   * @param rpId a RP ID; can be {@code null}
   * @param host a host name or IP address; can be {@code null}
   * @return whether the host is the RP ID or a subdomain of it; {@code true} when no host is
   *         given and the RP ID is set
   */
  public static boolean isRpIdValidFor(final String rpId, final String host)
  {
    // Without an RP ID no host is valid, not even a missing one.
    if (rpId == null || rpId.isEmpty())
      return false;
    if (host == null || host.isEmpty())
      return true;
    // Only the host is lower-cased, so the RP ID must already be lower case, as resolve makes it.
    String canonicalHost= host.toLowerCase(Locale.ROOT);
    // Drop the trailing dot of an absolute host name.
    if (canonicalHost.endsWith("."))
      canonicalHost= canonicalHost.substring(0, canonicalHost.length() - 1);
    // The leading dot keeps "notexample.com" from matching the RP ID "example.com", while
    // "a.example.com" matches.
    return canonicalHost.equals(rpId) || canonicalHost.endsWith('.' + rpId);
  }

  /**
   * @param domain a domain name
   * @return whether the name consists of dot separated labels of lower case letters, digits and
   *         hyphens of at most 63 characters each, is at most 253 characters long, and not all of
   *         its labels are numeric (as in an IP address)
   */
  public static boolean isDomain(final String domain)
  {
    // 253 characters is the longest allowed name.
    if (domain == null || domain.isEmpty() || domain.length() > 253)
      return false;
    boolean numeric= true;
    // The limit -1 keeps trailing empty strings, so "example.com." and "a..b" are rejected by
    // their empty label.
    for (String label: domain.split("\\.", -1))
    {
      if (!LABEL_PATTERN.matcher(label).matches())
        return false;
      numeric&= label.chars().allMatch((c)->c >= '0' && c <= '9');
    }
    return !numeric;
  }

  /**
   * @param origin an origin
   * @param rpId the RP ID; {@code null} accepts any domain
   * @return the canonical origin, or {@code null} when the origin is not an origin of the RP ID
   *         domain; an {@code android:apk-key-hash:} origin is returned as-is
   */
  static String normalizeOrigin(final String origin, final String rpId)
  {
    // Checked before URI parsing and returned unchanged, without any RP ID check.
    if (APK_KEY_HASH_PATTERN.matcher(origin).matches())
      return origin;
    URI url;
    try
    {
      url= new URI(origin);
    }
    catch (URISyntaxException ex)
    {
      return null;
    }
    // A missing scheme becomes "", which fails the scheme test below.
    String scheme= url.getScheme() != null ? url.getScheme().toLowerCase(Locale.ROOT) : "";
    String host= url.getHost() != null ? url.getHost().toLowerCase(Locale.ROOT) : null;
    if (host == null || url.getUserInfo() != null || url.getQuery() != null ||
        url.getFragment() != null || url.getPath() != null && !url.getPath().isEmpty() && !url.getPath().equals("/"))
      return null;
    if (rpId != null)
    {
      if (!host.equals(rpId) && !host.endsWith('.' + rpId))
        return null;
    }
    else if (!isDomain(host))
      return null;
    if (!scheme.equals("https") && !(scheme.equals("http") && host.equals("localhost")))
      return null;
    // getPort gives -1 when there is no port, which the output omits.
    int port= url.getPort();
    if (port == 0 || port > 65535)
      return null;
    if (port == 443 && scheme.equals("https") || port == 80 && scheme.equals("http"))
      port= -1;
    return scheme + "://" + host + (port > 0 ? ":" + port : "");
  }
}
