package com.galvedor.server.api;

import com.galvedor.comm.PortConfig;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the answer to the web server requests of a target path.
 *
 * @see com.galvedor.server.IServer#registerRequestPrinter(String, IWebServerRequestPrinter)
 */
@FunctionalInterface
public interface IWebServerRequestPrinter {

	/**
	 * Answers a request.
	 *
	 * @param config The port configuration the request came on.
	 * @param out Receives the body of the answer.
	 * @param webServerRoot The root directory of the web server.
	 * @param target The target path of the request.
	 */
	void print(PortConfig config, PrintWriter out, String webServerRoot, String target, HttpServletRequest request,
			HttpServletResponse response) throws IOException;
}
