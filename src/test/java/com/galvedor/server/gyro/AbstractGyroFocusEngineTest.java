/*
 * Checks AbstractGyroFocusEngine through Engine, a subclass that lets every component take the
 * focus and has no fallback. The first test builds a VirtualSpace whose class is Pages, with
 * groups a and b, and virtualizes it so the @OnVSFocus methods of Pages hear focus changes on the
 * copy. It moves the focus from a to b, first under a veto listener that refuses b and then
 * without it. The owner's onFocusChanged and the Pages lists record which changes took place. The
 * second test gives the veto as the per-call listener argument instead.
 */
package com.galvedor.server.gyro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.api.vs.OnVSFocus;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSFocusEvent;
import com.galvedor.gyro.FocusEvent;
import com.galvedor.gyro.FocusVetoException;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VirtualSpace;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AbstractGyroFocusEngineTest {

	@VS(ref = "pages")
	public static class Pages {
		/**
		 * The list is static and shared by every Pages instance, so each test clears it before
		 * use.
		 */
		static final List<String> told = new ArrayList<>();

		@OnVSFocus(name = "a")
		public void onA(VSFocusEvent e) {
			told.add((e.isFocusGained() ? "a gained from " : "a lost to ") + (e.getOpposite() != null ? e.getOpposite().getPropName() : null));
		}

		@OnVSFocus(name = "b")
		public void onB(VSFocusEvent e) {
			told.add((e.isFocusGained() ? "b gained from " : "b lost to ") + (e.getOpposite() != null ? e.getOpposite().getPropName() : null));
		}
	}

	/** The engine of a session whose components may all have the focus. */
	static final class Engine extends AbstractGyroFocusEngine<VirtualSpace> {
		Engine(IGyroFocusEngineOwner owner) {
			super(owner);
		}

		@Override
		public boolean hasCommonFocus() {
			return true;
		}

		@Override
		IFocusComp findFocusFallback(IFocusComp comp) {
			return null;
		}

		@Override
		void checkFocusable(PropCnr comp) {
			// every component may have it
		}

		@Override
		void beforeFocusChange(IFocusComp comp) {
			// nothing to keep
		}
	}

	@Test
	void focusMovesBetweenComponentsUnlessAVetoListenerRefuses() throws Exception {
		final VirtualSpace vs = new VirtualSpace(Atom.get("pages"));
		vs.addProp(new ClassReference(VirtualSpace.CLASS, Pages.class.getName()));
		vs.addProp(new VSGroup(Atom.get("a")));
		vs.addProp(new VSGroup(Atom.get("b")));
		// An empty list means prepare found no problems with the class reference or the groups.
		assertEquals(List.of(), vs.prepare(() -> getClass().getClassLoader()));
		final VirtualSpace copy = vs.virtualize(null);
		// The participants holder learns of the copy, which is what makes the Pages handlers
		// receive focus events on a and b.
		vs.getParticipantsHolder().onVirtualSpaceVirtualized(copy, null);
		final VSGroup a = copy.getGroup("a"), b = copy.getGroup("b");

		final List<String> owned = new ArrayList<>();
		final Engine engine = new Engine(new IGyroFocusEngineOwner() {
			@Override
			public void onFocusVetoChange(FocusEvent event) {
				// no objection
			}

			@Override
			public void onFocusChanged(IFocusComp newFocus, IFocusComp oldFocus, IGProp<?> prop, boolean isNewCnr, boolean isHistoryEntry) {
				owned.add(newFocus.getPropName());
			}
		});
		Pages.told.clear();

		// requestFocusEx returns true when the focus changed; there was no focus before.
		assertTrue(engine.requestFocusEx(a, null, false, null));
		final com.galvedor.gyro.IFocusVetoListener veto = e -> {
			if(e.source == b)
				throw new FocusVetoException(b, "not now");
		};
		engine.addFocusVetoListener(veto);
		// The veto escapes requestFocusEx as a FocusVetoException, while the focus stays on a.
		assertThrows(FocusVetoException.class, () -> engine.requestFocusEx(b, null, false, null));
		assertSame(a, engine.getCurrentFocus(), "a refused change keeps the focus");
		engine.removeFocusVetoListener(veto);
		// Once the listener is removed, requestFocus returns null for a change that went through.
		assertEquals(null, engine.requestFocus(b, null, false, null));

		assertSame(b, engine.getCurrentFocus());
		// The vetoed attempt never reached onFocusChanged, so the owner saw only two changes.
		assertEquals(List.of("a", "b"), owned);
		// The first gain has no opposite, so it prints null. a is told it lost the focus before b
		// is told it gained it.
		assertEquals(List.of("a gained from null", "a lost to b", "b gained from a"), Pages.told);
	}

	@Test
	void aVetoOfThePerCallListenerKeepsTheFocus() {
		final VSGroup b = new VSGroup(Atom.get("b"));
		final Engine engine = new Engine(new IGyroFocusEngineOwner() {
			@Override
			public void onFocusVetoChange(FocusEvent event) {
				// no objection
			}

			@Override
			public void onFocusChanged(IFocusComp newFocus, IFocusComp oldFocus, IGProp<?> prop, boolean isNewCnr, boolean isHistoryEntry) {
				// not reached
			}
		});
		// b belongs to no virtual space and no engine listener is added, so only the listener
		// passed with the call can refuse.
		assertThrows(FocusVetoException.class, () -> engine.requestFocusEx(b, null, false, e -> {
			throw new FocusVetoException(b, "not now");
		}));
		assertSame(null, engine.getCurrentFocus(), "a refused change keeps the focus");
	}
}
