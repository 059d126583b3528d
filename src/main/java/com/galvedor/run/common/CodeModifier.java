/*
 * Prepares the generated common code of a Cordova app build. The constructor locates a resources
 * directory beside resources/dojo.zip on a file-based classpath, and every later resource path is
 * resolved against that static directory, so it must run first. From there the code fills the
 * setup.js template with build settings, writes localized messages to msg.js and to a
 * tab-separated text file that can be read back, rebuilds config.xml, and writes build.json with
 * signing data. generateConfigXml keeps the loaded DOM in instance fields that the private element
 * helpers write into, so those helpers only work during that call. writeTextFile returns the table
 * list whose first entry writeMessagesJs treats as the default language.
 */
package com.galvedor.run.common;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.XMLUtilities;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.TextTable;
import com.galvedor.run.RuntimeBuilderSettings;
import com.galvedor.run.RuntimeBuilderUtilities;
import com.galvedor.text.KString;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The class modifies the common code.
 */
public class CodeModifier
{
    /** Directory of the resources: the parent directory of resources/dojo.zip. */
    private static File resourceDirectory;

    /** Cached language strings of the common code, including the iOS usage descriptions. */
    private static LinkedHashMap<String, String> languageStrings;

    /** Prefix of the iOS location usage description keys. */
    private static String locationKeyPrefix = "NSLocation";

    /** iOS usage description keys and their default descriptions. */
    private static final String[] iosUsageDescriptions =
    {
        /*
         * Some usage descriptions depend on the available plugins.
         */

        "NSLocationAlwaysUsageDescription", "The app would like to access your location, even when the screen is off.",
        "NSLocationWhenInUseUsageDescription", "The app would like to access your location when the screen is on and the app is displayed.",
        "NSLocationAlwaysAndWhenInUseUsageDescription", "The app would like to access your location when the screen is on or off and the app is displayed or started.",
        "NSContactsUsageDescription", "The app would like to access your contacts.",
        "NSCameraUsageDescription", "The app would like to access the camera.",
        "NSPhotoLibraryUsageDescription", "The app would like to access the photo library.",
        "NSMicrophoneUsageDescription", "The app would like to access the microphone."             
    };

    /** Supported Dojo locales */
    public static final String[] DOJO_LOCALES = new String[] {
        "ar", "az", "bg", "bs", "ca", "cs", "da", "de", "el", "en", "es", "eu",
        "fi", "fr", "he", "hr", "hu", "id", "it", "ja", "kk", "ko", "mk", "nb",
        "nl", "pl", "pt", "pt-pt", "ro", "ru", "sk", "sl", "sr", "sv", "th",
        "tr", "uk", "zh", "zh-tw"
    };

    /** App store categories. */
    public static final String[] APP_CATEGORIES = new String[]
    {
        "public.app-category.business",
        "public.app-category.developer-tools",
        "public.app-category.education",
        "public.app-category.entertainment",
        "public.app-category.finance",
        "public.app-category.games",
        "public.app-category.graphics-design",
        "public.app-category.healthcare-fitness",
        "public.app-category.lifestyle",
        "public.app-category.medical",
        "public.app-category.music",
        "public.app-category.news",
        "public.app-category.photography",
        "public.app-category.productivity",
        "public.app-category.reference",
        "public.app-category.social-networking",
        "public.app-category.sports",
        "public.app-category.travel",
        "public.app-category.utilities",
        "public.app-category.video",
        "public.app-category.weather",

        "public.app-category.action-games",
        "public.app-category.adventure-games",
        "public.app-category.arcade-games",
        "public.app-category.board-games",
        "public.app-category.card-games",
        "public.app-category.casino-games",
        "public.app-category.dice-games",
        "public.app-category.educational-games",
        "public.app-category.family-games",
        "public.app-category.kids-games",
        "public.app-category.music-games",
        "public.app-category.puzzle-games",
        "public.app-category.racing-games",
        "public.app-category.role-playing-games",
        "public.app-category.simulation-games",
        "public.app-category.sports-games",
        "public.app-category.strategy-games",
        "public.app-category.trivia-games",
        "public.app-category.word-games"
    };

    /** App store category names. */
    public static final String[] APP_CATEGORY_NAMES = new String[]
    {
        "Business",
        "Developer Tools",
        "Education",
        "Entertainment",
        "Finance",
        "Games",
        "Graphics & Design",
        "Healthcare & Fitness",
        "Lifestyle",
        "Medical",
        "Music",
        "News",
        "Photography",
        "Productivity",
        "Reference",
        "Social Networking",
        "Sports",
        "Travel",
        "Utilities",
        "Video",
        "Weather",

        "Action Games",
        "Adventure Games",
        "Arcade Games",
        "Board Games",
        "Card Games",
        "Casino Games",
        "Dice Games",
        "Educational Games",
        "Family Games",
        "Kids Games",
        "Music Games",
        "Puzzle Games",
        "Racing Games",
        "Role Playing Games",
        "Simulation Games",
        "Sports Games",
        "Strategy Games",
        "Trivia Games",
        "Word Games"
    };


    /**
     * Returns a Dojo language code from a locale language code.
     * 
     * @return a Dojo language code, or null if not available
     */
    public static String getDojoLanguageCode(String langCode)
    {
        // Normalizes to lower case with dashes and keeps at most the language plus one subtag. For
        // example, "pt_PT_x" becomes "pt-pt-x", and the second dash at index 5 cuts it to "pt-pt".
        // A dash at index 0 does not count as a separator, so such a code is never cut.
        String code = langCode.toLowerCase().replace('_', '-');
        int dashIndex = code.indexOf('-');
        if(dashIndex > 0)
        {
            int i2 = code.indexOf('-', dashIndex + 1);
            if(i2 > 0)
                code = code.substring(0, i2);
        }

        // The full code is tried first and the bare language second. For example, "de_AT" becomes
        // "de-at", which is not in the set, so "de" is returned. A code with neither form in the
        // set, such as "xx", yields null.
        if(dojoLocales.contains(code))
            return code;

        if(dashIndex > 0)
        {
            String lang = code.substring(0, dashIndex);
            if(dojoLocales.contains(lang))
                return lang;
        }

        return null;
    }

    /**
     * Returns the application category based on a 1-based category index. 
     * 
     * @return the category string, or null for the index 0 or an index out of range (= do not set)
     * 
     * @see #APP_CATEGORIES
     * @see RuntimeBuilderSettings#app_category
     */
    public static String getAppCategory(int catIndex)
    {
        // The pre-decrement turns the 1-based index into a 0-based one. Index 1 maps to the first
        // entry, business, and 40 maps to the last, word games. Both 0 and anything above 40
        // return null. APP_CATEGORY_NAMES holds the display names at the same positions.
        if(--catIndex < 0 || catIndex >= APP_CATEGORIES.length)
            return null;

        return APP_CATEGORIES[catIndex];
    }


    /** The supported Dojo locales as a set. */
    public static final Set<String> dojoLocales = Set.of(DOJO_LOCALES);

    
    /**
     * DOM of config.xml, loaded by generateConfigXml. createElement throws InternalError while
     * this is null, so every element helper depends on that call having loaded it first.
     */
    private Document configDocument;

    /**
     * Root element of configDocument. The plugin, root preference, intent and access helpers
     * append their elements directly under it.
     */
    private Element widgetElement;

    /**
     * Default locale copied from the settings by generateConfigXml. It then selects the localized
     * description, author name, app name and iOS usage texts.
     */
    String defaultLocale;

    /**
     * Application name resolved for the default locale during generateConfigXml.
     */
    String localizedAppName;


    /**
     * @throws FileNotFoundException if the resource could not be found
     */
    public CodeModifier()
        throws IOException
    {
        // The resources directory is static, so only the first successful instance resolves it.
        // Later instances reuse it without looking at the classpath again.
        if(resourceDirectory == null)
        {
            // The lookup goes through the class loader, so dojo.zip must sit in a resources folder
            // at a classpath root.
            URL dojoUrl = CodeModifier.class.getClassLoader().getResource("resources/dojo.zip");

            if(dojoUrl == null)
            {
                String failure = "Cannot find resources URL";
                ILog.SEVERE(getClass(), failure);
                throw new FileNotFoundException(failure);
            }

            // resolve accepts only file URLs. A dojo.zip found inside a JAR has a jar: URL and
            // therefore ends in a FileNotFoundException here.
            URL url = resolve(dojoUrl);
            File dir;
            try { dir = new File(url.toURI()); }
            catch (URISyntaxException xx) { throw new FileNotFoundException("Invalid resources URL: " + url); }

            // The URL must name an existing regular file, and that file's parent becomes the
            // resources directory.
            if(!dir.isFile())
                throw new FileNotFoundException("Failed locating \"resources/dojo.zip\" in classpath: URL(path='" + url.getFile() + "') = " + url);

            // Canonicalizing before taking the parent resolves links and relative segments, so all
            // later lookups use the real directory that holds dojo.zip.
            resourceDirectory = dir.getCanonicalFile().getParentFile();
            if(resourceDirectory == null || !resourceDirectory.isDirectory())
            {
                String errMsg = "Cannot resources URL \"" + url + "\" points to missing directory '" + resourceDirectory.getPath() + "\"";
                ILog.SEVERE(getClass(), errMsg);
                throw new FileNotFoundException(errMsg);
            }
        }
    }

