package com.galvedor;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The mode this process runs in: the designer, or one of the server modes.
 */
public enum RunMode {

	/** The designer (and the command-line tools that build applications). */
	DESIGNER,
	/** The server. */
	SERVER,
	/** The server, run to develop applications. */
	SERVER_DEVELOPMENT,
	/** The server as the load balancer of a hub. */
	LOAD_BALANCING_SERVER;

	/**
	 * The configuration of the web services that the process calls.
	 */
	public interface IWebServiceConfigurator {

		/**
		 * @return the proxy to reach the URL, or {@link Proxy#NO_PROXY}
		 */
		Proxy getProxy(URL url);
	}

	private static volatile RunMode current;

	/** The proxies of the default ProxySelector, as the system properties set them. */
	private static final IWebServiceConfigurator SYSTEM_PROXY = url -> {
		try {
			final List<Proxy> proxies = ProxySelector.getDefault().select(url.toURI());
			return proxies.isEmpty() ? Proxy.NO_PROXY : proxies.get(0);
		} catch (URISyntaxException | RuntimeException e) {
			return Proxy.NO_PROXY;
		}
	};

	/**
	 * @return the current mode, null if none is set
	 */
	public static RunMode getCurrent() {
		return current;
	}

	public static void setRunMode(RunMode mode) {
		current = mode;
	}

	/**
	 * Sets the mode with the executor of the UI thread of the designer; the server has
	 * no UI thread, so the executor is not used here.
	 */
	public static void setRunMode(RunMode mode, Executor uiExecutor) {
		current = mode;
	}

	/**
	 * Sets the load-balancing server mode.
	 */
	public static void setLoadBalancingServerMode() {
		current = LOAD_BALANCING_SERVER;
	}

	/**
	 * @return whether running as a server, in any of the server modes
	 */
	public static boolean isAnyServerRunMode() {
		final RunMode mode = current;
		return mode == SERVER || mode == SERVER_DEVELOPMENT || mode == LOAD_BALANCING_SERVER;
	}

	/**
	 * @return whether running as a server to develop applications
	 */
	public static boolean isServerRunDevelopmentMode() {
		return current == SERVER_DEVELOPMENT;
	}

	public static boolean isDesignerRunMode() {
		return current == DESIGNER;
	}

	/**
	 * @return the configuration of the web services: the proxies of the system
	 */
	public static IWebServiceConfigurator getWebServiceConfigurator() {
		return SYSTEM_PROXY;
	}
}
