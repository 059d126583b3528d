package com.galvedor.server;

/**
 * A listener to the end points of the server.
 *
 * @see IServer#addEndPointListener(IEndPointListener)
 */
public interface IEndPointListener {

	/**
	 * An end point is created.
	 */
	void onEndPointCreated(IEndPoint endPoint);

	/**
	 * An end point is disposed.
	 */
	void onEndPointDisposed(IEndPoint endPoint);
}
