/*
 * Serves the pages and JSON documents that an external browser or a mobile runner may request from
 * the server, and decides which targets are valid and which need authentication. isTargetValid()
 * admits a target that is in the fixed path list, has a request printer registered at runtime, is
 * a location URL, or starts with "/apps/". print() then checks the accessible environments, hands
 * registered targets to their printer, refuses some targets, parses the query into ClientParams,
 * resolves the address clients can reach, and dispatches on the target. The applications table is
 * built from an HTML template with one row of cells per application, run deep links and packed QR
 * codes; the JSON writers all start from fillServerInfo(). The remaining interface methods look up
 * an AppFactory by ID and delegate to it or to its settings.
 */
package com.galvedor.server.devel;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.galvedor.ILog;
import com.galvedor.RFCDate;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.barcode.BarcodeBuilder;
import com.galvedor.barcode.BarcodeType;
import com.galvedor.comm.PortConfig;
import com.galvedor.image.ImageType;
import com.galvedor.jetty.AppAnalytics;
import com.galvedor.jetty.BrowserGate;
import com.galvedor.jetty.IAppDirectory;
import com.galvedor.jetty.IExternalBrowserPages;
import com.galvedor.jetty.RefusedTargetException;
import com.galvedor.jetty.UnknownApplicationException;
import com.galvedor.jetty.WSJarResourceFile;
import com.galvedor.js.build.HTMLSourceInfo;
import com.galvedor.js.build.HTMLSourcesManager;
import com.galvedor.prop.AppLanguages;
import com.galvedor.prop.ModuleApp;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.image.SVGDefinition;
import com.galvedor.prop.image.SVGInfo;
import com.galvedor.prop.ui.device.UISchemes;
import com.galvedor.selector.DeviceMatch;
import com.galvedor.server.IServer;
import com.galvedor.server.JettyRunConfiguration;
import com.galvedor.server.ServerShell;
import com.galvedor.server.api.IWebServerRequestPrinter;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.app.prop.ServerAppDistributionProps;
import com.galvedor.server.client.ClientParams;
import com.galvedor.server.geo.ILocationReceiver;
import com.galvedor.server.geo.LocationsManager;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.prop.ServerAppConfig;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.user.UserSessions;
import com.galvedor.server.vsviewer.VSViewerAccess;
import com.galvedor.text.HTMLUtilities;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The external-browser pages of iiziServer: the applications table ("/apps") and the JSON
 * documents a client needs to run an application ("/iizi/iiziRun/*", "/iizi/VSViewer/init.json").
 */

public class ExternalBrowserPagesImpl implements IExternalBrowserPages {
    /** The VS Viewer page. */
    static final String[] viewerPages = {"/iiziVSViewer.html"};

    /**
     * Empty array for the constructor loop, so that the development server adds no extra targets
     * from viewerPages.
     */
    private static final String[] noPages = new String[0];

    /**
     * Set in the constructor by LocationsManager.initializeInstance(); print() hands "/locations"
     * requests to it without writing output.
     */
    private final ILocationReceiver locationReceiver;
    /**
     * The shell passed to the constructor; the interface methods at the end of the class use it
     * for their application lookups.
     */
    private final ServerShell shell;
    /** True iff the hosting shell is the development server (JettyRunConfiguration). */
    private final boolean isDevelopmentServer;
    /** True iff /iiziVSViewer.html and /iizi/VSViewer/init.json may be used on this shell (see VSViewerAccess). */
    private final boolean vsViewerAllowed;

    /* The paths an external browser may request. */
    static final List<String> allowedPaths = List.of("/apps"                    // page: the applications table
            , "/iizi/iiziRun/pkey.json"    // the key sheet
            , "/iizi/iiziRun/app.json"     // the application document
            , "/iizi/iiziRun/apps.json"    // the application list
            , "/iizi/VSViewer/init.json"   // the VS Viewer init
            , "/zalteNexDesigner.html"       // the IIZI Go page
            , "/zalteNexDesignViewer.html"   // the IIZI Go page
            , "/apps/zalteNex-index.html"    // the IIZI Go page
    );
    /**
     * Mutable copy of allowedPaths that the constructor extends according to the kind of shell, so
     * two instances may accept different targets; it is only read after construction.
     */
    private final HashSet<String> allowedTargets = new HashSet<>(allowedPaths);
    /**
     * Created lazily by registerRequestPrinter() and null until the first registration; it is
     * volatile so a reader that copies it into a local sees either null or the created map.
     */
    private volatile ConcurrentHashMap<String, IWebServerRequestPrinter> requestPrinters;

    /**
     * Set from shell.getRootDirectory() on the first app.json request and then reused as the base
     * for the template and for dependent files.
     */
    private File rootDir; // the web root - initialized on first use
    /**
     * Source info of the application HTML template in rootDir, parsed on the first app.json
     * request and shared by every application afterwards.
     */
    private HTMLSourceInfo appHtmlSource; // initialized on first use
    /**
     * Static cache for runStoresHtml(), shared by all instances.
     */
    private static volatile String runStoresCache;


    /**
     * The development flag is an exact class comparison, so a subclass of JettyRunConfiguration
     * counts as a production shell here.
     */
    public ExternalBrowserPagesImpl(ServerShell shell) {
        this.isDevelopmentServer = shell.getClass().equals(JettyRunConfiguration.class);
        this.shell = shell;
        vsViewerAllowed = VSViewerAccess.isAllowedOn(shell);
        locationReceiver = LocationsManager.initializeInstance(shell);
        // Only a non-development shell adds viewerPages; for the development server the loop runs
        // over the empty noPages.
        for (String path : isDevelopmentServer? noPages:viewerPages) {
            allowedTargets.add(path);
        }
        // Adding the viewer page even when it is refused makes isTargetValid() accept it, so
        // print() answers with the VSViewerAccess reason instead of a plain not-found.
        if (!vsViewerAllowed)
            allowedTargets.add("/iiziVSViewer.html"); // 'allowed' - but answers RefusedTarget
    }

    /**
     * Tells whether the target requires authentication.
     */
    @Override
    public boolean doAuthenticate(PortConfig config, String target) {
        // Every target needs authentication except the ".ws" endpoints and the resources of a
        // known application; the root and the empty target are decided at once.
        if (target.equals("/") || target.isEmpty())
            return true;
        // Both the prefix and the ".ws" suffix must match; the same prefix with any other suffix
        // still falls through to the checks below.
        if (target.startsWith("/iizi/") && target.endsWith(".ws"))
            return false;
        // Resource form "/$app/filter$/rest": for "/$shop/x$/img.png" the second '$' is at 8 and
        // followed by '/', so appID is "shop/x" and appName is "shop".
        if (target.startsWith("/$")) {
            int i = target.indexOf('$', 2);
            // The bound check on i+1 keeps charAt() inside the string when the second '$' is the
            // last character.
            if (i > 0 && i+1 < target.length() && target.charAt(i+1) == '/') {
                String appID = target.substring(2, i);
                // j > 0 requires a slash after a non-empty name, so "/$shop$/a" (no slash) and
                // "/$/x$/a" (empty name) both fall through to authentication.
                int j = appID.indexOf('/');
                if (j > 0) {
                    String appName = appID.substring(0,j);
                    // Resources of an existing application need no authentication:
                    if (ServerShell.getInstance().getApplication(appName) != null)
                        return false;
                }
            }
        }
        // Any other target, including the resource form for an unknown application, needs
        // authentication.
        return true;
    }

