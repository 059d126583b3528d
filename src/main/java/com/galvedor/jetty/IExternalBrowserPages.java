package com.galvedor.jetty;

import com.galvedor.comm.PortConfig;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The pages and documents the web server makes for external browsers, and what it needs to know about the applications.
 */
public interface IExternalBrowserPages {

    /**
     * @return Whether the target requires authentication.
     */
    boolean doAuthenticate(PortConfig config, String target);

    /**
     * @param target The location: application name, then the rest of the reference.
     * @param servedFile The file in it.
     * @return A {@link WSJarResourceFile}, a {@link File}, or null when not found.
     */
    Object getFileOrResource(String target, String servedFile);

    /**
     * @return Whether {@link #print} answers the target.
     */
    boolean isTargetValid(PortConfig config, String target);

    /**
     * Prints the page or document of a target.
     *
     * @param config The port configuration of the request, or null.
     * @param transaction Receives the content.
     * @param webServerRoot The web server root.
     * @param target The normalized path of the request.
     * @throws RefusedTargetException When the target is refused.
     * @throws UnknownApplicationException When the application is not known.
     * @throws java.io.FileNotFoundException When the target is not found.
     * @throws IOException On any other failure.
     */
    void print(PortConfig config, PrintWriter transaction, String webServerRoot, String target, HttpServletRequest request,
            HttpServletResponse response) throws IOException;

    /**
     * @return The HTML file of an application customized for the language, or null.
     */
    File getCustomizedAppHTML(File file, String appID, String fileName);

    /**
     * @return The information the sorry page of the browser gate shows, or null for an unknown application.
     */
    BrowserGate.AppInfo getAppSorryInfo(String appID);

    /**
     * @return The UI modes value of an application.
     */
    String getAppUIModes(String appID);

    /**
     * @return The analytics settings of an application, or null.
     */
    AppAnalytics.Settings getAppAnalytics(String appID);

    /**
     * @return The analytics settings of an application in a language, or null.
     */
    AppAnalytics.Settings getAppAnalytics(String appID, String languageCode);

    /**
     * @param appID The application ID or alias.
     * @return The application directory, or null when there is none.
     */
    IAppDirectory getAppDirectory(String appID);

    /**
     * @return Whether the application is not served on the port configuration.
     */
    boolean isAppRefusedOn(String appID, PortConfig config);

    /**
     * @return Whether a cross-origin request of the origin to the target is allowed.
     */
    boolean isOriginAllowed(String origin, String target);
}
