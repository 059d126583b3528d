/*
 * A WebSocket upgrade servlet, registered once at every context path the acceptor reports. It
 * configures Jetty's factory with AcceptingWebSocketCreator and message limits. service screens
 * each request before super.service performs the upgrade. The path must equal a registered context
 * path, and non-upgrade requests are passed on unchanged. The URL domain must match the Host
 * header, and the acceptor must accept a probe socket built with no subprotocol and no headers.
 * The creator repeats that acceptance with the chosen subprotocol and headers. Rejected requests
 * get 404.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.nio.WebSocketAcceptor;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.ee11.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.ee11.websocket.server.JettyWebSocketServletFactory;
import org.eclipse.jetty.ee11.websocket.server.config.JettyWebSocketServletContainerInitializer;

class WebSocketUpgradeServlet extends JettyWebSocketServlet { 
	
	private static final long serialVersionUID = -9210076118806312399L;

	private static final Duration idleTimeout = Duration.ofSeconds(60);
	
	private final WebSocketAcceptor acceptor;
	private final Set<String> contextPaths;
	
	/**
	 * One servlet instance is shared by every holder. With no context paths, registration fails
	 * with InternalError.
	 */
	static void register(ServletContextHandler servletContextHandler, WebSocketAcceptor acceptor) {
		String[] paths = acceptor.getHandledContextPaths();
		if (paths != null && paths.length != 0) {
			WebSocketUpgradeServlet servlet = new WebSocketUpgradeServlet(acceptor, paths);
			for (String path : paths) {
			   servletContextHandler.addServlet(new ServletHolder(servlet), path);
			}
			
			// Sets up Jetty's WebSocket support on the context, which these servlets depend on.
			JettyWebSocketServletContainerInitializer.configure(servletContextHandler, null);
		} else {
			throw new InternalError("No context paths defined");
		}
	}
	
	private WebSocketUpgradeServlet(WebSocketAcceptor acceptor, String[] paths) {
		this.acceptor = acceptor;
		contextPaths = new HashSet<>(Arrays.asList(paths));
	}
	
    @Override
    protected void configure(JettyWebSocketServletFactory factory) {
        factory.setCreator(new AcceptingWebSocketCreator(acceptor));
        factory.setIdleTimeout(idleTimeout);
        // Binary messages are limited to 10,000,000 bytes, while frames are capped at 100,000
        // bytes, so larger outgoing messages are split across frames by auto-fragmenting.
        factory.setMaxBinaryMessageSize(10_000_000);
        // Text frames carry the same data in base64, a third larger.
        factory.setMaxTextMessageSize(13_400_000);
        factory.setMaxFrameSize(100_000);
        factory.setAutoFragment(true);
   }
    
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String uri = RequestTarget.normalize(req.getRequestURI());
		if (WSHelper.DEBUG) {
			ILog.INFO(getClass(), "Service WebSocket upgrade request: " + uri);
		}
		
		String domain = null;
		String hostHeaderDomain = null;
		String message = null;
		boolean denied = false;
		
		// The match uses the normalized path only, before the query is appended, so "/ws/" and
		// "/ws" count as different paths.
		if (!contextPaths.contains(uri)) {
			message = "Not a supported and valid WebSocket request, URL = " + req.getRequestURL();
		} else if (!"websocket".equalsIgnoreCase(req.getHeader("Upgrade"))) {
			// Requests without the Upgrade header are logged with all their headers only if they
			// also lack a version header. Either way they go to the normal servlet handling.
			if (req.getHeader("sec-websocket-version") == null) {
				message = "Not a WebSocket upgrade request, URL = " + req.getRequestURL();
				for (Enumeration<String> headerNames = req.getHeaderNames(); headerNames.hasMoreElements();) {
					String headerName = headerNames.nextElement();
					message += "\n - " + headerName + " = " + req.getHeader(headerName);
				}
				ILog.WARNING(getClass(), message);
			}
			super.service(req, resp);
			return;
		} else { 
			domain = WSHelper.getDomainFromURL(req); 
			hostHeaderDomain = WSHelper.getDomainFromHostHeader(req); 
			if (!domain.equals(hostHeaderDomain)) {
				message = "WebSocket security blocked request: does not match HTTP \"host\" header field, host = " + hostHeaderDomain + ", domain = " + domain + ", URL = " + req.getRequestURL();
			} else {
				String query = req.getQueryString();
				if (query != null) {
					uri += "?" + query;
				}
				
				boolean isSecure = WSHelper.isSecure(req);
				if (WSHelper.DEBUG) {
					ILog.INFO(getClass(), "WebSocket Request isSecure = " + isSecure + " : " + uri);
				}
				
	  			InternalWebSocket next = new InternalWebSocket(null, 
	  														 InternalWebSocket.toSocketAddress(req.getRemoteAddr(), req.getRemotePort()), 
	  														 req.getRemoteAddr(), 
	  														 req.getRemoteHost(), 
	  														 domain, 
	  														 req.getServerPort(),
	  														 isSecure, 
	  														 WSHelper.getPortConfig(req)); 
	  			// Only non-null matters here, unlike the creator, which also requires a
	  			// WebSocketCommListener.
	  			if (acceptor.isRequestURIAccepted(next, uri, null) != null) {
					super.service(req, resp);
					return;
	  			}
	  			if (WSHelper.DEBUG) {
	  				ILog.INFO(getClass(), "Service WebSocket " + req.getRequestURI() + " blocked due to no matching: remote address = " + req.getRemoteAddr()
	  																			  + " remote host = " + req.getRemoteHost()
	  																			  + " domain = " + domain
	  																			  + " server port = " + req.getServerPort()
	  																			  + " isSecure = " + isSecure);
	  			}
  												
				message = "WebSocket security blocked request " + req.getRequestURL();
				denied = next.isSourceDenied();
			}
		}

		// A rejection whose source is denied skips the severe log but still gets the same 404.
		if (!denied) {
			ILog.SEVERE(getClass(), message);
		}
		resp.sendError(HttpServletResponse.SC_NOT_FOUND, message);
	}
	
}