    /**
     * Resolves an URL, only "file" URLs are accepted.
     */
    protected URL resolve(URL url) throws IOException
    {
        // Returns the URL unchanged when its protocol is file. Any other protocol, such as jar or
        // http, is logged and rejected with FileNotFoundException. Both the constructor and
        // getClassPath pass through this protected hook.
        String protocol = url.getProtocol();
        if(!"file".equals(protocol))
        {
            String errMsg = "Cannot resources URL \"" + url + "\" is not a file directory";
            ILog.SEVERE(getClass(), errMsg);
            throw new FileNotFoundException(errMsg);
        }

        return url;
    }


    /**
     * @return the directory that contains the classes and resources
     */
    public File getClassPath(Class<?> clazz) throws IOException
    {
        // For example com.galvedor.run.common.CodeModifier gives
        // com/galvedor/run/common/CodeModifier.class. The root is the path before the first
        // occurrence of that string.
        String classPath = clazz.getName().replace('.', '/');
        // Searches the class file's own URL path for the slashed class name and keeps everything
        // before it. For example, /build/classes/com/galvedor/run/common/CodeModifier.class is cut
        // to /build/classes/.
        String url = resolve(clazz.getClassLoader().getResource(classPath + ".class")).getFile();
        int idx = url.indexOf(classPath);
        if(idx < 0)
            throw new FileNotFoundException("Failed locating the classpath to the class " + clazz.getName());

        url = url.substring(0, idx);

        File dir = new File(url);
        // The canonical form of the cut path is returned, so a trailing slash or relative segment
        // does not matter to callers.
        return dir.getCanonicalFile();
    }


    /**
     * Returns a file in the resources directory.
     * 
     * @param resource the resource name relative to the resources directory
     * 
     * @return the file
     */
    public File getFile(String resource) throws IOException
    {
        // The name is resolved against the resources directory set by the constructor. The file is
        // not checked for existence here.
        return new File(resourceDirectory, resource);
    }

    /**
     * Opens a ZIP file in the resources directory.
     */
    public ZipFile getZipFile(String resource) throws IOException
    {
        // The caller owns the returned ZipFile and must close it. A missing or unreadable file
        // fails in the ZipFile constructor with an IOException.
        File file = getFile(resource);
        return new ZipFile(file);
    }

    /**
     * Loads the common code language strings.
     */
    public Map<String, String> getLanguageStringsMap(RuntimeBuilderSettings rbs)
        throws FileNotFoundException, IOException
    {
        // The map is cached in a static field on the first call, so the settings choose the source
        // file only then. A missing settings object or a non-internal build reads
        // msg-customized.js, and an internal build reads msg.js. Later calls return the cached
        // content whatever settings they pass.
        if(languageStrings == null)
        {
            String result = "w" + "ww-" + "js" + File.separatorChar;
            result += (rbs == null || !rbs.isInternalBuild() ? "msg-customized.js" : "msg.js");

            // The name resolves to www-js followed by the chosen file under the resources
            // directory. A missing file is logged and reported as FileNotFoundException.
            File f = new File(resourceDirectory, result);
            if(!f.isFile())
            {
                String err = "Language file missing: " + f.getPath();
                ILog.SEVERE(getClass(), err);
                throw new FileNotFoundException(err);
            }

            // After parsing, the iOS usage description defaults are put into the map as key and
            // text pairs. They overwrite any entries with the same keys that came from the
            // language file.
            LinkedHashMap<String, String> map = RuntimeBuilderUtilities.getLanguageStringsMap(f);

            // add the special iOS usage descriptions
            for(int i = 0; i < iosUsageDescriptions.length; i += 2)
                map.put(iosUsageDescriptions[i], iosUsageDescriptions[i+1]);

            languageStrings = map;
        }

        // A shallow copy is returned, so callers can add or remove entries without changing the
        // shared cache.
        return (Map<String, String>) languageStrings.clone();
    }

    /**
     * Writes the file js/setup.js in the application data subdirectory from the setup.js template,
     * filling in the settings.
     */
    void writeSetupJs(File f, File iziFolder, RuntimeBuilderSettings rbs, String deepLink, String buildSetupJs)
        throws IOException
    {
        // Each value is the literal JavaScript text that replaces one marked property in the
        // template, so strings carry their own quotes. The version is in double quotes, the app id
        // in single quotes, and booleans and numbers are bare. For example, build version 1.2.3
        // becomes the text "1.2.3" including its quotes.
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("version", '"' + rbs.build_version + '"');
        values.put("timestamp", Long.toString(System.currentTimeMillis()));
        // The app name is taken in the default locale. Its double quotes are backslash-escaped so
        // it stays inside the double-quoted literal.
        values.put("PG", '"' + rbs.getLocalizedString(rbs.app_locName, /* currently only default locale */ null).replace("\"", "\\\"") + '"');
        values.put("AI", '\'' + rbs.app_id + '\'');
        values.put("GL", Boolean.toString(rbs.plugin_geolocation));

        // US is only put for a non-empty scheme. Without it, a template line marked for US is
        // dropped entirely.
        String urlScheme = rbs.deepLink_urlscheme;
        if(urlScheme != null && !urlScheme.isEmpty())
            values.put("US", '"' + urlScheme + '"');

        // UO always gets the deep link operation as a plain integer, even when no scheme is set.
        values.put("UO", Integer.toString(rbs.deepLink_op));

        values.put("FB_ANALYTICS", Boolean.toString(rbs.fb_analyticsCollection));

        // Firebase projects per platform are read from the project folder and written as one JSON
        // object. An empty result is still written, as {}.
        LinkedHashMap<String, String> firebaseConfig = RuntimeBuilderUtilities.getFirebaseProjects(iziFolder);
        ILog.INFO(getClass(), "Firebase project per platform written into setup.js: " + (firebaseConfig.isEmpty() ? "none, no Firebase configuration" : firebaseConfig.toString()));
        values.put("FCM_PROJECT", new JSONObject(firebaseConfig).toString());

        String serverApp;
        // The server app settings become one JSON object under CO. A JSONException is wrapped into
        // an IOException so callers only see I/O failures.
        JSONObject co = new JSONObject();
        try
        {
            co.put("id", rbs.srv_app_id);
            co.put("descr", rbs.srv_app_descr);
            co.put("addr", rbs.server_addr);
            co.put("port", rbs.server_port);
            co.put("ssl", rbs.server_secure);
            serverApp = co.toString(0);
        }
        catch (JSONException xx)
        {
            String errMsg = "Failed creating JSON server app settings";
            ILog.SEVERE(getClass(), errMsg, xx);
            throw new IOException(errMsg, xx);
        }

        values.put("CO", serverApp);
        // The deep link text is placed between single quotes exactly as given. EL inserts the
        // caller's script text without any quoting.
        values.put("DL", '\'' + deepLink + '\'');

        values.put("EL", buildSetupJs);

        // DEBUG is always false in the generated file.
        values.put("DEBUG", "false");

        Charset charset = Utilities.UTF8;
        StringBuilder result;
        {
            // The template comes from www-js/setup.js in the resources, and the output goes to
            // js/setup.js under f. That js directory must already exist for Files.write to
            // succeed.
            File srcFile = getFile("www-" + "js/setup.js");
            File destFile = new File(f, "js" + File.separatorChar + "setup.js");

            result = new StringBuilder();

            String line;
            // Each kept line is trimmed and appended without a line break, so the whole output is
            // a single line. A template line that survives must therefore not end in a trailing
            // comment and must not rely on a line break to end a statement.
            try (BufferedReader is = new BufferedReader(new InputStreamReader(new FileInputStream(srcFile), charset)))
            {
                while((line = is.readLine()) != null)
                {
                    String ln = line.trim();

                    // skip the empty lines and block comment lines
                    if(ln.isEmpty() || ln.startsWith("/*") || ln.startsWith("*"))
                        continue;

                    // skip lines in development only section
                    else if(ln.startsWith("// +%%%"))
                    {
                        // Everything from the +%%% start marker up to and including the -%%% end
                        // marker is dropped. Reaching the end of the file before the end marker
                        // raises EOFException.
                        for(;;)
                        {
                            line = is.readLine();
                            if(line == null)
                            {
                                String err = "File " + srcFile.getPath() + ": EOF: expected '// -%%%' to be found";
                                ILog.SEVERE(getClass(), err);
                                throw new EOFException(err);
                            }

                            if(line.trim().startsWith("// -%%%"))
                                break;
                        }
                    }

                    // skip other comment-only lines
                    else if(ln.startsWith("//"))
                        continue;

                    else
                    {
                        // search for the beginning '// $$$%'
                        int beginIdx = ln.indexOf("// $$$%");
                        // Lines without a property marker are copied unchanged apart from
                        // trimming.
                        if(beginIdx < 0)
                            result.append(ln);
                        else
                        {
                            String err = null;
                            // A marked line must end in % and start with its own property name and
                            // a colon. For example, in AI: null, // $$$%AI% the name between
                            // marker and final % is AI. The text before the marker ends in a
                            // comma, so the output is AI: followed by the quoted app id and a
                            // comma.
                            if(!ln.endsWith("%"))
                                err = "found beginning '// $$$%' but not ending '%'";
                            else
                            {
                                String prop = ln.substring(beginIdx + 7, ln.length() - 1);    // + 7 = number of chars of token '// $$$%'

                                if(!ln.startsWith(prop + ':'))
                                    err = "didn't find '" + prop + ":' declaration";

                                else
                                {
                                    String comma = (ln.substring(0, beginIdx).trim().endsWith(",") ? "," : "");

                                    // A property with no value in the map, such as US without a
                                    // scheme, writes nothing, and its comma is dropped too.
                                    String propValue = values.get(prop);
                                    if(propValue != null)
                                        result.append(prop).append(':').append(propValue).append(comma);
                                }
                            }

                            // A malformed marker stops the run with an IOException that names the
                            // template file and the trimmed line.
                            if(err != null)
                            {
                                err = "File " + srcFile.getPath() + ": " + err + ", line = " + ln;
                                ILog.SEVERE(getClass(), err);
                                throw new IOException(err);
                            }
                        }
                    }
                }
            }

            // The output is written in one go only after the whole template has been processed. A
            // template error therefore leaves any earlier setup.js unchanged.
            Files.write(destFile.toPath(), result.toString().getBytes(charset));
        }
    }