    /**
     * Splits "app/rest" at the first slash and asks that application's factory for
     * "rest:/servedFile"; for target "shop/f/r" and servedFile "a.png" it asks for "f/r:/a.png".
     * Returns null when there is no slash after a non-empty name or the application is unknown.
     */
    @Override
    public Object getFileOrResource(String target, String servedFile) {
        // appName/filter/resource
        int i = target.indexOf('/');
        if (i > 0) {
            String appName = target.substring(0,i);
            ServerShell shell = ServerShell.getInstance();
            AppFactory appFactory = shell.getApplication(appName);
            if (appFactory!=null)
                return appFactory.getFileOrResource(target.substring(i+1)+":/"+servedFile);
        }
        return null;
    }


    /**
     * Reads webRoot/apps/pageName as UTF-8 after canonicalizing the path, and rejects anything
     * that is not a regular file. On any IOException the failure is logged as severe and a minimal
     * HTML page with the escaped message is returned, so the caller always gets text; the marker
     * replacements in print() then find nothing and leave that page unchanged.
     */
    private String readPage(String webRoot, String pageName) {
        File file = new File(webRoot + "/apps", pageName);
        try {
            file = file.getCanonicalFile();
            if (!file.isFile())
                throw new FileNotFoundException(file.getPath());
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException exc) {
            String message = "Failed loading page "+pageName+" ("+file+"): "+exc.getMessage();
            ILog.SEVERE(getClass(), message);
            return "<html><body>"+HTMLUtilities.escapeTagValueString(message)+"</body></html>";
        }
    }


    /** Replaces the lines from the one holding the first marker to the one holding the second marker by the content. */
    private String replaceSection(String marker, String htmlText, String content) {
        // i > 0 means a marker at index 0 is never replaced, because no line comes before it.
        int i = htmlText.indexOf(marker);
        if (i > 0) {
            // The cut starts at the newline before the line of the first marker and ends after the
            // newline after the line of the second marker, and both newlines are dropped:
            // "x\n<!--APPIDS-->\nold\n<!--APPIDS-->\ny" becomes "x"+content+"y". With no second
            // marker, or no newline after it, the text is returned unchanged.
            int beg = htmlText.lastIndexOf('\n',i);
            if (beg >= 0) {
                i = htmlText.indexOf(marker, i+1);
                if (i > 0) {
                    int end = htmlText.indexOf('\n',i);
                    if (end > 0)
                        htmlText = htmlText.substring(0, beg) + content + htmlText.substring(end+1);
                }
            }
        }
        return htmlText;
    }



    // Returns false and does nothing if already installed:
    public boolean registerRequestPrinter(String target, IWebServerRequestPrinter printer) {
        // The map is created under the lock on this, while the insertion runs outside it on the
        // concurrent map; putIfAbsent() returns null only when the target was free, so a second
        // registration of the same target returns false and keeps the first printer.
        ConcurrentHashMap<String, IWebServerRequestPrinter> _requestPrinters;
        synchronized(this) {
            if (requestPrinters==null)
                requestPrinters = new ConcurrentHashMap<String, IWebServerRequestPrinter>();
            _requestPrinters = requestPrinters;
        }
        return _requestPrinters.putIfAbsent(target, printer) == null;
    }
    // Returns false if installed to another.
    public boolean unregisterRequestPrinter(String target, IWebServerRequestPrinter printer) {
        // Removes the entry only while the target is still bound to this same printer; returns
        // false when no map exists yet, the target is unknown, or another printer holds it.
        ConcurrentHashMap<String, IWebServerRequestPrinter> _requestGates;
        return (_requestGates = requestPrinters)!=null && _requestGates.remove(target, printer);
    }

    /**
     * Registered printers are checked first, so a printer added at runtime can make a target valid
     * that is not in the fixed list. "/apps/..." paths are accepted here only so that print() can
     * refuse them with an explanation instead of a not-found.
     */
    @Override
    public boolean isTargetValid(PortConfig config, String target) {
        ConcurrentHashMap<String, IWebServerRequestPrinter> _requestPrinters;
        if ((_requestPrinters = requestPrinters) != null && _requestPrinters.containsKey(target))
            return true;
        return allowedTargets.contains(target)
            || LocationsManager.isLocationsURL(target) // leave to it to refuse
            || isAppsPath(target);
    }

    /** True iff the target lies in the directory "apps" of the web root, which holds templates, never served pages. */
    static boolean isAppsPath(String target) {
        // The comparison ignores case, so "/APPS/x" matches; the bare "/apps" has no trailing
        // slash and does not match, so the table page is unaffected.
        return target.regionMatches(true, 0, "/apps/", 0, "/apps/".length());
    }
    
    /** Common header-setting of the JSON endpoints. */
    private static void setJsonHeaders(HttpServletResponse response) throws IOException {
        response.setCharacterEncoding(StandardCharsets.UTF_8);
        response.setContentType("application/json;charset=utf-8");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
    }
    
