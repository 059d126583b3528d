/*
 * Runs two property managers against each other on one thread. Each Side stands for one end of a
 * connection, and the transactions from getSendTransaction are handed by hand to the other Side's
 * receive. The member builds a client root tree and sends it, then a request and its reply travel
 * through HubServerProp remote events, and the principal's changes are sent back. The second test
 * checks reading a combined stream of transactions on its own.
 */
package com.galvedor.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.WriteCache;
import com.galvedor.comm.ITransactionCreator;
import com.galvedor.server.hub.HubServerProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class PropMgrTest {

	/** One side of a connection: its manager, write cache and string cache. */
	private static final class Side implements ITransactionCreator {
		final PropMgr mgr = new PropFactory(1).createPropertyManager(1, null);
		final WriteCache cache = new WriteCache(100, 3, 50);
		/**
		 * Passed to every ReadTransaction.from and kept across receive calls, so strings cached
		 * while reading one transaction stay available for later ones.
		 */
		final HashMap<Integer, String> strings = new HashMap<>();
		ClientProps root;

		@Override
		public SendTransaction createTransaction() {
			return new SendTransaction(cache);
		}

		/** Applies the transactions of the peer, as the end points dispatch them. */
		void receive(SendTransaction t) {
			// The data can hold several transactions in a row; readTransaction yields one at a
			// time and null after the last.
			final ReadTransaction all = ReadTransaction.from(t.getData(), strings);
			for(ReadTransaction r; (r = all.readTransaction()) != null;) {
				// The first byte of each transaction picks the handler: 0 for manager data, 3 for
				// tree data, 6 for a removal event; any other byte fails the test.
				switch(r.readByte()) {
					case 0 -> mgr.readPropMgrData(r);
					// The first tree transaction creates the root, and later ones apply as updates
					// to it.
					case 3 -> {
						if(root == null)
							root = mgr.createRootContainer(r, null);
						else
							mgr.processUpdateTrans(root, r);
					}
					case 6 -> mgr.processRemoveEvent(r);
					default -> throw new AssertionError();
				}
				// Each handler must consume its whole transaction; bytes left over would mean the
				// reader and the writer disagree on the layout.
				assertEquals(0, r.getRemainingReadSize());
			}
		}
	}

	@Test
	void treeAndItsChangesAndRemoteEventsReachThePeer() throws Exception {
		final Side member = new Side();
		final Side principal = new Side();
		member.root = member.mgr.createClientRootContainer(null);
		member.root.getClientEnv().put("os.name", "Linux");
		final HubServerProp memberHub = new HubServerProp(HubServerProp.ATOM);
		final PropCnr device = new PropCnr(Atom.DEVICE);
		device.addProp(memberHub);
		member.root.addProp(device);

		principal.receive(member.mgr.getSendTransaction(member));
		assertEquals("Linux", principal.root.getClientEnv().getValue("os.name"));
		final HubServerProp principalHub = HubServerProp.of(principal.root.getProp(Atom.DEVICE, PropCnr.class));
		// Receiving the member's tree leaves the principal with nothing pending, so
		// getSendTransaction returns null.
		assertNull(principal.mgr.getSendTransaction(principal), "changes of the peer are not sent back");

		// A request of the member is answered by the principal through remote events.
		principalHub.setRole(HubServerProp.Role.PRINCIPAL, (id, params) -> principalHub.reply(id, params, true, null, null));
		final List<String> replies = new ArrayList<>();
		memberHub.setRole(HubServerProp.Role.MEMBER, (id, params) -> {});
		final PropCnr params = new PropCnr(Atom.SYSTEM);
		params.setString(HubServerProp.P_MEMBER, "m1");
		memberHub.request(HubServerProp.REMOTE_REGISTER, "register", params, 10_000, (reply, failure) -> replies.add(String.valueOf(failure)));
		// One round trip is enough: the request goes from member to principal, the principal's
		// handler replies at once, and the reply comes back, after which the callback has seen a
		// null failure and no request is pending.
		principal.receive(member.mgr.getSendTransaction(member));
		member.receive(principal.mgr.getSendTransaction(principal));
		assertEquals(List.of("null"), replies);
		assertEquals(0, memberHub.getPendingCount());

		// Changes of the principal reach the member: a value, a new container, a renaming.
		principal.root.getEnvironment().setString("lang", "sv");
		principal.root.addProp(new PropCnr(Atom.get("extra")));
		principal.root.getProp("extra", PropCnr.class).setInt("n", 7);
		// The member's device is read-only here, yet the rename sent by the principal still
		// applies to it, so updates received from the peer are not blocked by that flag.
		device.setPropReadOnly(true);
		principal.root.getProp(Atom.DEVICE, PropCnr.class).getProp(HubServerProp.ATOM).renameProp(Atom.get("hub2"));
		member.receive(principal.mgr.getSendTransaction(principal));
		assertEquals("sv", member.root.getEnvironment().getLanguageCode());
		assertEquals(7, member.root.getProp("extra", PropCnr.class).getInt("n"));
		// The member's existing hub object is renamed in place, not replaced by a new one.
		assertTrue(device.getProp("hub2") == memberHub);
	}

	@Test
	void unreadElementsAreSkippedAndTheirStringsCached() {
		final WriteCache cache = new WriteCache(10, 1, 20);
		final SendTransaction t1 = new SendTransaction(cache);
		t1.appendByte(5);
		t1.appendString("shared");
		t1.appendLong64(42L);
		final SendTransaction t2 = new SendTransaction(cache);
		t2.appendByte(6);
		t2.appendString("shared");
		// Both transactions use the same write cache, and t2 repeats the string of t1 after a
		// different first byte.
		t1.append(t2);

		final ReadTransaction all = ReadTransaction.from(t1.getData(), new HashMap<>());
		final ReadTransaction first = all.readTransaction();
		// getByte only peeks, so the same 5 is then read by readByte.
		assertEquals(5, first.getByte());
		assertEquals(5, first.readByte());
		// Skipping the rest of the first transaction passes over two elements, the string and the
		// long; the string is still cached, so the second transaction can read "shared".
		first.smartSkip(first.getRemainingReadSize());
		assertEquals(2, first.getSmartSkipElements());
		final ReadTransaction second = all.readTransaction();
		assertEquals(6, second.readByte());
		assertEquals("shared", second.readString());
		assertNull(all.readTransaction());
	}
}
