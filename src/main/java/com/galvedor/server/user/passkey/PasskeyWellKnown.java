package com.galvedor.server.user.passkey;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.galvedor.ILog;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.api.IWebServerRequestPrinter;
import com.galvedor.server.app.AppFactory;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Publishes the well known documents that tie applications and origins to a
 * relying party: the Apple association of iOS applications, the Digital
 * Asset Links of Android applications, and the WebAuthn list of related
 * origins.
 *
 * The documents are made on request from the passkey settings of the
 * applications whose relying party ID is the requested host; when none can
 * be made, a file of the same path under the root is served, if there is one.
 */
public final class PasskeyWellKnown
{
    /** The path of the association of iOS applications. */
    public static final String TARGET_APPLE   = "/.well-known/apple-app-site-association";

    /** The path of the Digital Asset Links of Android applications. */
    public static final String TARGET_ANDROID = "/.well-known/assetlinks.json";

    /** The path of the WebAuthn list of related origins. */
    public static final String TARGET_WEBAUTHN = "/.well-known/webauthn";

    /**
     * The paths that this server answers to.
     */
    private static final String[] TARGET_PATHS = { TARGET_APPLE, TARGET_ANDROID, TARGET_WEBAUTHN };

    /**
     * Prints the document of a target for the host of the request, or a
     * file of the root, or a 404.
     */
    private static final IWebServerRequestPrinter PRINTER = (config, out, root, target, request, response) -> {

        // The server name of the request picks the applications; it is lowercased before
        // comparison.
        final String host = request.getServerName();
        String document   = null;

        try {
            // The passkey settings of all the applications of the server.

            final List<PasskeySettings> applications = new ArrayList<>();
            final ServerShell shell = ServerShell.getInstance();

            // Without a server shell the list stays empty, no document is made, and the file under
            // the root is tried.
            if (shell != null)
                for (final AppFactory application : shell.getApplications())
                    applications.add(PasskeySettings.of(application));

            // A failure of the settings or of the document is logged, then handled as no document.
            document = body(target, host, applications);
        }
        catch (RuntimeException error) {
            // The host comes from the request, so it is sanitized before logging.
            ILog.SEVERE(PasskeyWellKnown.class,
                    "Failed making " + target + " for the host " + PasskeyVerifier.sanitizeForMessage(host), error);
        }

        // Without a document of the settings, a file under the root is served.

        if (document == null && root != null)
        {
            // The leading slash is dropped so the file resolves under the root, as
            // root/.well-known/assetlinks.json.
            final File file = new File(root, target.substring(1));
            // A file over 1,000,000 bytes, or a directory, is not served and gives a 404.
            if (file.isFile() && file.length() <= 1000000L)
                try {
                    document = Files.readString(file.toPath(), StandardCharsets.UTF_8);
                }
                catch (IOException error) {
                    // A file that cannot be read gives a 404, not an error.
                    document = null;
                }
        }
        if (document == null)
        {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            response.setContentType("text/plain");
            out.print("Not found");
            return;
        }
        response.setContentType("application/json");
        // Only found documents are cached for an hour; the 404 carries no cache header.
        response.setHeader("Cache-Control", "max-age=3600");
        out.print(document);
    };

    private PasskeyWellKnown()
    {
    }

    /**
     * Registers the responder on the three paths of a server; a path that
     * cannot be registered is logged.
     */
    public static void register(IServer server)
    {
        for (final String target : TARGET_PATHS)
            if (!server.registerRequestPrinter(target, PRINTER))
                ILog.INFO(PasskeyWellKnown.class, "The responder of " + target +
                        " is not registered: the server has no external pages, or the target is taken");
    }

    /**
     * Removes the responder from a server.
     */
    public static void unregister(IServer server)
    {
        for (final String target : TARGET_PATHS)
            server.unregisterRequestPrinter(target, PRINTER);
    }

    /**
     * Makes the document of a target for a host out of the settings of the
     * enabled applications whose relying party ID is the host.
     *
     * Returns null when the host is null, the target is not known, or no
     * such application has anything for the target.
     */
    public static String body(String target, String host, Collection<PasskeySettings> applications)
    {
        if (host == null)
            return null;

        // Lowercased with the root locale, so an rpId with an upper case letter never matches.
        final String domain        = host.toLowerCase(Locale.ROOT);
        final JsonNodeFactory json = JsonNodeFactory.instance;
        final Set<String> ios      = new LinkedHashSet<>();
        final Set<String> origins  = new LinkedHashSet<>();

        // The Android packages of the applications of this domain, with their fingerprints.

        final Map<String, Set<String>> android = new LinkedHashMap<>();
        for (final PasskeySettings application : applications)
            if (application.enabled && domain.equals(application.rpId))
            {
                ios.addAll(application.iosApps);
                for (final String[] androidApp : application.androidApps)
                    android.computeIfAbsent(androidApp[0], key -> new LinkedHashSet<>()).add(androidApp[1]);
                origins.addAll(application.relatedOrigins);
            }
        return switch (target)
        {
        case TARGET_APPLE -> {
            if (ios.isEmpty())
                yield null;

            final ArrayNode apps = json.arrayNode();
            ios.forEach(apps::add);
            final ObjectNode document = json.objectNode();
            // Yields {"webcredentials":{"apps":[...]}}.
            document.set("webcredentials", json.objectNode().set("apps", apps));
            yield document.toString();
        }
        case TARGET_ANDROID -> {
            if (android.isEmpty())
                yield null;

            final ArrayNode statements = json.arrayNode();
            for (final Map.Entry<String, Set<String>> application : android.entrySet())
            {
                final ArrayNode fingerprints = json.arrayNode();
                application.getValue().forEach(fingerprints::add);
                final ObjectNode androidTarget = json.objectNode().put("namespace", "android_app")
                        .put("package_name", application.getKey());
                androidTarget.set("sha256_cert_fingerprints", fingerprints);
                final ObjectNode statement = json.objectNode();
                statement.set("relation", json.arrayNode().add("delegate_permission/common.get_login_creds"));
                statement.set("target", androidTarget);
                statements.add(statement);
            }
            yield statements.toString();
        }
        case TARGET_WEBAUTHN -> {
            if (origins.isEmpty())
                yield null;

            final ArrayNode originList = json.arrayNode();
            origins.forEach(originList::add);
            final ObjectNode document = json.objectNode();
            document.set("origins", originList);
            yield document.toString();
        }
        // Any other target yields null, and the printer then falls back to the file.
        default -> null;
        };
    }
}