    /**
     * Prints the requested target (page or data).
     */
    @Override
    public void print(PortConfig config, PrintWriter transaction, String webServerRoot, String target
                    , HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Filter based on the access policy:
        ArrayList<ServerConfigEnvProps> allowedEnv = new ArrayList<>();
        // Fills allowedEnv with the environments this request may see, and the filters below use
        // that list; when the shell returns false, only a minimal placeholder page is written.
        if (!shell.getAccessibleEnvironments(request, allowedEnv)) {
            transaction.println("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body>pageOK</body></html>");
            return;
        }
        // A registered printer takes precedence over every built-in target and over all the
        // refusals that follow.
        ConcurrentHashMap<String, IWebServerRequestPrinter> _requestPrinters;
        if ((_requestPrinters = requestPrinters) != null) {
            IWebServerRequestPrinter printer = _requestPrinters.get(target);
            if (printer != null) {
                printer.print(config, transaction, webServerRoot, target, request, response);
                return;
            }
        }
        // The designer pages are refused before the query is parsed, so a malformed query cannot
        // turn the refusal into a format error.
        if (target.equals("/zalteNexDesigner.html") || target.equals("/zalteNexDesignViewer.html")) {
            throw new RefusedTargetException("zalteNex Designer files are not available on iiziServer");
        }
        // Checked before the switch, so "/apps/zalteNex-index.html" is refused with this message,
        // like any other "/apps/..." target.
        if (isAppsPath(target))
            throw new RefusedTargetException("The directory \"apps\" of the web root holds templates, no pages");
        // Both viewer targets are refused when VSViewerAccess does not allow this shell; the
        // reason it returns is built from the target and the client's remote address.
        if ((target.equals("/iiziVSViewer.html") || target.equals("/iizi/VSViewer/init.json")) && !vsViewerAllowed)
            throw new RefusedTargetException(VSViewerAccess.getRefusedOnProductionReason(target,request.getRemoteAddr()));
        // From here on, the lookups use the singleton shell rather than the field.
        ServerShell shell = ServerShell.getInstance();
        // The raw query string is what ClientParams parses; a missing query is handled as an empty
        // one.
        String pathInfo = request.getQueryString();
        if (pathInfo == null)
            pathInfo = "";
        ClientParams params = new ClientParams(shell, pathInfo, false);
        // A parse failure is reported as an unknown application when the parser names one, and
        // otherwise as an IOException that carries the parser's message.
        if (params.error != null) {
            if (params.isUnknownApp)
                throw new UnknownApplicationException(params.appID, "iiziServer");
            throw new IOException("Invalid request format: "+params.error);
        }
        // The "addr" and "port" query parameters, when given, override the forwarding headers and
        // the request; see resolveAddress().
        ServerAddress addr = resolveAddress(config, request
                                        , params.getParameterValue("addr"), params.getParameterValue("port"));
        String iizHostPort = addr.hostPort();
        // title defaults to host:port and head to empty; only "/apps" changes them before the
        // final template print.
        String title = iizHostPort, head="", hostName = addr.host;
        int port = addr.port;
        boolean isSSL = addr.secured;
        String content = "";
        // Java matches the string cases by equals, so the position of default does not matter: it
        // runs only when no case matches. The JSON cases break out to the final print with content
        // still empty and write nothing more there, while the viewer-init and locations cases
        // return.
        switch (target) {
        case "/apps":
            // The kind of shell picks both the title and the template read from the apps
            // directory.
            title = head = isDevelopmentServer ? "IIZI Development Server" : "IIZI Production Server";
            String templateName = isDevelopmentServer ? "iiziServer-devel-index.html" : "iiziServer-prod-index.html";
            String indexTemplate = readPage(webServerRoot, templateName); // read as "apps/templateName"
            StringBuilder appIDS = new StringBuilder();
            // && binds tighter than ||, so the third test is "not development mode and not
            // available for browsers": in development mode browser availability is ignored, while
            // the environment and port filters still apply.
            for (AppFactory factory : shell.getApplications()) {
                // Accessible environments only:
                if (!allowedEnv.contains(factory.getServerConfigEnvProps())
                        // only those served on this port configuration:
                    || !ServerAppConfig.isServedOn(factory, config)
                        // only those available for browsers:
                    || !SystemConfig.isDevelopmentMode && !factory.getModuleSettings().getModuleApp().isAvailableForBrowsers())
                    continue;
                // The encoded forms of the IDs and descriptions are used in the run deep-link
                // query; the raw appID goes into the HTML cells, which escape it themselves.
                String appID = factory.getAppID();
                String URLAppID = Utilities.encodeURIComponent(appID);
                String descr = factory.getServerConfigEnvProps().getDescription();
                if (descr == null)
                    descr = (isSSL?"Secure ":"")+"iiziServer (without description) at "+iizHostPort;
                String appDescr = factory.getModuleSettings().getDescription();
                if (appDescr==null)
                    appDescr = "n/a";
                String urlAppDescr = Utilities.encodeURIComponent(appDescr);
                String urlDescr = Utilities.encodeURIComponent(descr);
                String hostNameID = Utilities.encodeURIComponent(hostName);
                // Each row holds the icon and ID cell, an open cell, a launch cell (development
                // only), two run-link cells and a viewer cell (development only).
                appIDS.append("<tr><td class=\"izItem izItemID\">");
                // application icon and ID
                ModuleApp moduleApp = factory.getModuleSettings().getModuleApp();
                appendIconBlock(appIDS, appID, moduleApp);
                appIDS.append(appID).append("</td>");
                // "open this iiziApp in a browser" items:
                List<String> appLangs = languagesOf(moduleApp);
                appendOpenItem(appIDS, appID, appLangs);
                if (isDevelopmentServer)
                    appendLaunchItem(appIDS, appID, appLangs, moduleApp != null ? moduleApp.getUIModes() : 0);
                // Builds the deep-link query, for example
                // "id=shop&descr=...&addr=h&port=8443&ssl=true&sdescr=...". The text values are
                // URL-encoded; the port and the ssl flag are printed as they are.
                StringBuilder iizRunParams = new StringBuilder();
                iizRunParams.append("id=").append(URLAppID).append("&descr=").append(urlAppDescr)
                            .append("&addr=").append(hostNameID).append("&port=").append(port)
                            .append("&ssl=").append(isSSL).append("&sdescr=").append(urlDescr);
                appendRunLinks(appIDS, appID, iizRunParams.toString());
                if (this.isDevelopmentServer) {
                    // VS Viewer item:
                    String developVSViewerURL = "/iiziVSViewer.html?0:0&app="+URLAppID;
                    appIDS.append("<td class=\"izOpenItem\"><a title=\"Open VS Viewer to work with a session\" href=\"")
                        .append(developVSViewerURL).append("\">open</a></td>");
                }
                appIDS.append("</tr>");
            }
            // The finished rows replace the block of template lines between the two APPIDS
            // markers.
            content = replaceSection("APPIDS", indexTemplate, appIDS.toString());
            // The MATCHERS marker is replaced by the escaped device-selector match for the
            // User-Agent, or by a note when that header is missing or empty; nothing happens
            // unless the marker is found past index 0.
            String key = "<!--%MATCHERS%-->";
            int i = content.indexOf(key);
            if (i > 0) {
                String userAgent = request.getHeader("User-Agent");
                userAgent = userAgent!=null&&!userAgent.isEmpty() ? HTMLUtilities.escapeString(DeviceMatch.getSelectorMatch(userAgent), true)
                                                                  : "Missing User-Agent header field";
                content = content.substring(0,i) + userAgent + content.substring(i+key.length());
            }
            break;
        case "/zalteNexDesigner.html": case "/zalteNexDesignViewer.html": case "/apps/zalteNex-index.html":
            throw new RefusedTargetException("zalteNex Designer files are not available on iiziServer");
        case "/iiziVSViewer.html":
            throw new RefusedTargetException("IIZI VS Viewer files are not available on IIZI Production Server");
        default:
            throw new FileNotFoundException("File not found: "+target);
        case "/iizi/iiziRun/pkey.json":
            // Each JSON case sets its headers before it writes the body.
            setJsonHeaders(response);
            writePkeyJson(shell, transaction, params);
            break;
        case "/iizi/iiziRun/app.json":
            setJsonHeaders(response);
            try {
                // The rewrap keeps a missing dependent file from reaching the caller as the
                // FileNotFoundException that default uses for unknown targets.
                writeAppJson(shell, transaction, params, allowedEnv, config);
            } catch (FileNotFoundException exc) {
                throw new IOException("Failed building the reply: "+exc.getMessage(), exc);
            }
            break;
        case "/iizi/iiziRun/apps.json":
            setJsonHeaders(response);
            writeAppsJson(shell, transaction, params, allowedEnv, config);
            break;
        case "/iizi/VSViewer/init.json":
            // Viewer data is served only by the development server, in addition to the
            // VSViewerAccess check above.
            if (!isDevelopmentServer)
                throw new RefusedTargetException("VSViewer is not present in the iiziServer in Production mode");
            setJsonHeaders(response);
            writeViewerInit(shell, transaction, params, allowedEnv);
            return;
        case "/locations":
            // The location receiver handles the request itself.
            locationReceiver.processLocationURL(request);
            return; // no printing involved
        }
        
        // The placeholders are replaced in the template text: DEVEL follows
        // SystemConfig.isDevelopmentMode rather than the kind of shell, title, head and the base
        // URL are escaped, and IIZIRUN inserts the cached store block as it is. For the JSON
        // targets content is empty, so this prints nothing.
        transaction.print(content.replace("%%DEVEL%%", SystemConfig.isDevelopmentMode
                                                        ? "Development " : "")
                         .replace("%%TITLE%%", HTMLUtilities.escapeTagValueString(title))
                         .replace("%%HEAD%%", HTMLUtilities.escapeTagValueString(head))
                         .replace("%%SERVER%%", HTMLUtilities.escapeTagValueString(addr.baseUrl()))
                         .replace("%%IIZIRUN%%", runStoresHtml())
                         .replace("%%FOOTER%%", "<p><hr><p style=\"font-size:8pt\">" +
                                 "iiziServer version " + SystemConfig.VERSION_BUILD + ". " +
                                 "(C) Copyright Example Corp, 2026. All rights reserved.".replace("(C)", "&copy;")));
    }

