/*
 * Checks that a client link whose connection failed can be started again and fails the same way. A
 * free port is found and then closed so nothing listens on it. Each failed attempt must end with
 * one onCommClosed call, which the semaphore counts.
 */
package com.galvedor.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.client.IClientInstanceListener;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.PropFactory;

import java.net.ServerSocket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class JettyClientWebSocketInstanceTest {

	@Test
	void aClientWhoseConnectionFailedConnectsAgain() throws Exception {
		int port;
		// The socket closes at the end of the block, leaving a port on which nothing listens.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Semaphore closed = new Semaphore(0);
		JettyClientWebSocketInstance link = new JettyClientWebSocketInstance(new PropFactory(1), "127.0.0.1", port, false, "/none", false, new IClientInstanceListener() {
			// @formatter:off
			@Override public boolean shouldLog(int logLevel) { return false; }
			@Override public void onCommConnected(TransactionComm comm, ClientProps props) { }
			@Override public void updateStates(TransactionComm comm) { }
			@Override public void onBinaryData(int selectFlags, String destination, byte[] content) { }
			@Override public void onCommHeartBeat(TransactionComm comm, long duration) { }
			@Override public void onCommTimeout(TransactionComm comm, boolean isReadTimeout) { }
			@Override public void onCommError(TransactionComm comm, Throwable e) { }
			// Each close releases one permit, so each attempt below must lead to its own close
			// callback.
			@Override public void onCommClosed(TransactionComm comm, int closeCode, String reason) { closed.release(); }
			// @formatter:on
		});
		try {
			link.connect();
			// The failed attempt must report its close within 10 seconds.
			assertTrue(closed.tryAcquire(10, TimeUnit.SECONDS));
			assertTrue(link.isDisconnected());
			// After the failure the link reports itself disconnected, and its state text is
			// "Disconnected".
			assertEquals("Disconnected", link.getState());

			// Nothing listens there: the new attempt fails alike
			link.connect();
			assertTrue(closed.tryAcquire(10, TimeUnit.SECONDS));
		} finally {
			// Disposing in finally releases the link even when an assertion fails.
			link.dispose();
		}
	}
}
