package com.galvedor.jetty;

import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.Request;

/**
 * Request wrapper that makes downstream handlers see the given URI instead of the original one.
 */
final class RequestUriWrapper extends Request.Wrapper {

	private final HttpURI uri;
	private final String rawUri;

	/**
	 * Constructor.
	 * @param request the request to be wrapped
	 * @param uri the URI mapped to the request
	 * @param rawUri the raw URI
	 */
	RequestUriWrapper(Request request, HttpURI uri, String rawUri) {
		super(request);
		this.uri = uri;
		this.rawUri = rawUri;
	}

	@Override
	public HttpURI getHttpURI() {
		return uri;
	}

}