    /**
     * Writes the "open this iiziApp in a browser" HTML cell for one application: a language
     * drop-down (enabled only when the application defines languages) and a start button.
     */
    static void appendOpenItem(StringBuilder html, String appID, List<String> languages) {
        // The application ID and its URL go into escaped data attributes for the page's script.
        // With no languages, the drop-down is disabled and holds only "-". Otherwise "-" (the
        // default language) comes first, and each code is escaped once and used as both the value
        // and the label.
        html.append("<td class=\"izOpenItem\" data-iz-open=\"").append(HTMLUtilities.escapeTagValueString(appID))
            .append("\" data-iz-url=\"").append(HTMLUtilities.escapeTagValueString(appUrl(appID)))
            .append("\">");
        if (languages.isEmpty()) {
            html.append("<select data-iz-lang class=\"izLang\" disabled title=\"The application defines no languages\">"
                + "<option value=\"\">-</option></select>");
        } else {
            html.append("<select data-iz-lang class=\"izLang\" title=\"Language (- is the application's default)\">"
                + "<option value=\"\">-</option>");
            for (String langCode : languages) {
                String escaped = HTMLUtilities.escapeTagValueString(langCode);
                html.append("<option value=\"").append(escaped).append("\">").append(escaped).append("</option>");
            }
            html.append("</select>");
        }
        html.append(" <button type=\"button\" class=\"iz-button\" data-iz-open-button"
            + " title=\"Open iiziApp in the chosen language\">Start</button></td>");
    }

    /** An application's icon block: the light icon, followed by the dark one when the application
     *  has one, else an empty icon placeholder. */
    static void appendIconBlock(StringBuilder html, String appID, ModuleApp moduleApp) {
        // The dark icon is first rendered into a throwaway builder only to learn whether it
        // exists; the light icon gets the izIconLight class only when it does. If the light icon
        // cannot be rendered, only the placeholder is written, even when a dark icon exists.
        IImageTarget iconSVGDark = moduleApp.getIconSVGDark();
        IImageTarget iconBitmapDark = moduleApp.getIconBitmapDark();
        boolean hasDark = appendIconImage(new StringBuilder(), appID, iconSVGDark, iconBitmapDark, null);
        boolean isOK = appendIconImage(html, appID, moduleApp.getIconSVG(), moduleApp.getIconBitmap(), hasDark?"izIconLight":null);
        if (isOK) {
            if (hasDark)
                appendIconImage(html, appID, iconSVGDark, iconBitmapDark, "izIconDark");
        } else
            html.append("<div style='text-align:center'><div class='izIconNone'></div></div>");
    }
    /**
     * The SVG target wins: when it is non-null the bitmap is not consulted, even if the SVG yields
     * no string. Returns true only after something has been appended, always at 48 by 48.
     */
    private static boolean appendIconImage(StringBuilder html, String appID
                                    , IImageTarget iconSVG, IImageTarget iconBitmap, String iClass) {
        String wrapper = iClass == null ? "<div style='text-align:center'>"
                : "<div style='text-align:center' class='"+iClass+"'>";
        if (iconSVG != null) {
            ClientImageData cid = iconSVG.getClientImageData();
            if (cid != null) {
                String pseudoSVG = cid.getSVGString(48.0, 48.0);
                if (pseudoSVG != null) {
                    html.append(wrapper).append(pseudoSVG).append("</div>");
                    return true;
                }
            }
        } else if (iconBitmap != null) {
            ClientImageData cid = iconBitmap.getClientImageData();
            if (cid != null) {
                String defaultResource = cid.getDefaultResource();
                if (defaultResource != null) {
                    // The bitmap is referenced through resourceUrl(), so the browser fetches it
                    // from this server by application ID and resource name.
                    String url = resourceUrl(appID, defaultResource);
                    html.append(wrapper)
                        .append("<img width='48' height='48' src='").append(url).append("'></img>")
                        .append("</div>");
                    return true;
                }
            }
        }
        return false;
    }

    /** The href of an application's browser version, relative to this server's root:
     *  "/app/&lt;appID&gt;/" when the appID is valid, the generic "/iiziApp.html" otherwise. */
    static String appUrl(String appID) {
        // validateAppID() returns null for a valid ID, which gets the path form: "shop" gives
        // "/app/shop/". Any other ID gets the generic page with the encoded ID in its query.
        String encoded = Utilities.encodeURIComponent(appID);
        return IServer.validateAppID(appID) == null ? "/app/"+encoded+"/" : "/iiziApp.html?0:0&app="+encoded;
    }

    /**
     * Only the resource name goes through encodePath(); the application ID is inserted as it is
     * after "/$".
     */
    static String resourceUrl(String appID, String resourceName) {
        return "/$"+appID+"/"+Utilities.encodePath(resourceName, false);
    }

    /**
     * Writes the "launch this iiziApp" HTML cell for one application: a language drop-down, a theme
     * drop-down and a launch button.
     */
    static void appendLaunchItem(StringBuilder html, String appID, List<String> languages, int uiModes) {
        // Unlike the open cell, the language drop-down has no "-" option when languages exist, so
        // the first declared language is preselected. The theme drop-down starts with "(same)"
        // (empty value), followed by the choices from modesOf().
        html.append("<td class=\"izOpenItem\" data-iz-launch=\"").append(HTMLUtilities.escapeTagValueString(appID))
            .append("\" data-iz-url=\"").append(HTMLUtilities.escapeTagValueString(appUrl(appID)))
            .append("\">");
        if (languages.isEmpty()) {
            html.append("<select data-iz-lang class=\"izLang\" disabled title=\"The application defines no languages\">"
                + "<option value=\"\">-</option></select>");
        } else {
            html.append("<select data-iz-lang class=\"izLang\" title=\"Language\">");
            for (String langCode : languages) {
                String escaped = HTMLUtilities.escapeTagValueString(langCode);
                html.append("<option value=\"").append(escaped).append("\">").append(escaped).append("</option>");
            }
            html.append("</select>");
        }
        html.append(" <select data-iz-theme class=\"izTheme\" title=\"Theme ((same) keeps the device's choice)\">"
            + "<option value=\"\">(same)</option>");
        for (UISchemes.Mode mode : modesOf(uiModes)) {
            html.append("<option value=\"").append(mode.name).append("\">")
                .append(HTMLUtilities.escapeTagValueString(modeLabel(mode))).append("</option>");
        }
        html.append("</select>");
        html.append(" <button type=\"button\" class=\"iz-button\" data-iz-launch-button"
            + " title=\"Open iiziApp with the chosen language and theme\">Launch</button></td>");
    }

    /** The label of a UI mode in the theme drop-down. */
    static String modeLabel(UISchemes.Mode mode) {
        // The automatic mode is labelled "Auto"; every other mode shows its description.
        return mode.isAuto() ? "Auto" : mode.description;
    }

    /**
     * Writes the "run this iiziApp on your mobile" HTML cells for one application: an
     * "iiziRun Developer" link and an "iiziRun Custom" link.
     */
    static void appendRunLinks(StringBuilder html, String appID, String iizParams) {
        // Both cells share one query and differ only in the deep-link scheme, the data-iz-run
        // value ("devel" or "custom") and the tooltip.
        appendRunLink(html, appID, iizParams, "devel", "iizirundev", "iiziRun Developer");
        appendRunLink(html, appID, iizParams, "custom", "iizirun", "iiziRun Custom");
    }
    private static void appendRunLink(StringBuilder html, String appID, String iizParams
                                                    , String which, String scheme, String flavor) {
        // The QR code encodes the whole deep link. The link goes into href unescaped because its
        // query values were already URL-encoded, and the QR attribute is left out when encoding
        // fails.
        String deepLink = scheme+"://run?"+iizParams;
        String qr = qrCodeOf(deepLink);
        html.append("<td class=\"izOpenItem\"><a class=\"izRunLaunch\" data-iz-run=\"").append(which)
            .append("\" data-iz-app=\"").append(HTMLUtilities.escapeTagValueString(appID)).append('"');
        if (qr != null)
            html.append(" data-iz-qr=\"").append(qr).append('"');
        html.append(" title=\"Launch in ").append(flavor).append("\" href=\"").append(deepLink)
            .append("\">Launch</a></td>");
    }