    /**
     * Generates the localized messages in 'js/msg.js'.
     *
     * @param dir the application data subdirectory
     * @param textTables the text tables, the default one first
     * @param localeListStr1 a buffer to write the locale list string
     * @param mandatoryTexts mandatory texts for the keys missing in the texts table
     * 
     * @return always an empty JSON array string
     */
    String writeMessagesJs(File dir, List<LocalizedTexts> textTables, StringBuilder localeListStr1, Map<String, String> mandatoryTexts)
        throws IOException
    {
        // Overwrites js/msg.js under dir with UTF-8 text. The js directory must exist.
        File f = new File(dir, "js" + File.separatorChar + "msg.js");
        try (BufferedWriter os = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), Utilities.UTF8)))
        {
            // Index 0 is the default table. textTables must hold at least one entry, or get(0)
            // throws.
            LocalizedTexts table1 = textTables.get(0);

            // Missing mandatory keys are added to the default table itself, so the caller's first
            // LocalizedTexts object keeps them after this call. Keys already present keep their
            // own text.
            if(mandatoryTexts != null)
            {
                for(Map.Entry<String, String> en : mandatoryTexts.entrySet())
                {
                    if(!table1.texts.containsKey(en.getKey()))
                    {
                        ILog.WARNING(getClass(), "Text table ID not found: " + en.getKey() + ", the launcher's own text is used");
                        table1.texts.put(en.getKey(), en.getValue());
                    }
                }
            }


            // the default
            String langCode = table1.languageCode;
            // A table without a language code counts as English.
            if(langCode == null)
                langCode = "en";

            // if "en", then "en-us"
            langCode = getDojoLanguageCode(langCode);
            // Only the default locale is appended to the caller's buffer. An unknown code and
            // plain en both give en-us. For example, en_GB normalizes to en-gb, which is not in
            // the set, reduces to en, and so also yields en-us.
            if(langCode != null)
                localeListStr1.append("en".equals(langCode) ? "en-us" : langCode);
            else
                localeListStr1.append("en-us");

            // Writes window.izRun.M as one object literal. The default texts come first as
            // key:'text' pairs, then an a property holds one object per further language. Keys are
            // written without quotes, so they must be usable as bare property names. For example,
            // the result can look like window.izRun.M={k:'Hi',a:{'de':{k:'Hallo'}}};
            boolean commaPrinted = false;

            os.write(/* append to */ "window.izRun.M={");
            for(Map.Entry<String, String> entry : table1.texts.entrySet())
            {
                if(commaPrinted)
                    os.write(',');
                else
                    commaPrinted = true;

                os.write(entry.getKey());
                os.write(':');
                String text = entry.getValue();
                // Backslashes are escaped first, so the backslashes added for quotes and line
                // breaks are not doubled. For example, the text It's becomes 'It\'s'.
                os.write('\'' + text.replace("\\", "\\\\").replace("\'", "\\\'").replace("\r", "\\r").replace("\n", "\\n") + '\'');
            }

            // With only the default table, the a property stays an empty object.
            os.write(",a:{");
            int n = textTables.size();
            for(int i = 1; i < n; ++i)
            {
                LocalizedTexts table = textTables.get(i);
                String tableLang = table.languageCode;
                
                // The loop starts at index 1, so a separator is needed only from the second
                // further language on.
                if(i > 1)
                    os.write(',');

                boolean tcommaPrinted = false;

                os.write('\'' + tableLang + "':{");

                // Each further language is written with exactly the default table's keys. A
                // missing translation repeats the default text, and keys found only in the
                // translation are left out.
                for(Map.Entry<String, String> e : table1.texts.entrySet())
                {
                    if(tcommaPrinted)
                        os.write(',');
                    else
                        tcommaPrinted = true;

                    String key = e.getKey();
                    os.write(key);
                    os.write(':');
                    String text = table.texts.get(key);
                    if(text == null)
                        text = e.getValue();

                    os.write('\'' + text.replace("\\", "\\\\").replace("\'", "\\\'").replace("\r", "\\r").replace("\n", "\\n") + '\'');
                }

                os.write('}');
            }

            os.write("}};");
        }

        // Returns the constant [] whatever the tables contain.
        return "[]";
    }

    
    /**
     * Returns the build number for iOS.
     */
    static String getIosBuildNumber(RuntimeBuilderSettings rbs, File svnWorkingDirectory)
    {
        // Sources are tried in order: a positive build_number from the settings, then the last
        // changed Subversion revision, then the current time. A build_number of 0 or less falls
        // through to the next source.
        if(rbs.build_number > 0)
        {
            ILog.INFO(CodeModifier.class, "iOS build number " + rbs.build_number + " from the build settings");
            return Integer.toString(rbs.build_number);
        }

        // The settings' assets subdirectory is the working copy probed. getSvnRevision returns
        // null when it is missing or has no usable revision.
        String rev = getSvnRevision(svnWorkingDirectory);
        if(rev != null)
        {
            ILog.INFO(CodeModifier.class, "iOS build number " + rev + " from the Subversion working copy of " + svnWorkingDirectory);
            return rev;
        }

        // The fallback is a two-digit year, month and day, then a dot, then hour and minute in
        // 24-hour form. Numbers built later in the same century are therefore larger.
        rev = new SimpleDateFormat("yyMMdd.HHmm", Locale.ENGLISH).format(new Date());
        ILog.INFO(CodeModifier.class, "iOS build number " + rev + " from the build time: no build_number, no Subversion working copy at " + svnWorkingDirectory);
        return rev;
    }

    /**
     * Returns the Subversion revision number for the specified directory.
     *
     * @param svnWorkingDirectory an existent, working copy directory within the Subversion
     * 
     * @return the revision number, or null if not found
     */
    static String getSvnRevision(File svnWorkingDirectory)
    {
        // A null or missing directory returns null without starting any process.
        if(svnWorkingDirectory == null || !svnWorkingDirectory.isDirectory())
            return null;

        try
        {
            // First asks for the working copy root, then queries that root. The revision therefore
            // covers the whole checkout rather than only the given subdirectory.
            String wcRoot = runSvnInfo("wc-root", svnWorkingDirectory);
            if(wcRoot == null)
                return null;

            String rev = runSvnInfo("last-changed-revision", new File(wcRoot));
            // Only an all-digit answer is accepted. Error text or any other output yields null.
            return (rev != null && rev.matches("[0-9]+") ? rev : null);
        }
        catch(Exception xx)
        {
            // Any failure, such as a missing svn executable or an interrupted wait, is reported as
            // null so the caller can fall back to the build time.
            return null;
        }
    }

    /**
     * Runs the "svn info" command for a single property argument.
     */
    private static String runSvnInfo(String option, File svnWorkingDirectory) throws IOException, InterruptedException
    {
        // Standard error is merged into standard output. Only one stream then has to be drained,
        // and the process cannot block on a full error pipe.
        Process proc = new ProcessBuilder(
            "svn",
            "info",
            "--non-interactive",
            "--show-item",
            option,
            svnWorkingDirectory.getAbsolutePath()
        )
        .redirectErrorStream(true)
        .start();

        // The output is read until the process closes its stream, and only then is the exit
        // awaited for up to 30 seconds. A process still running after that is killed, and null is
        // returned.
        String rev = new String(proc.getInputStream().readAllBytes(), Charset.defaultCharset()).trim();
        if(!proc.waitFor(30, TimeUnit.SECONDS))
        {
            proc.destroyForcibly();
            return null;
        }
        // A nonzero exit or empty output gives null, which also discards any error text merged
        // from standard error.
        if(proc.exitValue() != 0 || rev.isEmpty())
            return null;

        // Only the first line is kept and trimmed. For example, output of 1234 followed by further
        // lines gives 1234.
        int idx = rev.indexOf('\n');
        if(idx > 0)
            rev = rev.substring(0, idx);

        return rev.trim();
    }

    /**
     * Produces the run-time configuration file for the specified folder as config.xml.
     *
     * @param f the common code directory
     * @param rbs the source set of the runtime builder settings
     * @param android true if the Android build is requested
     * @param ios true if the iOS build is requested
     * 
     * @throws Exception if a problem occurs
     */
    void generateConfigXml(File f,
                               RuntimeBuilderSettings rbs,
                               boolean         android,
                               boolean         ios)
           throws Exception
    {
        File file = new File(f, "config.xml");
        ILog.INFO(getClass(), "Processing configuration file: " + file);

        // The existing config.xml is parsed, the widget's children are rebuilt from the settings,
        // and the result is saved back to the same file at the end. The widget element's existing
        // attributes survive unless set again below.
        configDocument = XMLUtilities.loadForeignXMLDocument(file);

        // get the <widget element
        widgetElement = configDocument.getDocumentElement();
        if(widgetElement == null)
            throw new Exception("Main 'widget' not found");

        // always add the Android name space
        if(widgetElement.getAttribute("xmlns:android").isEmpty())
            widgetElement.setAttribute("xmlns:android", "http://schemas.android.com/apk/res/android");

        // remove all children from widgetElement
        Node node;
        // Every child is removed first, so each run emits all elements fresh. Running this twice
        // therefore does not duplicate entries.
        while((node = widgetElement.getFirstChild()) != null)
            widgetElement.removeChild(node);


        // select the appropriate app / package / bundle ID
        // android_appId when building the Android app, ios_appId when iOS
        String app_id = (android ? rbs.app_id_android :
                         ios ? rbs.app_id_ios : null);

        // proguard-custom.txt is written beside config.xml for Android builds only, replacing any
        // earlier copy.
        if(android)
        {
            try(PrintWriter pw = new PrintWriter(new FileWriter(new File(f, "proguard-custom.txt"))))
            {
                pw.println("# Custom ProGuard settings for R8 and IIZI.");
                pw.println("-dontwarn com.google.protobuf.**");
                pw.println("-dontwarn io.grpc.**");
            }
        }

        // When both platforms are requested, the Android id is chosen, and that one id becomes
        // both the Android package name and the iOS bundle identifier. A null platform id falls
        // back to the common app_id.
        if(app_id == null)
            app_id = rbs.app_id;
        widgetElement.setAttribute("id", app_id);

        // set the application version
        String version = rbs.build_version;
        widgetElement.setAttribute("version", version);
        
        // The default locale is kept in the instance field because later steps, including the iOS
        // usage descriptions, read it.
        defaultLocale = rbs.default_locale;
        widgetElement.setAttribute("defaultlocale", defaultLocale);
        localizedAppName = rbs.getLocalizedString(rbs.app_locName, defaultLocale);

        // Elements are appended in document order, so the name, description and author come before
        // all platform and plugin entries.
        appendElement(widgetElement, "name", rbs.app_name);
        appendElement(
                widgetElement,
                "description",
                rbs.getLocalizedString(rbs.app_descr, defaultLocale)
        );
        {
            // The author element gets email and href attributes first. Its text, the localized
            // author name, is appended separately because createElement only sets text when given
            // a single argument.
            Element elem = appendElement(
                    widgetElement,
                    "author",
                    "email",
                    rbs.author_email,
                    "href",
                    rbs.author_href
            );
            // the author name as the element text
            elem.appendChild(configDocument.createTextNode(rbs.getLocalizedString(rbs.author_name, defaultLocale)));
        }

        // the ES6 promise plugin is added only once
        boolean es6 = false;

        if(android)
        {
            widgetElement.setAttribute("android-packageName", app_id);
            // The version must have exactly three dot-separated parts. StringTokenizer skips empty
            // parts, so 1..2 yields two tokens and is rejected.
            StringTokenizer stok = new StringTokenizer(version, ".");
            if(stok.countTokens() != 3)
                throw new Exception("Application version is not in X.Y.Z form: " + version);

            // numberStr and err track the part being parsed so the error message can name it. The
            // allowed ranges are X from 1 to 99, and Y and Z from 0 to 99.
            String numberStr = "";
            String err = "major version number 'X'";
            try
            {
                int version1 = Integer.parseInt((numberStr = stok.nextToken()));
                if(version1 <= 0 || version1 > 99)
                    throw new NumberFormatException("out of range (1-99): " + version1);

                err = "minor version 'Y'";
                int version2 = Integer.parseInt((numberStr = stok.nextToken()));
                if(version2 < 0 || version2 > 99)
                    throw new NumberFormatException("out of range (0-99): " + version2);

                err = "patch version 'Z'";
                int version3 = Integer.parseInt((numberStr = stok.nextToken()));
                if(version3 < 0 || version3 > 99)
                    throw new NumberFormatException("out of range (0-99): " + version3);

                // The version code is X*10000 + Y*100 + Z. For example, 2.5.13 gives 20000 + 500 +
                // 13 = 20513. The ranges keep each part in its own two decimal places, so a later
                // version always gets a larger code.
                widgetElement.setAttribute("android-versionCode", Integer.toString(version1 * 100 * 100 + version2 * 100 + version3));
            }
            catch (NumberFormatException nfx)
            {
                throw new Exception("Failed parsing Android version '" + version + "', " + err + " (token='" + numberStr + "'): " + nfx.getMessage());
            }
            // The platform engine versions are fixed here, android and, further down, ios,
            // independent of the settings.
            appendElement(
                widgetElement,
                "engine",
                "name",
                "android",
                "spec",
                "15.1.0"
            );

            // es6 records that the promise plugin has been added, so a combined Android and iOS
            // build lists it only once.
            es6 = true;
            addPlugin(
                "es6-promise-plugin",
                "4.2.2"
            );

            // Build target types 1 and 2 include a release build, and only then is the ProGuard
            // plugin added.
            if(rbs.build_target_types == 1 || rbs.build_target_types == 2)
            {
                addPlugin(
                    "cordova-plugin-proguard",
                    "2.2.0"
                );
            }

        }
        if(ios)
        {
            widgetElement.setAttribute("ios-CFBundleIdentifier", app_id);
            // The bundle version comes from getIosBuildNumber: the settings' build number, the
            // Subversion revision or the build time.
            widgetElement.setAttribute("ios-CFBundleVersion", getIosBuildNumber(rbs, rbs.getAssetsSubdirectory()));

            appendElement(
                widgetElement,
                "engine",
                "name",
                "ios",
                "spec",
                "8.2.0"
            );
            if(!es6)
                addPlugin(
                    "es6-promise-plugin",
                    "4.2.2"
                );
        }


        /*
         * Global preferences.
         */
        appendElement(widgetElement, "hook", "type", "after_prepare", "src", "./scripts/compress.js");

        // Root preferences go directly under the widget element and are not tied to one platform
        // element.
        addRootPreference("PreferredContentMode", "mobile");



        /*
         * Android platform.
         */
        int targetSdk = 36;
        // These Android hooks and root preferences use minimum SDK 26 and the target SDK held in
        // targetSdk.
        if(android)
        {
            appendElement(widgetElement, "hook", "type", "after_prepare", "src", "./scripts/after-prepare-fix-crashlytics-gradle.js");
            appendElement(widgetElement, "hook", "type", "after_prepare", "src", "./scripts/after-prepare-dialogs-daynight.js");

            addRootPreferences(
                "AndroidPersistentFileLocation", "Internal",
                "AndroidXEnabled", "true",
                        "android-minSdkVersion", "26",
                        "android-targetSdkVersion", Integer.toString(targetSdk),
                "AndroidInsecureFileModeEnabled", "false"
            );

            // Any one of the four Firebase features enables the Google services Gradle plugin. The
            // same condition later adds the Firebase core plugin.
            if(rbs.fb_analyticsCollection || rbs.fb_performanceCollection
                    || rbs.fb_crashlyticsCollection || rbs.fb_messaging)
            {
                Element pn = appendElement(widgetElement, "config-file", "target", "config.xml", "parent", "/*");

                addPreference(pn, "GradlePluginGoogleServicesEnabled", "true");
            }
        }


        final String deepLink_urlscheme = rbs.deepLink_urlscheme;
        // Deep links count as enabled only with a non-negative deepLink_op and a non-empty scheme.
        // This decides the singleTask launch mode and the custom URL scheme plugin, while the
        // allow-intent for the scheme further down needs only the non-empty scheme.
        final boolean deepLink_enabled = (rbs.deepLink_op >= 0 && deepLink_urlscheme != null && !deepLink_urlscheme.isEmpty());


        /*
         * Android platform.
         */
        if(android)
        {
            // Everything appended under this platform element applies to Android only.
            Element pn = appendElement(widgetElement, "platform", "name", "android");

            addPreference(pn, "GradlePluginAndroid", "9.0.0");

            addPreference(pn, "GradlePluginGoogleServicesVersion", "4.4.2");

            addPreference(pn, "GradleVersion", "8.14.6");

            appendElement(pn, "content", "src", "http://localhost/index.html");
            appendElement(pn, "allow-intent", "href", "market:*");

            // pan the application window for the keyboard instead of resizing it
            addPreference(pn, "android-manifest/application/activity/@android:windowSoftInputMode", "adjustPan");

            // single task launch mode for deep links
            if(deepLink_enabled)
                addPreference(pn, "AndroidLaunchMode", "singleTask");

            // add support for Android discouraged aspect ratios
            Element el = appendElement(
                pn,
                "config-file",
                "target",
                "AndroidManifest.xml",
                "parent",
                "./application",
                "mode",
                "replace"
            );

            appendElement(
                el,
                "meta-data",
                "android:name",
                "android.max_aspect",
                "android:value",
                "5.0"
            );

            appendElement(
                appendElement(
                        pn,
                        "edit-config",
                        "file",
                        "app/src/main/AndroidManifest.xml",
                        "mode",
                        "merge",
                        "target",
                        "/manifest/application"
                ),
                "application",
                "android:usesCleartextTraffic",
                "true"
            );


            // With camera, barcode scanning or media enabled, an edit-config first removes the
            // storage and image/video media permissions from the manifest. A config-file then adds
            // the audio permissions and storage permissions limited to SDK 28 and below.
            boolean android_camera = android && (rbs.plugin_camera || rbs.plugin_barcode_scanner);
            boolean android_media = android && rbs.plugin_media;
            if(android_camera || android_media)
            {
                el = appendElement(
                        pn,
                        "edit-config",
                        "file",
                        "app/src/main/AndroidManifest.xml",
                        "mode",
                        "remove",
                        "target",
                        "/manifest"
                );
                // remove the external storage and media permissions added by the plugins
                appendElement(el, "uses-permission", "android:name", "android.permission.READ_EXTERNAL_STORAGE");
                appendElement(el, "uses-permission", "android:name", "android.permission.WRITE_EXTERNAL_STORAGE");
                // Android 28 and earlier
                appendElement(el, "uses-permission", "android:name", "android.permission.READ_EXTERNAL_STORAGE", "android:maxSdkVersion", "28");
                appendElement(el, "uses-permission", "android:name", "android.permission.WRITE_EXTERNAL_STORAGE", "android:maxSdkVersion", "28");
                appendElement(el, "uses-permission", "android:name", "android.permission.READ_MEDIA_IMAGES");
                appendElement(el, "uses-permission", "android:name", "android.permission.READ_MEDIA_VIDEO");

                el = appendElement(pn,
                        "config-file",
                        "target",
                        "AndroidManifest.xml",
                        "parent",
                        "/*",
                        "mode",
                        "replace");
                appendElement(el, "uses-permission", "android:name", "android.permission.RECORD_AUDIO");
                appendElement(el, "uses-permission", "android:name", "android.permission.READ_MEDIA_AUDIO");
                // Android 28 and earlier
                appendElement(el, "uses-permission", "android:name", "android.permission.READ_EXTERNAL_STORAGE", "android:maxSdkVersion", "28");
                appendElement(el, "uses-permission", "android:name", "android.permission.WRITE_EXTERNAL_STORAGE", "android:maxSdkVersion", "28");
            }


            // Icons live under icons/android in the common code directory. An adaptive subfolder
            // switches on foreground and background layers. A bgcolor.xml inside it replaces the
            // background images with a color resource copied to colors.xml.
            String iconPath = "icons/android/";
            String adaptivePath = iconPath + "adaptive";
            File adaptiveFolder = new File(f, adaptivePath);
            boolean adaptive = adaptiveFolder.isDirectory();
            final boolean adaptiveBackground = new File(adaptiveFolder, "bgcolor.xml").isFile();

            // the default icon, followed by the icons per density
            el = createElement("icon", "src", iconPath + "96.png");
            pn.appendChild(el);
            if(adaptiveBackground)
            {
                appendElement(pn, "resource-file", "src", adaptivePath + "/bgcolor.xml", "target", "/app/src/main/res/values/colors.xml");
            }

            // ICONS_ANDROID_STANDARD, ICONS_ANDROID_ADAPTIVE_DENSITY and
            // ICONS_ANDROID_ADAPTIVE_SIZE are read at the same index, so the last two must be at
            // least as long as the first.
            for(int i = 0; i < RuntimeBuilderSettings.ICONS_ANDROID_STANDARD.length; ++i)
            {
                pn.appendChild(el = createElement(
                    "icon",
                    "src",
                    iconPath + RuntimeBuilderSettings.ICONS_ANDROID_STANDARD[i],
                    "density",
                    RuntimeBuilderSettings.ICONS_ANDROID_ADAPTIVE_DENSITY[i]
                ));

                if(adaptive)
                {
                    // For a size entry S, the foreground layer is adaptive/fS.png. The background
                    // is adaptive/bS.png without bgcolor.xml, and @color/background with it.
                    String fullSize = RuntimeBuilderSettings.ICONS_ANDROID_ADAPTIVE_SIZE[i] + ".png";
                    el.setAttribute("foreground", adaptivePath + "/f" + fullSize);
                    el.setAttribute("background", (adaptiveBackground ? "@color/background" : adaptivePath + "/b" + fullSize));
                }
            }
        }


        /*
         * iOS platform.
         */
        if(ios)
        {
            // The iOS app is served from scheme iz and host iza. The content src and
            // allow-navigation entries spell these out literally and must agree with the scheme
            // and hostname root preferences.
            final String URL_SCHEME = "iz";
            final String URL_HOSTNAME = "iza";
            final String STATUSBAR_OVERLAY_PREFERENCE = "StatusBarOverlaysWebView";

            Element pn = appendElement(widgetElement, "platform", "name", "ios");


            // The 1-based app_category selects the plist category. An index of 0 or one out of
            // range omits the entry.
            String appCategory = getAppCategory(rbs.app_category);
            if(appCategory != null)
            {
                appendElement(
                    appendElement(
                        pn,
                        "config-file",
                        "platform",
                        "ios",
                        "target",
                        "*-Info.plist",
                        "parent",
                        "LSApplicationCategoryType"
                    ),
                        "string"
                ).appendChild(configDocument.createTextNode(appCategory));
            }

            appendElement(pn, "allow-navigation", "href", "iz://iza/*");
            appendElement(pn, "content", "src", "iz://iza/index.html");
            addRootPreferences("scheme", URL_SCHEME,
                               "hostname", URL_HOSTNAME
            );
            // Persistent files on iOS go to the Library location.
            addPreference(pn, "iosPersistentFileLocation", "Library");

            appendElement(pn, "allow-intent", "href", "itms:*");
            appendElement(pn, "allow-intent", "href", "itms-apps:*");

            appendElement(
                appendElement(
                    pn,
                    "config-file",
                    "platform",
                    "ios",
                    "target",
                    "*-Info.plist",
                    "parent",
                    "UIStatusBarHidden"
                ),
                    "false"
            );
            appendElement(
                appendElement(
                    pn,
                     "config-file",
                     "platform",
                     "ios",
                     "target",
                     "*-Info.plist",
                     "parent",
                     "UIViewControllerBasedStatusBarAppearance"
                ),
                    "true"
            );
            // With analytics enabled, the plist starts with Firebase analytics collection switched
            // off, matching the analytics plugin variable set further down.
            if(rbs.fb_analyticsCollection)
            {
                appendElement(
                    appendElement(
                        pn,
                        "config-file",
                        "platform",
                        "ios",
                        "target",
                        "*-Info.plist",
                        "parent",
                        "FIREBASE_ANALYTICS_COLLECTION_ENABLED"
                    ),
                    "false"
                );
            }
            addPreference(pn, STATUSBAR_OVERLAY_PREFERENCE, "false");

            // Swift language version 6.0 and deployment target 15.0 are set as iOS platform
            // preferences.
            addPreferences(
                pn,
                "SwiftVersion", "6.0", "UseSwiftLanguageVersion", "6.0",
                "deployment-target", "15.0"
            );

            // the deployment target for the debug and release builds
            for(String setting : new String[] { "IPHONEOS_DEPLOYMENT_TARGET", "ios-XCBuildConfiguration-IPHONEOS_DEPLOYMENT_TARGET" })
            {
                for(String buildType : new String[] { "debug", "release" })
                {
                    // Two setting names times two build types give four deployment-target
                    // preferences, each with value 15.0 and quote set to none.
                    Element elem1 = addPreference(pn, setting, "15.0");
                    elem1.setAttribute("buildType", buildType);
                    elem1.setAttribute("quote", "none");
                }
            }

            // disable gestures, set orientation and keychain accessibility
            addPreferences(
                pn,
                "AllowBackForwardNavigationGestures",
                "false",
                "Allow3DTouchLinkPreview", "false",
                "Orientation", "all",
                "KeychainAccessibility", "WhenUnlocked"
            );

            // Web storage is not backed up, and media may play inline.
            addPreferences(
                pn,
                "BackupWebStorage", "none",
                "AllowInlineMediaPlayback", "true"
            );


            // App Transport Security.
            Element el = appendElement(
                appendElement(pn,
                "config-file",
                "platform",
                "ios",
                "target",
                "*-Info.plist",
                "parent",
                "NSAppTransportSecurity"
            ), "dict");
            {
                // A dict with the key NSAllowsArbitraryLoads and a true element is written under
                // NSAppTransportSecurity.
                appendElement(el, "key").appendChild(configDocument.createTextNode("NSAllowsArbitraryLoads"));
                appendElement(el, "true");
            }


            // Plug-in usage description messages
            TextTable textTable = rbs.getTextTable();
            // iosUsageDescriptions is read as key and default pairs. Location keys are skipped
            // without the geolocation plugin. The message comes from the settings' text table in
            // the default locale if it is non-empty, else from the language string cache, else
            // from the built-in default.
            for(int i = 0; i < iosUsageDescriptions.length; )
            {
                String plistKey = iosUsageDescriptions[i++];
                String defaultPLISTMessage = iosUsageDescriptions[i++];

                // no location descriptions without the geolocation plugin
                if(!rbs.plugin_geolocation)
                {
                    if(plistKey.startsWith(locationKeyPrefix))
                        continue;
                }
                
                String plistMessage = null;
                if(textTable != null)
                {
                    KStringProp prop = textTable.getKStringProp(plistKey);
                    if(prop != null)
                    {
                        KString ks = prop.getKString();
                        if(ks != null)
                        {
                            String s = ks.getPLAINString(textTable, defaultLocale);
                            if(!s.isEmpty())
                                plistMessage = s;
                        }
                    }
                }

                // languageStrings is filled only by getLanguageStringsMap, which writes these same
                // keys with the built-in defaults. This branch therefore yields the default text
                // either way.
                if(plistMessage == null)
                {
                    // try the common code language strings
                    if(languageStrings != null)
                        plistMessage = languageStrings.get(plistKey);

                    // as the last resort, hard-coded default strings
                    if(plistMessage == null)
                        plistMessage = defaultPLISTMessage;
                }

                appendElement(
                        appendElement(
                                pn,
                                "config-file",
                                "platform",
                                "ios",
                                "target",
                                "*-Info.plist",
                                "parent",
                                plistKey
                        ),
                        "string").appendChild(configDocument.createTextNode(plistMessage)
                );
            }


            for(String elem : RuntimeBuilderSettings.ICONS_IOS)
            {
                // The icon size is the part of the name before the first dot. For example, an
                // entry 60.png gives a width and height of 60.
                String size = elem.substring(0, elem.indexOf('.'));
                appendElement(
                        pn,
                        "icon",
                        "src",
                        "icons/ios/" + elem,
                        "width",
                        size,
                        "height",
                        size
                );
            }
        }

        /*
         * Cordova plugins.
         */
        addPlugin(
            "cordova-plugin-clear-data",
            "1.0.0"
        );

        // The splash screen plugin is added for iOS builds only.
        if(ios)
            addPlugin(
                "cordova-plugin-splashscreen",
                "6.0.2"
            );

        // The battery, network, file, device, dialogs and in-app browser plugins are added for
        // every build, while others depend on settings flags.
        addPlugin(
            "cordova-plugin-battery-status",
            "2.0.3"
        );

        addPlugin(
            "cordova-plugin-network-information",
            "3.1.0"
        );


        if(rbs.plugin_vibration)
            addPlugin(
                "cordova-plugin-vibration",
                "3.1.1"
            );

        addPlugin(
            "cordova-plugin-file",
            "8.1.3"
        );

        // The camera plugin also serves the barcode scanner, so either flag adds it.
        if(rbs.plugin_camera || rbs.plugin_barcode_scanner)
            addPlugin(
                "cordova-plugin-camera",
                "8.0.0"
            );

        addPlugin(
            "cordova-plugin-device",
            "3.0.0"
        );

        // The Device feature gets one param per requested platform.
        if(android || ios)
        {
            Element pn = appendElement(widgetElement, "feature", "name", "Device");
            if(android)
                appendElement(pn, "param", "name", "android-package", "value", "org.apache.cordova.device.Device");
            if(ios)
                appendElement(pn, "param", "name", "ios-package", "value", "CDVDevice");
        }


        addPlugin(
            "cordova-plugin-dialogs",
            "2.0.2"
        );

        // Geolocation is only added with its flag, which also decides the iOS location usage texts
        // and the CameraUsesGeolocation preference.
        if(rbs.plugin_geolocation)
            addPlugin(
                "cordova-plugin-geolocation",
                "5.0.0"
            );


        addPlugin(
            "cordova-plugin-inappbrowser",
            "7.0.0"
        );


        if(ios)
        {
            // The status bar plugin and the local app file handler plugin are iOS only. The
            // handler is referenced by a path relative to the project rather than by a version.
            addPlugin(
                "cordova-plugin-statusbar",
                "4.0.0"
            );

            /*
             * App file handler, local plugin.
             */
            addPlugin(
                "cordova-plugin-appfile-handler",
                "./plugins-local/cordova-plugin-appfile-handler"
            );
        }


        /*
         * Local IIZI appearance plugin.
         */
        if(android || ios)
            addPlugin(
                    "cordova-plugin-iizi-appearance",
                    "./plugins-local/cordova-plugin-iizi-appearance"
            );


        /*
         * Media plugins.
         */
        if(rbs.plugin_media)
        {
            // The returned plugin element receives the audio session variable. Media capture is
            // only added together with media.
            Element pn = addPlugin(
                "cordova-plugin-media",
                "7.0.0"
            );
            addVariable(pn, "KEEP_AVAUDIOSESSION_ALWAYS_ACTIVE", "YES");

            if(rbs.plugin_media_capture)
                addPlugin(
                    "cordova-plugin-media-capture",
                    "6.0.0"
                );
        }

        /*
         * Screen orientation.
         */
        addPlugin("gdevelop-cordova-plugin-screen-orientation",
            "3.0.4-patch.2"
        );


        /*
         * Deep link plug-in, only for a non-empty URL scheme.
         */
        if(deepLink_enabled)
        {
            // The scheme from the settings is passed as the plugin's URL_SCHEME variable.
            Element plugin = addPlugin(
                "cordova-plugin-customurlscheme",
                "5.0.2"
            );

            addVariable(plugin, "URL_SCHEME", deepLink_urlscheme);
        }
        // The remaining optional plugins are added only when at least one mobile platform is
        // built.
        if(android || ios)
        {
            if(rbs.plugin_native_settings)
                addPlugin(
                    "cordova-open-native-settings",
                        "1.5.5"
                );

            if(rbs.plugin_fingerprint)
            {
                Element pn1 = addPlugin(
                        "cordova-plugin-fingerprint-aio",
                        "6.0.1"
                );
                // The Face ID usage text is a fixed string and is added only for iOS.
                if(ios)
                    addVariable(pn1, "FACEID_USAGE_DESCRIPTION", "For Face ID authentication");
            }

            if(rbs.plugin_barcode_scanner)
            {
                Element pn1 = addPlugin(
                        "phonegap-plugin-barcodescanner-gradle7",
                        "8.1.2"
                );
                // The support library variable is added only for Android builds.
                if(android)
                    addVariable(pn1, "ANDROID_SUPPORT_V4_VERSION", "24.1.0");
            }

            /*
             * Wi-fi plugin.
             */
            if(rbs.plugin_wifi)
                addPlugin(
                    "wifiwizard2",
                    "3.1.1"
                );
            if(rbs.plugin_flashlight)
                addPlugin(
                    "community-cordova-plugin-flashlight",
                    "3.5.0"
                );


            /*
             * Firebase plugins.
             */
            if(rbs.fb_analyticsCollection || rbs.fb_performanceCollection
                    || rbs.fb_crashlyticsCollection || rbs.fb_messaging)
            {
                // The core plugin always comes first when any Firebase feature is on. Each feature
                // plugin after it is added only with its own flag.
                Element pn1;
                {
                    pn1 = addPlugin(
                        "cordova-plugin-firebasex-core",
                        "2.0.3"
                    );

                    if(android)
                        addVariable(pn1, "ANDROID_ICON_ACCENT", "#FF00FFFF");
                    if(ios)
                        addVariable(pn1, "IOS_STRIP_DEBUG", "true");
                }
                if(rbs.fb_analyticsCollection)
                {
                    Element pn2 = addPlugin(
                        "cordova-plugin-firebasex-analytics",
                        "2.0.3"
                    );

                    // Analytics collection and every ad-related signal start disabled.
                    addVariable(pn2, "FIREBASE_ANALYTICS_COLLECTION_ENABLED", "false");
                    addVariable(pn2, "FIREBASE_ANALYTICS_WITHOUT_ADS", "true");
                    addVariable(pn2, "GOOGLE_ANALYTICS_ADID_COLLECTION_ENABLED", "false");
                    addVariable(pn2, "GOOGLE_ANALYTICS_DEFAULT_ALLOW_AD_STORAGE", "false");
                    addVariable(pn2, "GOOGLE_ANALYTICS_DEFAULT_ALLOW_AD_USER_DATA", "false");
                    addVariable(pn2, "GOOGLE_ANALYTICS_DEFAULT_ALLOW_AD_PERSONALIZATION_SIGNALS", "false");
                }
                if(rbs.fb_performanceCollection)
                {
                    Element pn2 = addPlugin(
                        "cordova-plugin-firebasex-performance",
                        "2.0.2"
                    );

                    addVariable(pn2, "FIREBASE_PERFORMANCE_COLLECTION_ENABLED", "true");
                }
                if(rbs.fb_crashlyticsCollection)
                {
                    Element pn2 = addPlugin(
                        "cordova-plugin-firebasex-crashlytics",
                        "2.0.3"
                    );

                    // Inside this branch the flag is true, so the variable is always written as
                    // true.
                    addVariable(pn2, "FIREBASE_CRASHLYTICS_COLLECTION_ENABLED", Boolean.toString(rbs.fb_crashlyticsCollection));
                }
                if(rbs.fb_messaging)
                {
                    Element pn2 = addPlugin(
                        "cordova-plugin-firebasex-messaging",
                        "2.0.3"
                    );

                    if(android)
                        addVariable(pn2, "ANDROID_ICON_ACCENT", "#FF00FFFF");
                    if(ios)
                    {
                        addVariable(pn2, "IOS_FCM_ENABLED", "true");

                        // The critical alerts variable mirrors the iOS_criticalAlerts setting as
                        // true or false.
                        addVariable(pn2, "IOS_ENABLE_CRITICAL_ALERTS_ENABLED", Boolean.toString(rbs.iOS_criticalAlerts));
                    }
                }
            }
        }


        /*
         * Allowed intents, including the deep link URL scheme if defined.
         */
        if(deepLink_urlscheme != null && !deepLink_urlscheme.isEmpty())
            addAllowIntents(deepLink_urlscheme + ":*");
        // After the optional deep link scheme, a fixed list of schemes is always allowed as
        // intents.
        addAllowIntents(
            "http:*",
            "https:*",

            "tel:*",

            "sms:*",

            "mailto:*",

            "geo:*",

            "maps:*",

            "comgooglemaps:*",

            "facetime:*",

            "fb:*",
            "whatsapp:*",
            "twitter:*",
            "pinterest:*",
            "instagram:*",

            "vnd.youtube:*",

            "yelp:*",
            "linkedin:*",

            "snapchat:*",

            "tumblr:*"
        );
        // Access is granted to every origin and to cdvfile. The origins added next are marked to
        // open outside the app.
        addAccessOrigins("*", "cdvfile://*");

        // origins launched externally
        addExternalAccessOrigins(
            "https://tel:*",

            "https://sms:*",

            "https://mailto:*",

            "https://geo:*",

            "https://facetime:*",

            "https://maps:*",

            "https://comgooglemaps:*"
        );


        /*
         * The root preferences common to all platforms.
         */
        addRootPreferences(
            "BackgroundColor", "0xFF000000",
            "SplashScreen", "none",
                "AutoHideSplashScreen", "true",
                "ShowSplashScreenSpinner", "false",
                "FadeSplashScreen", "false",
                "FadeSplashScreenDuration", "0",
                "SplashScreenDelay", "0",
                "SplashMaintainAspectRatio", "true",
                "SplashShowOnlyFirstTime", "true",
                "SplashScreenBackgroundColor", "#000000",
                "AndroidWindowSplashScreenAnimationDuration", "0",
                "AndroidWindowSplashScreenBackground", "#000000",
                "AndroidWindowSplashScreenAnimatedIcon", "icons/android/nodot.png",
                "AndroidWindowSplashScreenIconBackgroundColor", "#000000",
            "DisallowOverscroll", "true",
            "KeyboardDisplayRequiresUserAction" , "false",
            "SuppressesLongPressGesture", "true",
            "Suppresses3DTouchGesture", "true",
            "CameraUsesGeolocation", rbs.plugin_geolocation ? "true" : "false"
        );


        // export the configuration XML document
        XMLUtilities.saveXMLDocument(configDocument, new File(f, "config.xml"));
    }

    /**
     * @param parent an existing element
     * @param name the name of the child element
     * @param textOrAttributePairs no arguments for an empty element, alternatively either a single argument containing the element text or an even number of arguments as the attribute (name, value) pairs
     */
    private Element appendElement(Element parent, String name, String... textOrAttributePairs)
    {
        // Builds the element through createElement and attaches it as the last child. A null
        // parent counts as an internal programming error.
        if(parent == null)
            throw new InternalError("parent is null");

        Element el = createElement(name, textOrAttributePairs);
        parent.appendChild(el);
        return el;
    }

    /**
     * @param name the name of the element
     * @param textOrAttributePairs no arguments for an empty element, alternatively either a single argument containing the element text or an even number of arguments as the attribute (name, value) pairs
     */
    private Element createElement(String name, String... textOrAttributePairs)
    {
        if(configDocument == null)
            throw new InternalError("document is null");

        Element el = configDocument.createElement(name);

        // A single argument becomes the element text. Otherwise the arguments pair up as attribute
        // name and value. No arguments give an empty element, and an odd count above one reads
        // past the end and throws ArrayIndexOutOfBoundsException.
        if(textOrAttributePairs.length == 1)
            el.appendChild(configDocument.createTextNode(textOrAttributePairs[0]));
        else
        {
            for(int i = 0; i < textOrAttributePairs.length; )
                el.setAttribute(textOrAttributePairs[i++], textOrAttributePairs[i++]);
        }

        return el;
    }

    /**
     * Adds a plugin element to the widget; a "github:" spec is combined with the name instead.
     */
    private Element addPlugin(String name, String spec, String... variableNameValuePairs)
    {
        Element pn;
        // A spec starting with github: is joined with the name into a single name attribute, with
        // no spec attribute. For example, spec github:owner with name x gives name github:owner/x.
        if(spec.startsWith("github:"))
            pn = appendElement(widgetElement, "plugin", "name", spec + '/' + name);
        else
            pn = appendElement(widgetElement, "plugin", "name", name, "spec", spec);
        // Optional variables follow in name and value pairs and are appended as variable children
        // of the plugin.
        for(int i = 0; i < variableNameValuePairs.length; )
            addVariable(pn, variableNameValuePairs[i++], variableNameValuePairs[i++]);
        return pn;
    }

    /**
     * Adds a single root-level preference.
     */
    private void addRootPreference(String prefName, String prefVal)
    {
        // Delegates to addPreferences with a single pair, under the widget element.
        addPreferences(widgetElement, prefName, prefVal);
    }

    /**
     * Adds root-level preferences.
     * 
     * @param prefNameValuePairs name and value pairs of the preferences
     * 
     * @see #addRootPreference(java.lang.String, java.lang.String)
     */
    private void addRootPreferences(String... prefNameValuePairs)
    {
        addPreferences(widgetElement, prefNameValuePairs);
    }

    /**
     * Adds a single <preference> element.
     */
    private Element addPreference(Element parent, String prefName, String prefVal)
    {
        return appendElement(parent, "preference", "name", prefName, "value", prefVal);
    }

    private Element addPreferences(Element parent, String... prefNameValuePairs)
    {
        // Each name and value pair becomes one preference element, and the parent is returned so
        // calls can be chained.
        for(int i = 0, n = prefNameValuePairs.length; i < n; )
            appendElement(parent, "preference", "name", prefNameValuePairs[i++], "value", prefNameValuePairs[i++]);

        return parent;
    }

    private Element addVariable(Element parent, String varName, String varVal)
    {
        // Returns the parent, not the new variable element, so several variables can be chained on
        // one plugin.
        appendElement(parent, "variable", "name", varName, "value", varVal);
        return parent;
    }

    private void addAllowIntents(String... hrefs)
    {
        for(String href : hrefs)
            appendElement(widgetElement, "allow-intent", "href", href);
    }

    private void addAccessOrigins(String... origins)
    {
        for(String origin : origins)
            appendElement(widgetElement, "access", "origin", origin);
    }

    private void addExternalAccessOrigins(String... origins)
    {
        // Each origin gets launch-external set to yes.
        for(String origin : origins)
            appendElement(widgetElement, "access", "origin", origin, "launch-external", "yes");
    }


    // Basic text saving methods
    /**
     * Writes the localized text tables into a single text file.
     *
     * @param f the directory
     * @param rbs the settings
     * 
     * @return the localized text tables of the available languages
     * 
     * @throws IOException if an I/O error occurs
     */
    public List<LocalizedTexts> writeTextFile(File f, RuntimeBuilderSettings rbs)
        throws IOException
    {
        TextTable textTable = rbs.getTextTable();
        // Only internal builds may run without a text table.
        if(!rbs.isInternalBuild() && textTable == null)
            throw new IOException("Text table not defined");

        List<LocalizedTexts> localeTextTables = new ArrayList<LocalizedTexts>();
        // texts-utf8.txt in f is overwritten. Its format is the one loadTextFile reads back.
        File txt = new File(f, "texts-utf8.txt");
        try(BufferedWriter os = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(txt), Utilities.UTF8)))
        {
            // The default table is written and returned first. writeMessagesJs treats index 0 as
            // the default language. Without a table an empty one stands for it, filled with the
            // launcher's own texts there.
            if(textTable != null)
                localeTextTables.add(writeTextTable(os, textTable));
            else
                localeTextTables.add(new LocalizedTexts("en"));

            // Derived tables follow in the settings' order. Each must have a language code, or
            // writeTextTable throws and the file is left incomplete.
            TextTable[] subtables = rbs.getDerivedTextTables();
            for(TextTable tt : subtables)
                localeTextTables.add(writeTextTable(os, tt));
        }

        return localeTextTables;
    }

    /**
     * Writes the localized text table into a text file.
     * 
     * @param table the single localized text table
     * @return the localized texts of the table
     */
    private LocalizedTexts writeTextTable(BufferedWriter os, TextTable table)
        throws IOException
    {
        // Each table starts with a header line of a colon and the language code, such as :de. One
        // name, tab and escaped text line follows per entry.
        String lc = table.getLanguageCode();
        if(lc == null)
            throw new IOException("No language code in text table " + table.getReferencePropName());

        LocalizedTexts tt = new LocalizedTexts(lc);

        os.write(':' + lc);
        os.newLine();

        for(KStringProp prop : table.getProps(KStringProp.class))
        {
            String name = prop.getPropName();
            KString ks = prop.getKString();

            // Only plain texts are allowed. An HTML entry or an entry with tags aborts the whole
            // file with an IOException.
            if(ks.isHTML())
                throw new IOException("Text table " + table.getReferencePropName() + " contains a HTML text entry: " + name + " = " + ks.getRawHTMLString());
            if(ks.getTags().length > 0)
                throw new IOException("Text table " + table.getReferencePropName() + " contains tags in entry: " + name + " = " + ks.getRawString());

            // The text is escaped in the file but stored unescaped in the returned map, which
            // matches what loadTextFile rebuilds from the file.
            String content = ks.getRawPLAINString();

            os.write(name);
            os.write((int)'\t');
            os.write(escapeText(content));
            os.newLine();

            tt.texts.put(name, content);
        }

        return tt;
    }

    /**
     * Reads the localized text tables from a single text file.
     *
     * @param f the directory
     * 
     * @return the language text tables
     * 
     * @throws IOException if an I/O error occurs
     */
    public static List<LocalizedTexts> loadTextFile(File f)
        throws IOException
    {
        File txt = new File(f, "texts-utf8.txt");

        // Progress is printed to standard output rather than to the log.
        System.out.println("Loading localization text file " + txt.getPath());

        LocalizedTexts table = null;
        List<LocalizedTexts> localeTextTables = new ArrayList<LocalizedTexts>();
        try(BufferedReader is = new BufferedReader(new InputStreamReader(new FileInputStream(txt), Utilities.UTF8)))
        {
            String line;

            while((line = is.readLine()) != null)
            {
                // A line starting with a colon opens a new table. Every other line must follow a
                // header and contain a tab, so an empty line also fails.
                if(line.startsWith(":"))
                {
                    table = new LocalizedTexts(line.substring(1));
                    localeTextTables.add(table);
                }
                else
                {
                    if(table == null)
                        throw new IOException("Texts not initialized in file " + txt.getAbsolutePath());

                    int idx = line.indexOf('\t');
                    if(idx < 0)
                        throw new IOException("Invalid text entry, missing tab delimiter: " + line);

                    // The first tab splits name from text. writeTextTable escapes tabs inside the
                    // text, so the remainder after this tab is all text.
                    String name = line.substring(0, idx);
                    String content = line.substring(idx + 1);

                    table.texts.put(name, unescapeText(content));
                }
            }
        }

        // A file without a header line is an error, so a returned list always holds at least one
        // table.
        if(localeTextTables.size() == 0)
            throw new IOException("Text file " + txt.getPath() + " did not contain any entries!");

        return localeTextTables;
    }

    // escapes \, LF, CR and tab
    static String escapeText(String s)
    {
        // Backslashes are escaped first so the backslashes added for line breaks and tabs are not
        // doubled. For example, a real tab between a and b is written as a, backslash, t, b.
        return s.replace("\\", "\\\\")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    // unescapes \, LF, CR and tab
    static String unescapeText(String s)
    {
        // Text without a backslash is returned as is.
        if(s.indexOf('\\') < 0)
            return s;

        StringBuilder result = new StringBuilder(s.length());
        for(int i = 0, n = s.length(); i < n; ++i)
        {
            char chr = s.charAt(i);
            // A backslash as the last character has nothing after it and is copied unchanged.
            if(chr == '\\' && (i + 1) < n)
            {
                int next = s.charAt(++i);
                if(next == 'n')          chr = '\n';
                else if(next == 'r')     chr = '\r';
                else if(next == 't')     chr = '\t';
                else if(next == '\\')    chr = '\\';
                else
                {
                    // An unknown escape such as backslash x keeps both characters. Unescaping thus
                    // exactly reverses escapeText for any text it produced.
                    result.append('\\');
                    chr = (char)next;
                }
            }

            result.append(chr);
        }

        return result.toString();
    }


    // The texts of one language
    static class LocalizedTexts
    {
        /**
         * Underscores become dashes, so pt_PT is stored as pt-PT.
         */
        final String languageCode;
        /**
         * HashMap keeps no order, so msg.js and the lookups built from it see the keys in no fixed
         * order.
         */
        final HashMap<String, String> texts = new HashMap<>();

        private LocalizedTexts(String lc)
        {
            languageCode = lc.replace('_', '-');
        }
    }


    /**
     * Creates the build.json file with the signing configuration and the Android keystores.
     * 
     * @param rbs the settings
     * @param androidAppDir the directory to write the files to
     * @param verbose true to be verbose
     * 
     * @return a possible error message, or null if no problems
     */
    public String  createSource_Build_JSON(RuntimeBuilderSettings rbs, File androidAppDir, boolean verbose)
    {
        // Errors come back as a message string, never as an exception. Keystore failures return
        // early, and any other Throwable, including JSON errors, is caught at the end.
        final File buildJSON = new File(androidAppDir, "build.json");
        try
        {
            // build target types: 0 = debug, 1 = release, 2 = debug and release
            boolean debug = (rbs.build_target_types == 0 ||
                    rbs.build_target_types == 2);
            // Type 0 gives debug only, 1 gives release only and 2 gives both. Any other value
            // writes no Android keystore but still adds an empty android object.
            boolean release = (rbs.build_target_types == 1 ||
                    rbs.build_target_types == 2);

            JSONObject root = new JSONObject();
            if(rbs.build_android)
            {
                JSONObject android = new JSONObject();
                root.put("android", android);

                // add a debug keystore
                if(debug)
                {
                    // The keystore is referenced by file name only, relative to build.json in the
                    // same directory. The password returned by writeAndroidKeyStore serves as both
                    // the store password and the key password.
                    File file = new File(androidAppDir, "android-debug.p12");
                    if(verbose)
                        ILog.INFO(getClass(), "Creating Android keystore file " + file.getPath());

                    String pass;
                    try { pass = rbs.writeAndroidKeyStore(file, false); }
                    catch (Exception xx)
                    {
                        String err = "Failed creating Android debug KeyStore file \"" + file.getPath() + "\": " + xx.getMessage();
                        ILog.SEVERE(getClass(), err);
                        return err;
                    }

                    JSONObject debugJSON = new JSONObject();
                    android.put("debug", debugJSON);
                    debugJSON.put("keystore", file.getName());
                    debugJSON.put("storePassword", pass);
                    debugJSON.put("alias", RuntimeBuilderSettings.getAndroidDebugAlias());
                    debugJSON.put("password", pass);
                    debugJSON.put("keystoreType", "");
                }

                // add a release keystore
                if(release)
                {
                    File file = new File(androidAppDir, "android-release.p12");
                    if(verbose)
                        ILog.INFO(getClass(), "Creating Android keystore file " + file.getPath());

                    String pass;
                    try { pass = rbs.writeAndroidKeyStore(file, true); }
                    catch (Exception xx)
                    {
                        String err = "Failed creating Android release KeyStore file \"" + file.getPath() + "\": " + xx.getMessage();
                        ILog.SEVERE(getClass(), err);
                        return err;
                    }

                    JSONObject releaseJSON = new JSONObject();
                    android.put("release", releaseJSON);
                    releaseJSON.put("keystore", file.getName());
                    releaseJSON.put("storePassword", pass);
                    releaseJSON.put("alias", RuntimeBuilderSettings.getAndroidReleaseAlias());
                    releaseJSON.put("password", pass);
                    releaseJSON.put("keystoreType", "");
                }
            }
            // An iOS build always gets both debug and release signing entries with automatic
            // provisioning, each using its own development team from the settings.
            if(rbs.build_ios)
            {
                JSONObject ios = new JSONObject();
                root.put("ios", ios);

                JSONObject debugJSON = new JSONObject();
                ios.put("debug", debugJSON);
                debugJSON.put("codeSignIdentity", "iPhone Developer");
                debugJSON.put("developmentTeam", rbs.iOS_debug_developmentTeam);
                debugJSON.put("packageType", "development");
                debugJSON.put("automaticProvisioning", true);

                JSONObject releaseJSON = new JSONObject();
                ios.put("release", releaseJSON);
                releaseJSON.put("codeSignIdentity", "iPhone Developer");
                releaseJSON.put("developmentTeam", rbs.iOS_release_developmentTeam);
                releaseJSON.put("packageType", "app-store-connect");
                releaseJSON.put("automaticProvisioning", true);
            }

            // Written as UTF-8 with two-space indentation, replacing any existing build.json.
            Files.write(buildJSON.toPath(), root.toString(2).getBytes(Utilities.UTF8));
            return null;
        }
        catch (Throwable term)
        {
            String err = "Failed creating the 'build.json' configuration file \"" + buildJSON.getPath() + "\": " + term.getMessage();
            ILog.SEVERE(getClass(), err, term);
            return err;
        }
    }
}
