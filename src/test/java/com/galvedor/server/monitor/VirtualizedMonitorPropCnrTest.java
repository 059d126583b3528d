/*
 * Drives a VirtualizedMonitorEndPoint with a client-side monitor tree over a TextLink. Monitor
 * encodes its property manager's send transaction in Base64 and passes it to onCommData. It
 * decodes what the end point queues on link.sent, handling each transaction by its type byte. The
 * test goes through these request and answer rounds in order: plug-in names, browsable clients
 * (settings, server type, end points), then an end point the server reports as created.
 */
package com.galvedor.server.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.Utilities;
import com.galvedor.WriteCache;
import com.galvedor.comm.ITransactionCreator;
import com.galvedor.nio.TextLink;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.PasswordProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.JettyRunConfiguration;
import com.galvedor.server.ServerShell;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VirtualizedMonitorPropCnrTest {

	/** The remote monitor: its own tree, sent to and updated by the end point. */
	private static final class Monitor implements IVirtualizedMonitor, ITransactionCreator {
		/**
		 * The monitor's own manager, cache, string table and root; cnr has this monitor as its
		 * IVirtualizedMonitor, so the callbacks below record what arrives.
		 */
		final PropMgr mgr = new PropFactory(1).createPropertyManager(1, null);
		final WriteCache cache = new WriteCache(100, 3, 50);
		/**
		 * Kept across calls to receive, so every incoming transaction is read against the same
		 * map.
		 */
		final HashMap<Integer, String> strings = new HashMap<>();
		final ClientProps root = mgr.createClientRootContainer(null);
		final VirtualizedMonitorPropCnr cnr = new VirtualizedMonitorPropCnr(Atom.get("monitor"), this);
		String plugins;
		boolean populated;

		public void onServerPlugins(String p) {
			plugins = p;
		}

		public void onVMPopulated() {
			populated = true;
		}

		public SendTransaction createTransaction() {
			return new SendTransaction(cache);
		}

		void sendTo(VirtualizedMonitorEndPoint endPoint, TextLink link) {
			// getSendTransaction collects the monitor tree's pending changes, through
			// createTransaction on this monitor.
			endPoint.onCommData(link, Utilities.encodeBase64(mgr.getSendTransaction(this).getData()));
		}

		/** Applies what the end point sends until the condition holds. */
		void receiveUntil(BooleanSupplier condition, TextLink link) throws InterruptedException {
			while (!condition.getAsBoolean()) {
				// Waits up to 10 s for each message from the end point; null means none came, and
				// the test fails.
				final String data = link.sent.poll(10, TimeUnit.SECONDS);
				assertNotNull(data, "nothing more from the end point");
				receive(data);
			}
		}

		void receive(String data) {
			final ReadTransaction all = ReadTransaction.from(Utilities.decodeBase64(data), strings);
			// One message can hold several transactions; each begins with a type byte: 0 manager
			// data, 3 updates under root, 6 removals, and any other fails the test.
			for (ReadTransaction r; (r = all.readTransaction()) != null;) {
				switch (r.readByte()) {
				case 0 -> mgr.readPropMgrData(r);
				case 3 -> mgr.processUpdateTrans(root, r);
				case 6 -> mgr.processRemoveEvent(r);
				default -> throw new AssertionError();
				}
			}
		}
	}

	@Test
	void theEndPointAnswersTheMonitorsEvents(@TempDir Path dir) throws Exception {
		final ServerShell shell = new JettyRunConfiguration(dir.toFile(), null);
		final PasswordProp secret = new PasswordProp(Atom.get("pw"), "hidden");
		secret.setPropSecret(true);
		shell.getServerSettings().addProp(secret);
		final TextLink link = new TextLink();
		final VirtualizedMonitorEndPoint endPoint = new VirtualizedMonitorEndPoint(7L, link, shell);
		final Monitor monitor = new Monitor();
		// The container goes under the root before the first send, so that send carries it to the
		// end point.
		monitor.root.addProp(monitor.cnr);
		try {
			monitor.sendTo(endPoint, link);

			// 1 asks for the plug-ins, 2 answers them
			monitor.cnr.requestServerPlugins();
			monitor.sendTo(endPoint, link);
			monitor.receiveUntil(() -> monitor.plugins != null, link);
			assertEquals(shell.getPropertyFactory().getPlugInNames(), monitor.plugins);

			// 3 asks for the settings without secrets, the server type and the end points; 4 tells
			// they are there
			monitor.cnr.requestBrowsableClients();
			monitor.sendTo(endPoint, link);
			monitor.receiveUntil(() -> monitor.populated, link);
			// For this JettyRunConfiguration shell, the monitor expects server type 1.
			assertEquals(1, monitor.cnr.getInt("serverType"));
			final PropCnr settings = monitor.cnr.getProp(Atom.SETTINGS, PropCnr.class);
			// The secret arrives as an empty string, while the server's own prop keeps "hidden".
			assertEquals("", settings.getString("pw"));
			assertEquals("hidden", secret.getString());
			final EndPointsPropCnr endPoints = monitor.cnr.getProp("endPoints", EndPointsPropCnr.class);
			assertNotNull(endPoints);

			// the end points the server tells of reach the monitor's list
			final VirtualizedMonitorPropCnr serverSide = endPoint.getProperties().getAllProps(VirtualizedMonitorPropCnr.class)[0];
			serverSide.onEndPointCreated(endPoint);
			monitor.receiveUntil(() -> endPoints.getProp(EndPointPropCnr.forEndPoint(endPoint)) != null, link);
			// The entry is keyed by EndPointPropCnr.forEndPoint, and for this end point it carries
			// the type "Server Monitor".
			assertEquals("Server Monitor", endPoints.getProp(EndPointPropCnr.forEndPoint(endPoint), PropCnr.class).getString("type"));
		}
		finally {
			// Both are disposed in finally, so a failed wait does not leave the end point or the
			// shell running.
			endPoint.dispose();
			shell.dispose();
		}
	}
}