    /** The hidden iiziRun app-store block (store links and their QR codes). Built once. */
    static String runStoresHtml() {
        // The volatile field is read once. While it is still null, each caller builds its own copy
        // and stores it, and later callers reuse the stored text. The store attributes are added
        // before the tag is closed, giving a single hidden empty div that carries only data
        // attributes.
        String cached = runStoresCache;
        if (cached == null) {
            StringBuilder html = new StringBuilder("<div id=\"izRunStores\" hidden");
            appendStoreLink(html, "devel-ios", "https://apps.apple.com/us/app/iizirun-developer/id1031039003");
            appendStoreLink(html, "devel-android", "https://play.google.com/store/apps/details?id=com.galvedor.run.devel&hl=en");
            appendStoreLink(html, "custom-ios", "https://apps.apple.com/us/app/iizirun-custom/id1176749689");
            appendStoreLink(html, "custom-android", "https://play.google.com/store/apps/details?id=com.galvedor.run.custom&hl=en");
            runStoresCache = cached = html.append("></div>").toString();
        }
        return cached;
    }
    private static void appendStoreLink(StringBuilder html, String store, String url) {
        // Each store gets a URL attribute and, when encoding succeeds, a matching "-qr" attribute
        // with the packed code.
        String qr = qrCodeOf(url);
        html.append(" data-iz-").append(store).append("=\"").append(HTMLUtilities.escapeTagValueString(url)).append('"');
        if (qr != null)
            html.append(" data-iz-").append(store).append("-qr=\"").append(qr).append('"');
    }

    /**
     * Encodes the text as a QR code, packed as "size:" followed by one hex digit per 4 modules,
     * row by row. Null when not encodable.
     */
    static String qrCodeOf(String text) {
        // Uses error-correction level M; checkParams() validates the builder before encoding.
        // Passing 0 for width and height leaves the writer to choose the matrix size.
        try {
            BarcodeBuilder builder = BarcodeType.QR_CODE.createBuilder()
                            .text(text).errorCorrection(ErrorCorrectionLevel.M).checkParams();
            BitMatrix matrix = BarcodeType.QR_CODE.getWriter()
                            .encode(builder.getText(), BarcodeType.QR_CODE.format, 0, 0, builder.getHints());
            // The QR matrix is square, so its width also serves as the number of rows.
            int size = matrix.getWidth();
            // The initial capacity is rows times hex digits per row, plus room for the "size:"
            // prefix; size 25 gives 7 digits per row, 175 in all.
            StringBuilder packed = new StringBuilder(size*((size+3)/4)+8).append(size).append(':');
            for (int y = 0; y < size; y++) {
                // Four modules per hex digit, most significant bit first: dark, light, dark, dark
                // gives 1011, which is 'b'. When the size is not a multiple of 4, the last digit
                // of each row is padded with zeros; for size 25 only x=24 lands in it, giving 8 or
                // 0.
                for (int nib = 0; nib < size; nib += 4) {
                    int value = 0;
                    for (int bit = 0; bit < 4; bit++) {
                        int x = nib+bit;
                        value = (value << 1)|(x < size && matrix.get(x, y)? 1:0);
                    }
                    packed.append(Character.forDigit(value, 16));
                }
            }
            return packed.toString();
        } catch (Exception exc) {
            ILog.WARNING(ExternalBrowserPagesImpl.class, "Failed encoding the QR code of \""+text+"\": "+exc.getMessage());
            return null;
        }
    }

    /**
     * Resolves the client-reachable address of this server: the "addr"/"port" query parameters
     * when given, else the X-Forwarded-* headers when present, else the request and the port
     * configuration.
     */
    static ServerAddress resolveAddress(PortConfig config, HttpServletRequest request
                                            , String addrParam, String portParam) {
        // An explicit address parameter beats the headers. A missing, non-numeric or non-positive
        // port parameter falls back to the external port, then to the configured port; security
        // always comes from config.isSecured, never from the query.
        if (addrParam != null) {
            int port = 0;
            try {
                if (portParam != null)
                    port = Integer.parseInt(portParam);
            } catch (NumberFormatException exc) {
                // bad token: fall through
            }
            if (port <= 0)
                port = config.externalPort > 0? config.externalPort : config.port;
            return new ServerAddress(addrParam, port, config.isSecured);
        }
        // Each forwarding header may list several proxies, and only the first value is used.
        String forwardedProto = firstHeaderValue(request.getHeader("X-Forwarded-Proto"));
        String forwardedHost = firstHeaderValue(request.getHeader("X-Forwarded-Host"));
        String forwardedPort = firstHeaderValue(request.getHeader("X-Forwarded-Port"));

        // Any one of the three headers switches to proxy mode, where missing parts are filled from
        // the configuration.
        if (forwardedProto != null || forwardedHost != null || forwardedPort != null) {
            // Without a protocol header, the configured security flag is used; with one, only
            // "https" (ignoring case) counts as secured.
            boolean secured = forwardedProto!=null? "https".equalsIgnoreCase(forwardedProto)
                                                  : config.isSecured;
            String host = null;
            int port = 0;
            if (forwardedHost != null) {
                // bracketed IPv6 form "[v6]" or "[v6]:port"
                if (forwardedHost.startsWith("[") && forwardedHost.indexOf(']') > 0) {
                    int close = forwardedHost.indexOf(']');
                    host = forwardedHost.substring(1, close);
                    port = parsePortSuffix(forwardedHost.substring(close+1));
                } else {
                    // Exactly one colon means host:port, so "h:8080" gives "h" and 8080; a host
                    // with several colons, such as an unbracketed IPv6 address, is taken whole
                    // with port 0.
                    int colon = forwardedHost.indexOf(':');
                    if (colon > 0 && colon == forwardedHost.lastIndexOf(':')) {
                        host = forwardedHost.substring(0, colon); // 'host:port'
                        port = parsePortSuffix(forwardedHost.substring(colon));
                    } else
                        host = forwardedHost; // unbracketed v6 or bare host
                }
            }
            // X-Forwarded-Port overrides a port taken from the host header; a non-numeric value
            // gives 0, which leads to the defaults below.
            if (forwardedPort != null)
                port = parsePortSuffix(":"+forwardedPort);
            // An empty or missing host falls back to the configured external host name, then to
            // the request's server name.
            if (host == null || host.isEmpty())
                host = config.externalHostName != null? config.externalHostName : request.getServerName();
            // With no port from the headers, the configured external port is used, else the scheme
            // default: 443 when secured, 80 otherwise.
            if (port <= 0)
                port = config.externalPort > 0? config.externalPort
                                              : secured? 443 : 80;
            return new ServerAddress(host, port, secured);
        }
        // Direct connection to the serving port:
        if (request.getServerPort() == config.port
                && request.isSecure() == config.isHTTPS)
            return new ServerAddress(request.getServerName(), config.port, config.isHTTPS);

        // Reached when the request's port or TLS state differs from the configuration: the
        // configured external host and the client port are used instead of what the request shows.
        String host = config.externalHostName != null? config.externalHostName : request.getServerName();
        return new ServerAddress(host, config.getClientPort(), config.isSecured);
    }

    /** The first value of a (possibly comma-separated) forwarding header, trimmed; null when empty. */
    private static String firstHeaderValue(String headerValue) {
        // "https, http" gives "https"; " , x" gives null because the first value is empty after
        // trimming.
        if (headerValue == null)
            return null;
        int comma = headerValue.indexOf(',');
        String first = (comma < 0 ? headerValue : headerValue.substring(0, comma)).trim();
        return first.isEmpty() ? null : first;
    }

