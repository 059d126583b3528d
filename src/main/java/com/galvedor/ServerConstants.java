package com.galvedor;

/**
 * Constants shared by the server's web parts.
 */
public final class ServerConstants {

	private ServerConstants() {}

	/**
	 * The origins of the WebViews of the runtime apps that the builder makes (run.common.CodeModifier):
	 * the "iz://iza" scheme and host of iOS, and the localhost origins of the Android WebView.
	 */
	public static final String[] IIZIRUN_WEBVIEW_ORIGINS = { "iz://iza", "https://localhost", "http://localhost" };

	/** The WebSocket subprotocols the server accepts (the one the server's own WebSocket client sends). */
	public static final String[] WS_PROTOCOLS = { "iizi" };
}
