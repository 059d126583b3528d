/*
 * Decides whether a WebSocket upgrade proceeds, and with which subprotocol. The offered
 * subprotocols are walked in the client's order against ServerConstants.WS_PROTOCOLS. For a
 * supported one, the URL domain must equal the Host header domain. The acceptor is then asked
 * about the normalized path plus query. If the acceptor returns a WebSocketCommListener, the
 * subprotocol is selected, extensions may be cleared, the listener is attached and opened, and the
 * new InternalWebSocket is returned. Otherwise the method returns null.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.ServerConstants;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.nio.WebSocketCommListener;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.List;

import org.eclipse.jetty.ee11.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.ee11.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.ee11.websocket.server.JettyWebSocketCreator;

class AcceptingWebSocketCreator implements JettyWebSocketCreator {
	
	private final WebSocketAcceptor acceptor;
	
	AcceptingWebSocketCreator(WebSocketAcceptor acceptor) {
		this.acceptor = acceptor;
	}

	@Override
	public Object createWebSocket(JettyServerUpgradeRequest request, JettyServerUpgradeResponse response) {
		InternalWebSocket next;
		// The client's offer order sets priority: the first offered protocol that is supported and
		// accepted wins, even if a later offer also matches.
		for (String selected : (List<String>) request.getSubProtocols()) {
  			for (String supported : ServerConstants.WS_PROTOCOLS) {
  				if (supported.equals(selected)) {
  					HttpServletRequest req = request.getHttpServletRequest();
  					String domain = WSHelper.getDomainFromURL(req); 
  					String hostHeaderDomain = WSHelper.getDomainFromHostHeader(req); 
  					// A domain mismatch returns null at once, without trying any remaining offered
  					// subprotocols.
  					if (domain.equals(hostHeaderDomain)) {
						String uri = RequestTarget.normalize(req.getRequestURI());
			  			String query = req.getQueryString();
			  			if (query != null) {
				  			uri += "?" + query;
			  			}
			  			
			  			boolean isSecure = WSHelper.isSecure(req);
			  			next = new InternalWebSocket(supported, 
			  										 request.getRemoteSocketAddress(), 
			  										 req.getRemoteAddr(), 
			  										 req.getRemoteHost(), 
			  										 domain, 
			  										 WSHelper.getClientPort(req), 
			  										 isSecure, 
			  										 WSHelper.getPortConfig(req)); 
			  			if (acceptor.isRequestURIAccepted(next, uri, request.getHeaders()) instanceof WebSocketCommListener listener) {
			  				response.setAcceptedSubProtocol(supported);
			  				if (!WSHelper.extensionsEnabled) {
			  					response.setExtensions(Collections.emptyList());
			  				}
			  				
			  				next.setListener(listener);
			  				listener.onCommOpen(next);
			  				return next;
			  			} else {
			  				// This leaves only the inner loop, so a rejection by the acceptor
			  				// moves on to the next subprotocol the client offered.
			  				break;
			  			}
  					} else {
  						ILog.SEVERE(getClass(), "WebSocket request does not match HTTP \"host\" header field: host = " + hostHeaderDomain + ", URL = " + req.getRequestURL());
  						return null;
  					}
  				}
  			}
  		}
		return null;
	}

}