    /** The port of a ":port" suffix; 0 when absent or not numeric. */
    private static int parsePortSuffix(String portSuffix) {
        // ":8443" gives 8443, and ": 80 " gives 80 because of the trim; no colon prefix or a
        // non-numeric value gives 0. A negative number is returned as it is, and callers treat any
        // value <= 0 as absent.
        if (portSuffix != null && portSuffix.startsWith(":")) {
            try {
                return Integer.parseInt(portSuffix.substring(1).trim());
            } catch (NumberFormatException exc) {
                return 0;
            }
        }
        return 0;
    }

    /** A resolved client-reachable address (see resolveAddress()). */
    static final class ServerAddress {
        /**
         * The host is stored without brackets; both formatting methods add brackets to any host
         * that contains a colon.
         */
        final String host;
        final int port;
        final boolean secured;

        ServerAddress(String host, int port, boolean secured) {
            this.host = host;
            this.port = port;
            this.secured = secured;
        }

        /** "host:port", with an IPv6 host in brackets. */
        String hostPort() { return host.indexOf(':') < 0? host+":"+port : "["+host+"]:"+port; }

        /** The server's base URL: scheme, host and the port only when non-default. */
        String baseUrl() {
            String h = host.indexOf(':') < 0? host : "["+host+"]";
            return (secured? "https://":"http://")+h+(port==(secured?443:80)? "":":"+port);
        }
    }


    /**
     * Lists the accessible application IDs and the visible sessions, both sorted with
     * Utilities.COLLATOR; the sessions array from the shell is sorted in place by user ID. The
     * output has a fixed "type", "apps" as objects {"i": id}, and "sessions" as {user, app, sids}
     * entries.
     */
    private void writeViewerInit(ServerShell shell, PrintWriter transaction
            , ClientParams params, ArrayList<ServerConfigEnvProps> allowedEnv) {
        ArrayList<String> appIDS = new ArrayList<>();
        for (AppFactory factory : shell.getApplications()) {
            // only if accessible:
            if (allowedEnv.contains(factory.getServerConfigEnvProps()))
                appIDS.add(factory.getAppID());
        }
        Collator collator = Utilities.COLLATOR;
        appIDS.sort(collator);
        UserSessions[] userSessions = shell.getActiveUserSessions().getUserSessions();
        // Sort by user ID:
        Arrays.sort(userSessions, (s1, s2) -> {
            return collator.compare(s1.getUserIdentifier().getUserID()
                                , s2.getUserIdentifier().getUserID());
        });
        try { 
            JSONObject json = new JSONObject();
            json.put("type", 2);
            JSONArray iiziLocalApps, iiziLocalSessions;
            json.put("apps", iiziLocalApps = new JSONArray());
            for (String appID : appIDS)
                iiziLocalApps.put(new JSONObject().put("i", appID));
            json.put("sessions", iiziLocalSessions = new JSONArray());
            for (UserSessions sessions : userSessions) {
                AppFactory app = shell.getApplication(sessions.getAppID());
                // Sessions whose application is no longer known, or whose environment this request
                // may not see, are skipped.
                if (app==null || !allowedEnv.contains(app.getServerConfigEnvProps()))
                    continue;
                JSONArray sessionIDs = new JSONArray();
                for (AppSessionGyro gyro : sessions.getAllAppSessionGyros())
                    if (!VSViewerAccess.isHidden(gyro))
                        sessionIDs.put(gyro.getSessionUserIdentifier().getSessionID());
                // A user whose session IDs are all hidden by VSViewerAccess gets no entry at all.
                if (sessionIDs.length()!=0) {
                    JSONObject session = new JSONObject()
                                 .put("user", sessions.getUserIdentifier().getUserID())
                                 .put("app", sessions.getAppID())
                                 .put("sids", sessionIDs);
                    iiziLocalSessions.put(session);
                }
            }
            transaction.print(json.toString());
        } catch (JSONException exc) {
            // JSONException is a checked exception; it is rethrown unchecked as InternalError, so
            // callers need no handler for it.
            throw new InternalError("Failed building JSON", exc);
        }
    }

    /**
     * Fills the fields that every JSON reply shares: the program name, a fixed version number and
     * the server's description.
     */
    private void fillServerInfo(ServerShell shell, JSONObject json, ClientParams params) {
        try {
            json.put("program", "iiziServer");
            json.put("version", 5);
            json.put("descr", shell.getServerSettings().getDescription());
        } catch (JSONException exc) {
            throw new InternalError("Failed building JSON", exc);
        }
    }

    /**
     * Writes the key sheet, adapted by V4IiziRunShim.
     */
    private void writePkeyJson(ServerShell shell, PrintWriter transaction, ClientParams params) {
        // The key sheet holds only the shared server fields, which V4IiziRunShim.adapt() then
        // adjusts for this path and these parameters.
        JSONObject json = new JSONObject();
        fillServerInfo(shell, json, params);
        V4IiziRunShim.adapt(json, "/iizi/iiziRun/pkey.json", params);
        transaction.print(json.toString());
    }

    /**
     * Sorts the shell's applications array in place, using Collator.getInstance() for the default
     * locale rather than Utilities.COLLATOR. Outside development mode, an application is listed
     * only when it is available for phones or tablets. The name falls back to the application ID
     * and the description to "n/a"; an icon key is left out when the application has no usable
     * icon.
     */
    private void writeAppsJson(ServerShell shell, PrintWriter transaction, ClientParams params
        , ArrayList<ServerConfigEnvProps> allowedEnv, PortConfig config) {
        try { 
            JSONObject json = new JSONObject();
            fillServerInfo(shell, json, params);
            JSONArray array = new JSONArray();
            json.put("apps", array);
            AppFactory[] allApps = shell.getApplications();
            Collator col = Collator.getInstance();
            Arrays.sort(allApps, (app1, app2) -> {
                return col.compare(app1.getAppID(), app2.getAppID());
            });
            for (AppFactory factory : allApps) {
                // Only if accessible:
                if (!allowedEnv.contains(factory.getServerConfigEnvProps())
                        // only those served on this port configuration get listed:
                    || !ServerAppConfig.isServedOn(factory, config))
                    continue;
                ModuleApp moduleApp = factory.getModuleSettings().getModuleApp();
                if (!SystemConfig.isDevelopmentMode && !(moduleApp.isAvailableForPhones() || moduleApp.isAvailableForTablets()))
                    continue;
                String descr,
                       name = moduleApp.getName();
                String appID = factory.getAppID();
                if (name == null) // no name given:
                    name = appID;
                if ((descr = moduleApp.getDescription()) == null)
                    descr = "n/a";
                JSONObject desc = new JSONObject();
                desc.put("id", appID);
                desc.put("name", name);
                desc.put("descr", descr);
                putIconData(factory, desc, "icon", moduleApp.getIconSVG(), moduleApp.getIconBitmap());
                putIconData(factory, desc, "iconDark", moduleApp.getIconSVGDark(), moduleApp.getIconBitmapDark());
                array.put(desc);
            }
            transaction.print(json.toString());
        } catch (JSONException exc) {
            throw new InternalError("Failed building JSON", exc);
        }
    }


