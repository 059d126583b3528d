package com.galvedor.server.push.engine.http;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The HTTP servlet for the push API, mounted on "/iizi-push/*": it maps the operation from the path onto
 * {@link PushHttpHandler#handle}, which writes the JSON reply, and answers OPTIONS with the allowed methods. All
 * policy (authentication, privileges, validation) belongs to the handler.
 *
 * @see PushHttpHandler
 */
public final class PushServlet extends HttpServlet {

	private static final long serialVersionUID = 1l;

	/**
	 * The path specification of the servlet.
	 */
	public static final String PATH_SPEC = "/" + PushWire.DATA_IIZI + "-push/*";

	/**
	 * The path prefix of the servlet.
	 */
	public static final String PREFIX = "/" + PushWire.DATA_IIZI + "-push/";

	/**
	 * The operation paths the servlet recognizes, defined once in its {@link PushWire}.
	 */
	public static final String[] TARGETS = PushWire.OPERATIONS.toArray(new String[0]);

	/**
	 * The handler molding the engine onto HTTP.
	 */
	private final PushHttpHandler handler;

	/**
	 * Create the servlet.
	 *
	 * @param handler the handler molding the engine onto HTTP
	 */
	public PushServlet(PushHttpHandler handler) {
		if (handler == null)
			throw new NullPointerException("handler");
		this.handler = handler;
	}

	/**
	 * Map a request path to an operation: the single segment after the slash, and it must be a known operation.
	 *
	 * @param pathInfo the path info of the request
	 * @return the operation or {@code null} if the path is not an operation of the iizi push API
	 */
	static String operationFromPath(String pathInfo) {
		// The path must be exactly one non-empty segment. "/push" gives push; "/", "push",
		// "/push/" and "/push/x" give null, as does any name outside TARGETS.
		if (pathInfo == null || pathInfo.length() < 2 || pathInfo.charAt(0) != '/' || pathInfo.indexOf('/', 1) >= 0)
			return null;
		final String Operation = pathInfo.substring(1);
		for (final String Target : TARGETS)
			if (Target.equals(Operation))
				return Operation;
		return null;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The content type with its charset is set before getWriter, because the writer takes its
		// encoding at that call.
		response.setContentType("application/json;charset=utf-8");
		final PrintWriter Writer = response.getWriter();
		// A null operation is passed on as well, and the handler is left to answer it.
		handler.handle(operationFromPath(request.getPathInfo()), request, response, Writer);
	}

	@Override
	protected void doOptions(HttpServletRequest request, HttpServletResponse response) {
		// No body is written. Methods other than POST and OPTIONS fall to HttpServlet, which
		// answers them itself.
		response.setHeader("Allow", "POST, " + "OPTIONS");
		response.setStatus(HttpServletResponse.SC_OK);
	}
}
