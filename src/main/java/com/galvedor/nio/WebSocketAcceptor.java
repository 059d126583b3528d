package com.galvedor.nio;

import java.util.List;
import java.util.Map;

/**
 * Accepts the WebSocket links the web server receives.
 */
public interface WebSocketAcceptor {

    /**
     * @return The paths on which WebSocket links are accepted.
     */
    String[] getHandledContextPaths();

    /**
     * Tells whether a link is accepted.
     *
     * @param comm The link.
     * @param requestURI The path of the request, with its query.
     * @param headers The headers of the upgrade request, or null when the upgrade has not started yet.
     * @return null when refused; during the upgrade, the {@link WebSocketCommListener} that gets the link's events.
     */
    Object isRequestURIAccepted(IWebSocketComm comm, String requestURI, Map<String, List<String>> headers);
}
