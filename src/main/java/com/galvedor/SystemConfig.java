package com.galvedor;

import com.galvedor.image.WebPSupport;
import com.galvedor.os.WindowsVersion;
import com.galvedor.security.GenerateKeystore;
import com.galvedor.util.memjar.MemoryJarURLStreamHandlerFactory;
import com.galvedor.util.xjar.XJarURLStreamHandlerFactory;

import java.awt.HeadlessException;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.crypto.Cipher;

public class SystemConfig {

  /** The version number. */
  public static final String VERSION;

  /** The build number. */
  public static final long BUILD;
  /** The version and the build number joined by a dot. */
  public static final String VERSION_BUILD;

  /** Whether unlimited cryptography is enabled. */
  public static final boolean HAS_UNLIMITED_CRYPTO;

  /** A one-line copyright notice. */
  public static final String COPYRIGHT_1 = "(C) Copyright Example Software, 2026. All rights reserved.";

  /** A two-line copyright notice. */
  public static final String COPYRIGHT_2 = "(C) Copyright Example Software, 2026.\nAll rights reserved.";

  /** The timestamp of the build. */
  public static final LocalDateTime buildDateTime;

  /** Whether in development mode (sysconf.properties missing or not filled in by the build). */
  public static final boolean isDevelopmentMode;

  /** Whether assertions are enabled (in which case it is the early access version). */
  public static final boolean isEarlyAccessEnabled;

  /** The sysconf.web_compress property. */
  public static final boolean WEB_COMPRESS;

  /** Whether this version has been processed by ProGuard. */
  public static final boolean PROGUARD_PROCESSED;

  /** The OS name (the product name from the registry on Windows). */
  public static final String osName;
  /** The OS version. */
  public static final String osVersion;
  /** null on non-Windows machines. */
  public static final WindowsVersion windowsVersion;
  /** Whether the JVM is running on an ARM64 processor. */
  public static final boolean isARM64;
  /** Whether the JVM is running on a Windows ARM64 processor. */
  public static final boolean isWindowsARM64;

  /** e.g. "Java HotSpot Client VM". */
  public static final String javaName;
  /** e.g. "1.7.0_79". */
  public static final String javaVersion;
  /** Whether it is 64-bit. */
  public static final boolean is64bit;
  /** The first number of java.version. */
  public static final int javaVer;
  /** Whether running on a Linux machine. */
  public static final boolean isLinux;
  /** Whether running on a macOS machine. */
  public static final boolean isMac;
  /** Whether running on a Windows machine. */
  public static final boolean isWindows;

  /** ".exe" for Windows and "" others. */
  public static final String EXE_EXT;
  /** ".bat" for Windows and "" others. */
  public static final String BAT_EXT;

  /** The default line separator ("\n" under UNIX and macOS and "\r\n" under Windows.) */
  public static final String LINE_SEPARATOR = System.lineSeparator();

  /** Whether running on Windows 7 or later. */
  public static final boolean isWin7;
  /** Whether running on Windows 8 or later. */
  public static final boolean isWin8;
  /** Whether running on Windows 10 or later. */
  public static final boolean isWin10;
  /** Whether running on Windows 11 or later. */
  public static final boolean isWin11;

  /** The sun.java2d.uiScale property on Windows (0 if not set). */
  public static final double java2D_UIScale;
  /** The default Toolkit. */
  public static final Toolkit toolkit;

  /** Whether fonts are scaled for a screen resolution other than 96 DPI. */
  private static final boolean fontScalingEnabled;
  /** The screen resolution on Windows, 96 otherwise. */
  private static int dpi = 96;
  /** The desktop font rendering hints. */
  private static Map<?, ?> desktopHints;
  /** Derived from desktopHints. */
  private static boolean textAntialiasing;

