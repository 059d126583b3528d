/*
 * An in-memory IWebSocketComm for tests that deals only in text frames. Every state query reads
 * closeCode alone: zero means connected, any other value means closed, and there is no connecting
 * or closing phase.
 */
package com.galvedor.nio;

import com.galvedor.comm.State;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * For tests: a link in text frames held in memory. What the server sends is queued, and the close
 * code kept.
 */
public class TextLink implements IWebSocketComm {
	/**
	 * Unbounded, so send never blocks, and a test thread can poll it with a timeout.
	 */
	public final BlockingQueue<String> sent = new LinkedBlockingQueue<>();
	/**
	 * Volatile so a close on one thread is seen by state checks on another; zero until the first
	 * close.
	 */
	public volatile int closeCode;
	// @formatter:off
	public boolean isCompressionSupported() { return false; }
	public void open() {}
	public State getState() { return closeCode == 0 ? State.CONNECTED : State.CLOSED; }
	public boolean isConnecting() { return false; }
	public boolean isConnected() { return closeCode == 0; }
	public boolean isClosing() { return false; }
	public boolean isClosed() { return closeCode != 0; }
	/**
	 * The no-argument close uses 1000, the WebSocket code for a normal closure, so isClosed turns
	 * true; a close with code 0 would leave the link counted as connected.
	 */
	public void close() { close(1000, null); }
	public void close(int code, String reason) { closeCode = code; }
	public boolean close(boolean waitForComplete) { close(); return true; }
	public void setSubProtocol(String subProtocol) {}
	public String getSubProtocol() { return null; }
	public boolean areBinaryDataFramesSupported() { return false; }
	/**
	 * Binary frames are reported as unsupported, and any attempt to send one fails the test.
	 */
	public void send(byte[] data) { throw new AssertionError(); }
	public void send(String str) { sent.add(str); }
	public boolean sendHeartBeat() { return true; }
	public String getDomain() { return "localhost"; }
	public int getPort() { return 0; }
	public boolean isSecure() { return false; }
	public String getRemoteAddr() { return "127.0.0.1"; }
	public String getRemoteHost() { return "localhost"; }
	public SocketAddress getSocketAddress() { return new InetSocketAddress("127.0.0.1", 1); }
	public Object getAttachment() { return null; }
	public void setAttachment(Object attachment) {}
	// @formatter:on
}
