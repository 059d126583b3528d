/*
 * Checks the session layer over a TransactionComm bound to a TextLink. The first packet gives the
 * client its session ID, the dormant time and a reconnect token. The serial on each client packet
 * decides whether its transaction is processed, dropped or ends the session. A closed link leaves
 * the session paused until a reconnection with the current token takes it over or the dormant time
 * runs out. Processor records each callback so its order can be checked.
 */
package com.galvedor.comm.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.Utilities;
import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.TransactionComm;
import com.galvedor.nio.TextLink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class SessionTransMgrTest {

	/** Records what the session tells its application. */
	private static final class Processor implements ITransactionProcessor {
		final List<String> events = new CopyOnWriteArrayList<>();
		/**
		 * Set by onReconnected; it is volatile so that the test sees the last write.
		 */
		volatile SessionTransMgr reconnectedTo;

		public void onConnection(SessionTransMgr transMgr) {
			events.add("connection");
		}

		public void onPause(SessionTransMgr transMgr) {
			events.add("pause");
		}

		public void onReconnected(SessionTransMgr transMgr) {
			reconnectedTo = transMgr;
			events.add("reconnected");
		}

		public void onDisposed(SessionTransMgr transMgr) {
			events.add("disposed");
		}

		public void processTransaction(SessionTransMgr transMgr, ReadTransaction trans) {
			// Records only the first byte of each transaction, which the tests use as its code.
			events.add("code " + trans.readByte());
		}
	}

	/** Connects a manager to a new link. */
	private static TransactionComm connect(SessionTransMgr transMgr, TextLink link) {
		// Makes the manager the listener of the comm, sets the link as its socket and then reports
		// it connected, after which the manager's first packet is waiting on the link.
		TransactionComm comm = new TransactionComm(new SessionCommListener(transMgr), 0, 0, 0, false);
		comm.setWebSocket(link, null);
		comm.onCommConnected(link);
		return comm;
	}

	/** The records of a packet the server sent: its serial, then its transactions. */
	private static List<ReadTransaction> records(String packet) {
		// The packet is base64 text; the first record read is the serial, and each later one is a
		// transaction.
		ReadTransaction all = ReadTransaction.from(Utilities.decodeBase64(packet), new HashMap<>());
		List<ReadTransaction> records = new ArrayList<>();
		for (ReadTransaction r; (r = all.readTransaction()) != null;) {
			records.add(r);
		}
		return records;
	}

	/** Sends a packet of the client: its serial and one transaction of the bytes given. */
	private static void clientSends(TransactionComm comm, TextLink link, int serial, int... bytes) {
		SendTransaction packet = new SendTransaction();
		// The serial goes first as an unsigned two-byte value, before the transaction.
		packet.appendUShort(serial);
		SendTransaction transaction = new SendTransaction();
		for (int b : bytes) {
			transaction.appendByte(b);
		}
		packet.append(transaction);
		comm.onCommData(link, Utilities.encodeBase64(packet.getData()));
	}

	@Test
	void aClientReconnectsToItsDormantSessionWithItsTokenOnly() {
		Processor processor = new Processor();
		SessionTransMgr transMgr = new SessionTransMgr(processor);
		TextLink link = new TextLink();
		TransactionComm comm = connect(transMgr, link);

		// The client gets its session ID, the dormant time and its reconnect token
		List<ReadTransaction> init = records(link.sent.poll());
		// The first packet has serial 0.
		assertEquals(0, init.get(0).readUShort());
		ReadTransaction management = init.get(1);
		// Management messages here start with byte 127, followed by 10 on a first connection and
		// 11 on a reconnection, as below.
		assertEquals(127, management.readByte());
		assertEquals(10, management.readByte());
		String id = management.readString();
		// getDormantTimeout is in milliseconds, so the client is sent seconds.
		assertEquals(SessionMgr.getInstance().getDormantTimeout() / 1000, management.readUnsigned());
		String token = management.readString();
		assertEquals(List.of("connection"), processor.events);
		// The ID is registered, so lookup finds this session.
		assertSame(transMgr.getSession(), SessionID.lookup(id));

		// A transaction of the client reaches the application, and the server's carry the serial
		clientSends(comm, link, 1, 42);
		assertEquals("code 42", processor.events.get(1));
		SendTransaction out = transMgr.createTransaction();
		out.appendByte(7);
		assertTrue(transMgr.sendTransaction(out));
		// The server's packet carries the last serial received from the client, here 1.
		assertEquals(1, records(link.sent.poll()).get(0).readUShort());

		// The link is paused: the session stays, dormant
		comm.onCommClosed(link, 4000, null);
		assertTrue(transMgr.isPaused());
		assertEquals("pause", processor.events.get(2));

		// Without the token, the session is not taken
		TextLink tokenless = new TextLink();
		connect(SessionTransMgr.createReconnectionInstance(null, id, 2, null), tokenless);
		// The link without a token is closed, and the dormant session stays paused.
		assertTrue(tokenless.isClosed());
		assertTrue(transMgr.isPaused());

		// The client comes back over a new link, with its token, having received serial 1
		assertTrue(SessionTransMgr.isReconnectionInstance(id, token, null));
		SessionTransMgr reconnection = SessionTransMgr.createReconnectionInstance(null, id, 2, token);
		// The reconnection takes over the old session's processor before its link connects.
		assertSame(processor, reconnection.getProcessor());
		TextLink link2 = new TextLink();
		TransactionComm comm2 = connect(reconnection, link2);
		ReadTransaction answer = records(link2.sent.poll()).get(1);
		assertEquals(127, answer.readByte());
		assertEquals(11, answer.readByte());
		// The answer repeats the 2 given to createReconnectionInstance, then a 0, then a fresh
		// token.
		assertEquals(2, answer.readUShort());
		assertEquals(0, answer.readUnsigned());
		String newToken = answer.readString();
		// Each reconnection issues a new token, which makes the old one stale.
		assertNotEquals(token, newToken);

		// The client acknowledges: the session continues over the new link
		clientSends(comm2, link2, 0, 127, 11);
		// After the client's acknowledgement, the processor, the ID lookup and the connected state
		// all move to the reconnection.
		assertSame(reconnection, processor.reconnectedTo);
		assertSame(reconnection, SessionID.lookup(id).getTransactionManager());
		assertTrue(reconnection.isConnected());
		// Serial 2 follows the one given at reconnection, so this transaction reaches the
		// application.
		clientSends(comm2, link2, 2, 43);
		assertEquals("code 43", processor.events.get(processor.events.size() - 1));

		// The old token is stale: its reconnection is refused when its link connects
		assertFalse(SessionTransMgr.isReconnectionInstance(id, token, null));
		SessionTransMgr stale = SessionTransMgr.createReconnectionInstance(null, id, 3, token);
		// A stale token gets no processor when it is created, and its link is closed with 4001
		// once it connects; the live reconnection stays connected.
		assertNull(stale.getProcessor());
		TextLink link3 = new TextLink();
		connect(stale, link3);
		assertEquals(4001, link3.closeCode);
		assertTrue(reconnection.isConnected());
		// Disposing ends the session, and with it the registration of its ID.
		reconnection.dispose(true);
	}

	@Test
	void aDormantSessionEndsAfterTheDormantTime() {
		Processor processor = new Processor();
		SessionTransMgr transMgr = new SessionTransMgr(processor);
		TextLink link = new TextLink();
		TransactionComm comm = connect(transMgr, link);
		String id = transMgr.getSessionID();
		// Closing with 1006 also leaves the session paused rather than ended.
		comm.onCommClosed(link, 1006, null);
		assertTrue(transMgr.isPaused());

		long dormant = SessionMgr.getInstance().getDormantTimeout();
		// checkTimeouts takes the current time as an argument, so the test moves time forward
		// without waiting: at half the dormant time the session stays, and one millisecond past
		// the full time it ends.
		transMgr.checkTimeouts(System.currentTimeMillis() + dormant / 2, SessionMgr.HEARTBEAT_INTERVAL, dormant, -1);
		assertSame(transMgr.getSession(), SessionID.lookup(id));
		transMgr.checkTimeouts(System.currentTimeMillis() + dormant + 1, SessionMgr.HEARTBEAT_INTERVAL, dormant, -1);
		assertTrue(transMgr.isDisconnected());
		assertEquals("disposed", processor.events.get(processor.events.size() - 1));
		assertNull(SessionID.lookup(id));
		// The ID is remembered as disposed, and no reconnection can reach it.
		assertTrue(SessionID.isDisposedID(id));
		assertFalse(SessionTransMgr.isReconnectionInstance(id, null, null));
	}

	@Test
	void aTransactionResentAfterAReconnectionIsDroppedAndAMissingOneEndsTheSession() {
		Processor processor = new Processor();
		SessionTransMgr transMgr = new SessionTransMgr(processor);
		TextLink link = new TextLink();
		TransactionComm comm = connect(transMgr, link);
		clientSends(comm, link, 1, 5);
		// The same serial sent twice is processed once; the second copy is dropped.
		clientSends(comm, link, 1, 5);
		assertEquals(List.of("connection", "code 5"), processor.events);
		assertTrue(transMgr.isConnected());

		// Serial 2 never arrived
		clientSends(comm, link, 3, 6);
		assertTrue(transMgr.isDisconnected());
		assertEquals(List.of("connection", "code 5", "disposed"), processor.events);
	}
}