  static {
    String javaVerString = "?", vmName = "?", osArch = "";
    boolean is64 = false;
    String osm = "";
    String osv = "";
    try {
      javaVerString = System.getProperty("java.version", "?");
      vmName = System.getProperty("java.vm.name", "?");
      is64 = vmName.contains("64") || "64".equals(System.getProperty("sun.arch.data.model"));
      osm = System.getProperty("os.name", "?");
      osv = System.getProperty("os.version", "?");
      osArch = System.getProperty("os.arch", "?").toLowerCase();
    } catch (Throwable e) {
      System.err.println("Failed getting system properties!");
      e.printStackTrace(System.err);
    }
    javaName = vmName;
    javaVersion = javaVerString;
    is64bit = is64;
    isWindows = osm.contains("Windows");
    isMac = osm.startsWith("Mac OS") || osm.toLowerCase().startsWith("macos");
    // Any system that is neither Windows nor Mac and uses '/' as the file separator counts as
    // Linux.
    isLinux = !isWindows && !isMac && File.separatorChar == '/';
    isARM64 = osArch.equals("arm64") || osArch.equals("aarch64");
    isWindowsARM64 = isWindows && isARM64;

    EXE_EXT = isWindows ? ".exe" : "";
    BAT_EXT = isWindows ? ".bat" : "";

    double uiScale = 0;
    if (isWindows) {
      try {
        /*  If the value ends with "%", the percentage value is divided by 100 and
         *  then used as the scale factor and any other value is parsed into a double
         *  value and used as the scale factor for both the x and the y direction. */
        String uiScaleStr = System.getProperty("sun.java2d.uiScale");
        if (uiScaleStr != null) {
          // "150%" is read as 150 and divided by 100, giving 1.5, while "2" gives 2.0. A value
          // that fails to parse leaves the scale at 0.
          boolean isPercentage = uiScaleStr.endsWith("%");
          if (isPercentage) {
            uiScaleStr = uiScaleStr.substring(0, uiScaleStr.length() - 1).trim();
          }
          uiScale = Double.parseDouble(uiScaleStr);
          if (isPercentage) {
            uiScale /= 100;
          }
        }
      } catch (Throwable e) {
      }
    }
    java2D_UIScale = uiScale;
    // Also decides font scaling below. Setting np.scaling.enabled=false keeps Java2D scaling and
    // turns font scaling off.
    boolean disableScaling = !isMac && !"false".equalsIgnoreCase(System.getProperty("np.scaling.enabled"));
    // The scale is forced to 1 only when no scale above 1 was requested, and only on Windows or
    // another non-Linux, non-Mac system. An explicit sun.java2d.uiScale above 1 is left in effect.
    if (java2D_UIScale <= 1 && disableScaling && !isLinux) {
      // Turn off the Java2D UI scaling
      System.setProperty("sun.java2d.uiScale.enabled", "false");
      System.setProperty("sun.java2d.uiScale", "1");
      System.setProperty("sun.java2d.uiScaleX", "1");
      System.setProperty("sun.java2d.uiScaleY", "1");
    }

    int jver = 0;
    // Only the leading digits are read: "21.0.2" gives 21, "17-ea" gives 17, and "1.7.0_79" gives
    // 1. A string starting with a non-digit, including the "?" default, gives 0, which is replaced
    // below.
    for (int i = 0, len = javaVerString.length(), chr; i < len; i++) {
      if ((chr = javaVerString.charAt(i)) >= '0' && chr <= '9') {
        jver *= 10;
        jver += chr - '0';
      } else {
        break;
      }
    }
    if (jver == 0) {
      jver = 21;
      System.err.println("Java version \"" + javaVerString + "\" cannot be parsed, assuming Java " + jver);
    }
    javaVer = jver;

    float ver = 0;
    WindowsVersion wv = null;
    if (isWindows) {
      try {
        wv = WindowsVersion.get();
      } catch (Throwable e) {
        System.err.println("Failed getting the Windows version!");
        e.printStackTrace(System.err);
      }
      if (wv != null) {
        if (wv.problem != null) {
          System.err.println("Failed reading the Windows version from the registry, using \"" + osm + "\" of the Java VM = " + wv.problem);
        }
        ver = wv.version;
        // On Windows the registry product name replaces os.name. os.version is overridden only for
        // version 11.
        osm = wv.product;
        if (ver == 11) {
          osv = "11.0";
        }
      }
    }
    // ver stays 0 when not on Windows or when the Windows version could not be read, so all four
    // flags are false.
    isWin7 = ver >= 6.1f;
    isWin8 = ver >= 6.2f;
    isWin10 = ver >= 10;
    isWin11 = ver >= 11;
    osName = osm;
    osVersion = osv;
    windowsVersion = wv;

    Map<Object, Object> hints = null;
    boolean scaleFonts = false;
    Toolkit tk = null;
    try {
      tk = Toolkit.getDefaultToolkit();
      if (isWindows) {
        dpi = tk.getScreenResolution();
      }
      // DPI is only queried on Windows. Elsewhere it stays 96, so fonts are never scaled there.
      scaleFonts = dpi != 96 && disableScaling;
      Object desktopHints = tk.getDesktopProperty("awt.font.desktophints");
      if ((desktopHints instanceof Map) && !((Map<?,?>) desktopHints).isEmpty()) {
        hints = new HashMap<>((Map<?,?>) desktopHints);
        if (scaleFonts) {
          hints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
          hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        }
        for (Map.Entry<?,?> oe : hints.entrySet()) {
          // Key and value are joined into one lowercased string. Text antialiasing counts as on if
          // that string mentions both "antialias" and "text".
          String v = (oe.getKey().toString() + oe.getValue()).toLowerCase(Locale.ROOT);
          if (v.contains("antialias") && v.contains("text")) {
            textAntialiasing = true;
            break;
          }
        }
      }
    } catch (HeadlessException e) {
    }
    toolkit = tk;
    SystemConfig.desktopHints = hints;
    fontScalingEnabled = scaleFonts;

    // Development mode unless the build has filled in sysconf.properties
    LocalDateTime buildDT = LocalDateTime.now();
    boolean setBuild = true, readSysconf = false;
    String ver0 = null, bui = null;
    String webCompress = null, proGuard = null;
    URL sysconf = SystemConfig.class.getResource("/META-INF/sysconf.properties");
    if (sysconf != null) {
      try (InputStream in = sysconf.openStream()) {
        Properties prop = new Properties();
        prop.load(in);
        ver0       = prop.getProperty("sysconf.version");
        bui        = prop.getProperty("sysconf.build");
        webCompress = prop.getProperty("sysconf.web_compress");
        proGuard    = prop.getProperty("sysconf.proguard");
        // A '$' left in any of these values means the build did not substitute its placeholders.
        // The file then counts as unfilled, and all four values are discarded in favour of the
        // defaults below.
        setBuild = (ver0    != null && ver0.indexOf('$')    >= 0) ||
                   (bui     != null && bui.indexOf('$')     >= 0) ||
                   (proGuard != null && proGuard.indexOf('$') >= 0) ||
                   (webCompress != null && webCompress.indexOf('$') >= 0);
        if (setBuild) {
          ver0 = bui = proGuard = webCompress = null; // use default values below
        } else {
          String history = prop.getProperty("sysconf.timestamp");
          try {
            // The timestamp is split on '-', ':' and ' ' and read as year, month, day, hour and
            // minute, with seconds set to 0. A missing, short or non-numeric value keeps the
            // current time and only logs the error.
            StringTokenizer st = new StringTokenizer(history, "-: ");
            buildDT = LocalDateTime.of(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()),
                Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), 0);
          } catch (Throwable e) {
            ILog.SEVERE(SystemConfig.class, "\"/META-INF/sysconf.properties\" value sysconf.timestamp (\"" + history + "\") error: " + e.getMessage());
          }
        }
        readSysconf = true;
      } catch (IOException e) {
        ILog.SEVERE(SystemConfig.class, "Could not load \"/META-INF/sysconf.properties\": defaults to development version: " + e.getMessage());
      }
    } else {
      ILog.SEVERE(SystemConfig.class, "Could not find \"/META-INF/sysconf.properties\": defaults to development version");
    }
    buildDateTime = buildDT;
    isDevelopmentMode = setBuild;

    boolean assertions = false;
    // The assignment runs only when assertions are enabled (-ea), so assertions stays false
    // otherwise.
    assert assertions = true;
    isEarlyAccessEnabled = assertions;

    VERSION = ver0 != null && ver0.indexOf('$') < 0 ? ver0 : "5.1.0";
    // Warns when assertions are enabled or when the file was read but still held placeholders. A
    // missing or unreadable file was already logged as severe.
    if (assertions || (setBuild && readSysconf)) {
      ILog.WARNING(SystemConfig.class, "Running in " + (assertions ? (!setBuild ? "Early Access" : "Early Access and Development") : "Development") + " mode");
    }
    long build;
    try {
      build = Long.parseLong(bui);
    } catch (Exception e) {
      // Fall back to a build number made from the current date and time
      LocalDateTime now = LocalDateTime.now();
      // Fallback build number laid out as decimal digits 99YYYYMMDDhhmmss: the year is multiplied
      // by 10^10, the month by 10^8 and so on down to the seconds. The result is far above
      // Integer.MAX_VALUE, which is why BUILD is a long.
      build = 9900_0000_0000_0000L + (long) now.getYear() * 10000_0000_00L + now.getMonthValue() * 100_0000_00L +
          now.getDayOfMonth() * 100_0000L + now.getHour() * 1_0000L + now.getMinute() * 100L + now.getSecond();
      // When placeholders were found, the fallback is expected, so it is not logged.
      if (!setBuild) {
        ILog.SEVERE(SystemConfig.class, "Failed parsing sysconf.build property in /META-INF/sysconf.properties, assuming build number " + build);
      }
    }
    BUILD = build; // Can be > Integer.MAX_VALUE
    VERSION_BUILD = VERSION + "." + Long.toString(build);
    WEB_COMPRESS = Boolean.parseBoolean(webCompress);
    PROGUARD_PROCESSED = Boolean.parseBoolean(proGuard);
    // Runs after VERSION and BUILD are set. It also sets TLS system properties as a side effect.
    HAS_UNLIMITED_CRYPTO = enableUnlimitedCrypto();

    GenerateKeystore.initialize();

    XJarURLStreamHandlerFactory.installSupport();
    MemoryJarURLStreamHandlerFactory.installSupport();

    try {
      WebPSupport.registerAtStart();
    } catch (Throwable e) {
      ILog.SEVERE(SystemConfig.class, "Failed registering the WebP image reader", e);
    }
  }

  private SystemConfig() {}

  /** Warning logged when unlimited cryptography is not enabled. */
  public static final String JCE_NOT_UNLIMITED = "Unlimited cryptography strength is not enabled for the JRE/JDK";

  /** @return whether unlimited cryptography is disabled. */
  private static boolean isCryptoRestricted() {
    try {
      // A maximum AES key length below 256 bits means the restricted policy is in force.
      return Cipher.getMaxAllowedKeyLength("AES/ECB/NoPadding") < 256;
    } catch (NoSuchAlgorithmException e) {
      // A missing AES cipher, or any other failure, is treated as restricted.
      return true;
    } catch (Throwable e) {
      ILog.SEVERE(SystemConfig.class, "Failed validating cryptography environment", e);
      return true;
    }
  }

  /**
   * Sets the TLS system properties and the crypto.policy security property to unlimited with a try-catch.
   *  @return whether Cipher.getMaxAllowedKeyLength("AES/ECB/NoPadding") >= 256.
   */
  private static boolean enableUnlimitedCrypto() {
    try {
      System.setProperty("jdk.tls.ephemeralDHKeySize", "2048");
      System.setProperty("jdk.tls.rejectClientInitiatedRenegotiation", "true");
      System.setProperty("jdk.tls.server.enableSessionTicketExtension", "false");
      System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");
      System.setProperty("jdk.tls.useExtendedMasterSecret", "true");
      System.setProperty("jdk.tls.allowLegacyResumption", "false");
      System.setProperty("jdk.tls.allowLegacyMasterSecret", "false");
      // The check below runs after this policy is set, so its result reflects whether the policy
      // took effect.
      Security.setProperty("crypto.policy", "unlimited");
    } catch (Throwable e) {
      ILog.SEVERE(SystemConfig.class, "Failed to enable unlimited cryptography using Security.setProperty(\"crypto.policy\",\"unlimited\")", e);
    }

    boolean has = false;
    try {
      has = !SystemConfig.isCryptoRestricted();
    } catch (Throwable e) {
      ILog.SEVERE(SystemConfig.class, "Failed to enable unlimited cryptography", e);
    }
    if (!has) {
      ILog.WARNING(SystemConfig.class, SystemConfig.JCE_NOT_UNLIMITED);
    }
    return has;
  }
}
