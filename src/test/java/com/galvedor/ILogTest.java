package com.galvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.channels.ClosedChannelException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ILogTest {

	@Test
	void placeholdersExtraParametersAndLevels() {
		final List<LogEntry> entries = new CopyOnWriteArrayList<>();
		Loggers.setRedirector(entries::add);
		try {
			ILog.WARNING(ILogTest.class, "Resource \"{}\" at \"{}\" refused", "a.txt", "/root", "extra", new IOException("boom"));
			ILog.FINE(ILogTest.class, "not logged at the default level");
			ILog.setLogLevel(5);
			ILog.log(5, "<endpoint>", "client says {}");
			ILog.setLogLevel(3);
			assertEquals(2, entries.size());
			final LogEntry warning = entries.get(0);
			assertEquals(2, warning.level);
			assertEquals("ILogTest", warning.originator);
			final String[] lines = warning.msg.split("\n");
			assertEquals("Resource \"a.txt\" at \"/root\" refused", lines[0]);
			assertEquals("extra", lines[1]);
			assertEquals("java.io.IOException: boom", lines[2]);
			assertTrue(lines[3].trim().startsWith("at "));
			assertEquals("client says {}", entries.get(1).msg);
		} finally {
			Loggers.setRedirector(null);
		}
	}

	@Test
	void remoteCloseAndNetworkFailureLookAtTheCauses() {
		assertTrue(ILog.isRemoteClose(new RuntimeException(new IOException("Connection reset by peer"))));
		assertTrue(ILog.isRemoteClose(new ClosedChannelException()));
		assertFalse(ILog.isRemoteClose(new ConnectException("Connection refused")));
		assertTrue(ILog.isNetworkFailure(new IOException(new ConnectException("Connection refused"))));
		assertFalse(ILog.isNetworkFailure(new IOException("disk full")));
		assertEquals("IOException: a (cause ConnectException: b)", ILog.brief(new IOException("a", new ConnectException("b"))));
	}
}