    /**
     * Three ways to resolve a path: "$proj$js/a.js" is read from the web-server mapping of "proj"
     * as "js/a.js"; a path containing "-build-" is looked up whole as a mapping; anything else, or
     * a lookup that returns null, is resolved under rootDir. The entry keeps the requested path in
     * "f", with "m" as the RFC date of last modification and "s" as the size.
     */
    private void addDependentFile(String filePath, File rootDir, ServerShell shell
                                                , JSONArray jsonArray)
                                            throws IOException, JSONException {
        if (filePath.isEmpty())
            throw new IOException("Illegal file name: empty");
        File file = null;
        if (filePath.charAt(0) == '$') { // "$project$path": mapped by the web server mapping of the project
            int i = filePath.indexOf("$", 1);
            if (i < 0)
                throw new FileNotFoundException("Dependent ($)-file \""+filePath+"\" is not found");
            String projectName = filePath.substring(1, i);
            File mapping = shell.getWebServerMapping(projectName);
            file = new File(mapping, filePath.substring(i+1));
        } else {
            if (filePath.contains("-build-"))
                file = shell.getWebServerMapping(filePath);
            if (file==null)
                file = new File(rootDir, filePath);
        }
        if (!file.isFile())
            throw new FileNotFoundException("Dependent file \""+filePath+"\" is not found");
        long modified = file.lastModified();
        // File.lastModified() returns 0 when the time cannot be read, and that case is reported as
        // a missing file too.
        if (modified <= 0)
            throw new FileNotFoundException("Dependent file \""+filePath+"\" is not found: last modified failed");
        String lastModified = RFCDate.getCurrentUTC(new Date(modified));
        JSONObject json = new JSONObject();
        jsonArray.put(json);
        json.put("f", filePath);
        json.put("m", lastModified);
        json.put("s", file.length());
    }


    /**
     * Writes the application document of the requested application: server info, icons,
     * languages, UI modes and the dependent css, js and amd files of the iiziApp.html source.
     */
    private void writeAppJson(ServerShell shell, PrintWriter writer, ClientParams params
                                , ArrayList<ServerConfigEnvProps> allowedEnv, PortConfig config)
                        throws IOException {
        // The checks run in order: an application is named, it is served on this port
        // configuration, its environment is allowed for this request, and it is available for
        // phones or tablets. Each failure is an UnknownApplicationException with its own message.
        // Unlike apps.json, the phone-or-tablet check applies in development mode too.
        AppFactory appFactory = params.app;
        if (appFactory==null)
            throw new UnknownApplicationException(null, "iiziServer"
                            , "The request names no application (no \"app=\" in its query)");
        if (!ServerAppConfig.isServedOn(appFactory, config))
            throw new UnknownApplicationException(appFactory.getAppID(), "iiziServer"
                            , "Server application '"+appFactory.getAppID()
                                    +"' is not served on port configuration \""
                                    +(config!=null&&config.name!=null?config.name:"(none)")+"\"");
        if (!allowedEnv.contains(appFactory.getServerConfigEnvProps()))
            throw new UnknownApplicationException(appFactory.getAppID(), "iiziServer"
                            , "Server application '"+appFactory.getAppID()
                                +"' is not served under the host of the request"
                                +" (its server environment does not allow that host)");
        ModuleApp moduleApp = appFactory.getModuleSettings().getModuleApp();
        if (!(moduleApp.isAvailableForPhones() || moduleApp.isAvailableForTablets()))
            throw new UnknownApplicationException(appFactory.getAppID(), "iiziServer"
                                    , "Server application '"+appFactory.getAppID()
                                            +"' is not available for phones or tablets");
        // Both caches are filled on the first request and shared by every application afterwards.
        if (rootDir == null)
            rootDir = new File(shell.getRootDirectory());
        if (appHtmlSource == null) {
            File appTemplate = new File(rootDir, "iiziApp.html");
            appHtmlSource = HTMLSourcesManager.getInstance(shell.getWebServerCompression()
                                                    , shell.getSourceResolver())
                                            .getHTMLSourceInfo(appTemplate);
        }
        try { 
            JSONObject jsonRoot = new JSONObject();
            fillServerInfo(shell, jsonRoot, params);
            V4IiziRunShim.adapt(jsonRoot, "/iizi/iiziRun/app.json", params);
            
            // With an "auth" parameter, the reply holds only the server fields and the shim's
            // changes; without it, the full document is built.
            if (params.getParameterValue("auth") == null) {
                // Only "true" in any letter case makes the request local; a missing or different
                // value means false.
                boolean isLocalBrowser = Boolean.parseBoolean(params.getParameterValue("local"));
                boolean doCompressedConfigOverDevelConfig = false;
                // The "devel" parameter is considered only when neither global nor shell
                // compression is on and no compressed configuration exists for this kind of
                // browser.
                if (!SystemConfig.WEB_COMPRESS&&!shell.doCompressNormalHTML()
                        &&!appHtmlSource.isCompressedConfigPresent(isLocalBrowser))
                    doCompressedConfigOverDevelConfig = Boolean.parseBoolean(params.getParameterValue("devel"));
                HTMLSourceInfo.Config sourceConfig = appHtmlSource.getConfig(isLocalBrowser
                                                , doCompressedConfigOverDevelConfig);
                putAppIcons(appFactory, appFactory.getModuleSettings().getModuleApp(), jsonRoot);
                List<String> languages = languagesOf(moduleApp);
                JSONArray languagesArray = new JSONArray();
                jsonRoot.put("langs", languagesArray);
                for (String code : languages)
                    languagesArray.put(code);
                // "defaultLang" is written only when the text table's language is one of the
                // declared languages.
                String defaultLang = defaultLanguage(moduleApp.getTextTable(), languages);
                if (defaultLang != null)
                    jsonRoot.put("defaultLang", defaultLang);
                jsonRoot.put("modes", UISchemes.modesValue(moduleApp.getUIModes()));
                // Dependencies:
                JSONArray jsonCSS = new JSONArray();
                jsonRoot.put("css", jsonCSS);
                // CSS and JS entries under "common/" are skipped, while every AMD entry is listed.
                // A single missing dependent file aborts the whole reply with
                // FileNotFoundException.
                for (String cssFile : sourceConfig.cssList)
                    if (!cssFile.startsWith("common/"))
                        addDependentFile(cssFile, rootDir, shell, jsonCSS);
                JSONArray jsonJS = new JSONArray();
                jsonRoot.put("js", jsonJS);
                for (String jsFile : sourceConfig.jsList)
                    if (!jsFile.startsWith("common/"))
                        addDependentFile(jsFile, rootDir, shell, jsonJS);
                JSONArray jsonAMD = new JSONArray();
                jsonRoot.put("amd", jsonAMD);
                for (String amdFile : sourceConfig.amdList)
                    addDependentFile(amdFile, rootDir, shell, jsonAMD);
                JSONObject json2 = new JSONObject();
                jsonRoot.put("settings", json2);
                for (Map.Entry<?, ?> element : sourceConfig.settings.entrySet())
                    json2.put((String) element.getKey(), element.getValue());
            }
            writer.print(jsonRoot.toString());
        } catch (JSONException exc) {
            throw new InternalError("Failed building JSON", exc);
        }
    }

    /**
     * Returns null for an unknown application; otherwise the factory decides.
     */
    @Override
    public File getCustomizedAppHTML(File file, String appID, String fileName) {
        AppFactory appFactory = shell.getApplication(appID);
        return appFactory != null ? appFactory.getCustomizedAppHTML(shell, file, fileName) : null;
    }

