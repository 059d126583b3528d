package com.galvedor.server.user;

import com.galvedor.SessionInfo;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.server.ServerShell;

/**
 * The base URL put into links of mails that call back to the server: the external base URL of the
 * client session, failing which one configured for the server.
 */
public final class MailLinkBase {

    private MailLinkBase() {
    }

    /**
     * The base URL of the session's client, failing which the server's external web server base URL.
     *
     * @param session
     *        the session; {@code null} when there is none
     * @return the base URL, without slash at the end; {@code null} when none is at hand
     */
    public static String of(IClientSessionGyro session) {
        // The session's own external base wins; the server's configuration is only the fallback.
        SessionInfo info = session != null ? session.getClientSessionInfo() : null;
        return of(info, configuredBaseUrl());
    }

    /**
     * The external base URL of the session, failing which {@code fallback}, trimmed and without slash at
     * the end.
     *
     * @param session
     *        the session; {@code null} when there is none
     * @param fallback
     *        the base URL to fall back on when the session carries none
     * @return the base URL, without slash at the end; {@code null} when none is at hand
     */
    public static String of(SessionInfo session, String fallback) {
        String base = session != null ? session.getExternalBaseURL() : null;
        // A blank session base counts as none.
        if (base == null || base.isBlank()) {
            base = fallback;
        }
        if (base == null) {
            return null;
        }
        String trimmed = base.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        // A base made only of blanks or slashes gives null.
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * The external web server base URL of the running server.
     *
     * @return the base URL; {@code null} when there is none or no server is running
     */
    static String configuredBaseUrl() {
        try {
            ServerShell server = ServerShell.getInstance();
            return server != null ? server.getExternalWebServerBaseURL() : null;
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * The base URL for a mail not asked for from a session: the server's external base URL when one is
     * configured, otherwise the given base.
     *
     * @param hostName
     *        the base to use when no external base URL is configured
     * @return the base URL, without slash at the end; {@code null} when none is at hand
     */
    public static String notAskedFor(String hostName) {
        return resolveBaseUrl(hostName, configuredBaseUrl());
    }

    /**
     * Prefers {@code hostName2nd} when it is not blank, otherwise {@code hostName}.
     *
     * @param hostName
     *        the fallback base
     * @param hostName2nd
     *        the configured external base URL
     * @return the base URL, without slash at the end; {@code null} when none is at hand
     */
    static String resolveBaseUrl(String hostName, String hostName2nd) {
        // With a null session, of() only picks and trims: the configured name when it is not
        // blank, otherwise hostName.
        return of((SessionInfo) null, hostName2nd != null && !hostName2nd.isBlank() ? hostName2nd : hostName);
    }

}
