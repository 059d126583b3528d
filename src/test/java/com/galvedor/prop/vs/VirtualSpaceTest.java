/*
 * Tests virtual spaces bound to application classes. A space built under a root with a class
 * reference is prepared, then copied for a session with virtualize. The copy then calls the bound
 * class's create, change and action handlers. The test also checks the order in which create
 * handlers run, that prepare reports a handler naming a component the space lacks, and how a table
 * tells its listeners about row selections.
 */
package com.galvedor.prop.vs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.carpooling.vs.FindARide;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class VirtualSpaceTest {

	/** The root of an application's tree, named "CarPooling:" in references. */
	static final class AppRoot extends PropCnr {
		AppRoot() {
			super(Atom.get("app"));
		}

		@Override
		public boolean isPropRoot() {
			return true;
		}

		@Override
		public String getRootName(GProp<?> context) {
			return "CarPooling:";
		}
	}

	/** An application session; the copies only keep it for their events. */
	static final IAppSessionGyro SESSION = (IAppSessionGyro)Proxy.newProxyInstance(IAppSessionGyro.class.getClassLoader(), new Class<?>[] { IAppSessionGyro.class },
			(proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);

	/**
	 * Puts a virtual space container under root, then the named space inside it with a class
	 * reference to bound, then the given children, and returns the space.
	 */
	static VirtualSpace space(String name, Class<?> bound, PropCnr root, GProp<?>... children) throws Exception {
		final PropCnr vsCnr = new PropCnr(Atom.VIRTUALSPACE);
		root.addProp(vsCnr);
		final VirtualSpace vs = new VirtualSpace(Atom.get(name));
		vsCnr.addProp(vs);
		vs.addProp(new ClassReference(VirtualSpace.CLASS, bound.getName()));
		for(final GProp<?> c : children)
			vs.addProp(c);
		return vs;
	}

	/**
	 * Adds the children to c and returns c itself, so components can be nested within one
	 * expression.
	 */
	static <C extends VSComponent> C comp(C c, GProp<?>... children) throws Exception {
		for(final GProp<?> child : children)
			c.addProp(child);
		return c;
	}

	@Test
	void findARideIsBoundToTheSessionCopyOfItsSpace() throws Exception {
		final AppRoot root = new AppRoot();
		final VirtualSpace vs = space("FindARide", FindARide.class, root,
				comp(new VSGroup(Atom.get("FindARide")), new VSField(Atom.get("departure")), new VSField(Atom.get("arrival")), new VSField(Atom.get("date")), new VSAction(Atom.get("swap"))),
				new VSAction(Atom.get("foundARide")));
		// prepare returns the errors it finds in the handlers and is given the class loader
		// through a supplier.
		assertEquals(List.of(), root.prepare(() -> getClass().getClassLoader()));

		final VirtualSpace copy = vs.virtualize(SESSION);
		// The create handlers are expected to have run for the copy once the participants holder
		// is told of it.
		vs.getParticipantsHolder().onVirtualSpaceVirtualized(copy, SESSION);

		// @OnVSCreate("") set today's date and applied the enable rules to the empty route
		assertInstanceOf(FindARide.class, copy.getClassReferenceRuntimeInstance());
		assertEquals(LocalDate.now().toString(), copy.getField("FindARide/date").get_String());
		assertFalse(copy.getAction("FindARide/swap").isEnabled());
		assertFalse(copy.getAction("foundARide").isEnabled());
		// A disabled action does not run: invokeExecute returns the reason as text. It returns
		// null when the handler runs.
		assertEquals("Action is disabled", copy.getAction("FindARide/swap").invokeExecute(null));
		// Only the copy changes; the space under the root keeps its empty field.
		assertTrue(vs.getField("FindARide/date").isNull(), "the application's space is not changed");

		// setting the fields fires @OnVSChanges at once
		copy.getField("FindARide/departure").set_String("Lyon");
		assertFalse(copy.getAction("FindARide/swap").isEnabled());
		copy.getField("FindARide/arrival").set_String("Paris");
		assertTrue(copy.getAction("FindARide/swap").isEnabled());
		assertTrue(copy.getAction("foundARide").isEnabled());

		// the action runs its @OnVSAction handler
		assertNull(copy.getAction("FindARide/swap").invokeExecute(null));
		assertEquals("Paris", copy.getField("FindARide/departure").get_String());
		assertEquals("Lyon", copy.getField("FindARide/arrival").get_String());
	}

	@VS(ref = "CarPooling:/vs/order")
	public static class Ordered {
		/**
		 * The list is static and shared by every test in the run, so the test clears it before
		 * virtualizing.
		 */
		static final List<String> calls = new ArrayList<>();

		@OnVSCreate(name = "page/name")
		public void onName(VSCreateEvent e) {
			calls.add("page/name");
		}

		@OnVSCreate(name = "page")
		public void onPage(VSCreateEvent e) throws Exception {
			calls.add("page");
			// The exception must not stop the child's handler after it, as the recorded order
			// shows.
			throw new Exception("logged, not passed on");
		}

		@OnVSCreate(name = "")
		public void onSpace(VSCreateEvent e) {
			calls.add("");
		}

		/**
		 * The order space has no action named missing, so prepare reports this method as its one
		 * error.
		 */
		@OnVSAction(name = "missing")
		public void onMissing(VSActionEvent e) {
			calls.add("missing");
		}
	}

	@Test
	void createHandlersRunSpaceFirstThenParentsBeforeChildrenAndBadHandlersAreReported() throws Exception {
		final AppRoot root = new AppRoot();
		final VirtualSpace vs = space("order", Ordered.class, root, comp(new VSGroup(Atom.get("page")), new VSField(Atom.get("name"))));
		final List<Throwable> errors = root.prepare(() -> getClass().getClassLoader());
		assertEquals(1, errors.size());
		assertTrue(errors.get(0).getMessage().contains("onMissing"), errors.get(0).getMessage());

		Ordered.calls.clear();
		vs.getParticipantsHolder().onVirtualSpaceVirtualized(vs.virtualize(SESSION), SESSION);
		// The space runs first, then the group, then the field inside the group.
		assertEquals(List.of("", "page", "page/name"), Ordered.calls);
	}

	@Test
	void rowSelectionsByCodeAndByTheUserAreToldToTheListeners() throws Exception {
		final VSTable table = comp(new VSTable(Atom.get("ports")), new VSColumnHeader(Atom.get("name")), new VSColumnHeader(Atom.get("port")));
		final List<Integer> told = new ArrayList<>();
		// Records the selected index each time the listeners are told of a change.
		table.addListener(s -> told.add(s.getSelectedIndex()));

		table.addRow(new Value("http"), new Value(8080));
		// Inserting at index 0 puts https before http, which moves to row 1.
		table.insertRow(new Value[] { new Value("https"), new Value(8443) }, 0);
		assertEquals("https", table.getRow(0).getValue(0).toString());
		assertEquals(8080, table.getRow(1).getFieldOfColumn("port").get_Integer());

		table.setSelection(1);
		// Selecting a row directly adds it to the selection instead of replacing it, so two rows
		// are then selected.
		table.getRow(0).setSelected(true); // as the client does
		assertEquals(List.of(1, 0), told);
		assertEquals(2, table.getSelectedIndicies().length);
		table.clearSelection();
		table.setSelection(-1);
		// clearSelection and setSelection(-1) together add only a single -1.
		assertEquals(List.of(1, 0, -1), told, "a selection that does not change is not told");
		assertEquals(-1, table.getSelectedIndex());
	}
}