    /**
     * The name comes from the module app and falls back to the distribution name when it is
     * missing or empty; the description is null when there is no module app.
     */
    @Override
    public BrowserGate.AppInfo getAppSorryInfo(String appID) {
        AppFactory appFactory = shell.getApplication(appID);
        if (appFactory == null)
            return null;
        ModuleProjectSettings moduleSettings = appFactory.getModuleSettings();
        ModuleApp moduleApp = moduleSettings != null ? moduleSettings.getModuleApp() : null;
        ServerAppDistributionProps distributionProps = appFactory.getAppDistributionProps();
        String name = moduleApp != null ? moduleApp.getName() : null;
        if (name == null || name.isEmpty())
            name = distributionProps.getName();
        return new BrowserGate.AppInfo(name, moduleApp != null ? moduleApp.getDescription() : null,
                distributionProps.getAppStoreURL(), distributionProps.getGooglePlayURL());
    }

    /**
     * An unknown application, or one without settings or a module app, is treated as UI modes 0.
     */
    @Override
    public String getAppUIModes(String appID) {
        AppFactory appFactory = shell.getApplication(appID);
        ModuleProjectSettings settings = appFactory != null ? appFactory.getModuleSettings() : null;
        ModuleApp moduleApp = settings != null ? settings.getModuleApp() : null;
        return UISchemes.modesValue(moduleApp != null ? moduleApp.getUIModes() : 0);
    }

    /**
     * A null language code makes analyticsOf() ask for the application's default name.
     */
    @Override
    public AppAnalytics.Settings getAppAnalytics(String appID) {
        return getAppAnalytics(appID, null);
    }

    @Override
    public AppAnalytics.Settings getAppAnalytics(String appID, String languageCode) {
        AppFactory appFactory = shell.getApplication(appID);
        if (appFactory == null)
            return null;
        ModuleProjectSettings moduleSettings = appFactory.getModuleSettings();
        return analyticsOf(moduleSettings != null ? moduleSettings.getModuleApp() : null, languageCode);
    }

    /** The analytics settings of an application, null when it has no valid measurement ID. */
    static AppAnalytics.Settings analyticsOf(ModuleApp moduleApp, String languageCode) {
        // The measurement ID is null when there is no module app, and the validity check decides
        // the result. An empty language code is passed on as null, and a blank name becomes null
        // after trimming.
        String measurementId = moduleApp != null ? moduleApp.getGAMeasurementId() : null;
        if (!ModuleApp.isValidGAMeasurementId(measurementId))
            return null;
        String name = moduleApp.getName(languageCode != null && !languageCode.isEmpty() ? languageCode : null);
        if (name != null) {
            name = name.trim();
            if (name.isEmpty())
                name = null;
        }
        return new AppAnalytics.Settings(measurementId, moduleApp.getGAConsent(), name);
    }

    @Override
    public IAppDirectory getAppDirectory(String appID) {
        // A non-null result from validateAppID() means the ID is invalid, so no lookup is made.
        if (IServer.validateAppID(appID) != null)
            return null;
        AppFactory appFactory = shell.getApplication(appID);
        return appFactory != null ? appFactory.getAppDirectory(shell) : null;
    }

    @Override
    public boolean isAppRefusedOn(String appID, PortConfig config) {
        // The factory is passed on as returned, including null for an unknown application, and the
        // result is the negation of isServedOn().
        return !ServerAppConfig.isServedOn(shell.getApplication(appID), config);
    }

    @Override
    public boolean isOriginAllowed(String origin, String target) {
        // The CORS decision is left entirely to the shell.
        return shell.isOriginAllowedForCORS(origin, target);
    }

    /** The preferred language code of an application - its text table's language when it is one
     * of the declared languages, else null. */
    public static String defaultLanguage(TextTable text, List<String> languageCodes) {
        // Text-table language "de" with declared [en, de] gives "de"; with [en] only, or with no
        // text table, the result is null.
        String code = text != null? text.getLanguageCode() : null;
        return code != null && languageCodes != null && languageCodes.contains(code)? code : null;
    }

    /** The declared languages of an application. Never null. */
    static List<String> languagesOf(ModuleApp moduleApp) {
        // Falls back to an empty immutable list when there is no module app or no configured
        // languages.
        AppLanguages langs = moduleApp!=null ? moduleApp.getConfiguredLanguages() : null;
        return langs!=null ? langs.getApplicationLanguageCodes() : List.of();
    }

    /** The theme choices for a UI-modes value: Light only, Dark only, or Auto, Light and Dark. */
    static List<UISchemes.Mode> modesOf(int modes) {
        // 1 gives Light only and 2 gives Dark only; every other value, including 0 and 3, offers
        // Auto, Light and Dark.
        switch (modes) {
            case 1:
                return List.of(UISchemes.Mode.LIGHT);
            case 2:
                return List.of(UISchemes.Mode.DARK);
            default:
                return List.of(UISchemes.Mode.AUTO, UISchemes.Mode.LIGHT, UISchemes.Mode.DARK);
        }
    }

    /** Puts the application's light and dark icons as data URLs. */
    private void putAppIcons(AppFactory factory, ModuleApp moduleApp, JSONObject json) {
        // The keys "icon" and "iconDark" are each written only when putIconData() finds usable
        // data.
        putIconData(factory, json, "icon", moduleApp.getIconSVG(), moduleApp.getIconBitmap());
        putIconData(factory, json, "iconDark", moduleApp.getIconSVGDark(), moduleApp.getIconBitmapDark());
    }
    private void putIconData(AppFactory factory, JSONObject json, String key
                        , IImageTarget svgIcon, IImageTarget bitmapIcon) {
        // A valid SVGDefinition wins and is embedded as base64 of its HTML SVG text; otherwise the
        // bitmap is considered.
        SVGInfo svgInfo = svgIcon instanceof SVGDefinition && svgIcon.isImageTargetValid()
                ? ((SVGDefinition)svgIcon).getSVGInfo() : null;
        if (svgInfo != null) {
            json.put(key, "data:"+ImageType.SVG.mediaType+";base64,"
                            +Utilities.encodeBase64(svgInfo.getSVGForHTML().getBytes(StandardCharsets.UTF_8)));
            return;
        }
        if (bitmapIcon == null || !bitmapIcon.isImageTargetValid())
            return;
        ClientImageData cid = bitmapIcon.getClientImageData();
        String resourceName = cid != null ? cid.getDefaultResource() : null;
        if (resourceName == null)
            return;
        // Resource names arrive as 'prefix$file' while getFileOrResource() expects 'prefix:file';
        // only PNG, JPEG and GIF bitmaps are encoded:
        int i = resourceName.indexOf('$');
        // i <= 0 rejects a name with no '$' and a name that starts with '$'; "assets$img/logo.png"
        // becomes "assets:img/logo.png", whose extension "png" is then checked.
        if (i <= 0)
            return;
        resourceName = resourceName.substring(0, i)+":"+resourceName.substring(i+1);
        int j = resourceName.lastIndexOf('.');
        // A name without a dot after its first character has no extension and is skipped.
        if (j <= 0)
            return;
        ImageType type = ImageType.fromExtension(resourceName.substring(j+1));
        if (type != ImageType.PNG && type != ImageType.JPEG && type != ImageType.GIF)
            return;
        byte[] data = null;
        // The factory may return a File or a jar resource; any other result, including null,
        // leaves the key absent.
        Object source = factory.getFileOrResource(resourceName);
        if (source instanceof File) {
            try {
                data = Files.readAllBytes(((File)source).toPath());
            } catch (IOException exc) {
                ILog.WARNING(getClass(), "Failed loading data of asset resource "
                                +resourceName+" in file "+source, ILog.developmentStack(exc));
                return;
            }
        } else if (source instanceof WSJarResourceFile)
            data = ((WSJarResourceFile)source).getData();
        else
            return;
        // The media type of the detected image type labels the data URL, so the client can decode
        // it without fetching the resource.
        json.put(key, "data:"+type.mediaType+";base64,"+Utilities.encodeBase64(data));
    }


} // ExternalBrowserPagesImpl
