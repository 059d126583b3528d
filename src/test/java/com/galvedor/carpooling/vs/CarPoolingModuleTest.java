/*
 * Drives the FindARide and FoundARide screens of the CarPooling module. The module's virtual-space
 * files are loaded into a property tree under a root, the tree is prepared, and each test works on
 * a session copy of the chosen space. Fields are set and actions invoked on that copy, and the
 * asserts follow each action's enabled state and the values it moves between fields.
 */
package com.galvedor.carpooling.vs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.vs.VirtualSpace;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The car-pooling screens on the spaces of the CarPooling module shipped with the server, each in
 * an application session's copy of its space.
 */
class CarPoolingModuleTest {

	/** The module's root, named "CarPooling:" in references. */
	static final class ModuleRoot extends PropCnr {
		ModuleRoot() {
			super(Atom.get("CarPooling"));
		}

		/**
		 * Marking the container as a root lets references resolve against it under the name
		 * returned below.
		 */
		@Override
		public boolean isPropRoot() {
			return true;
		}

		@Override
		public String getRootName(GProp<?> context) {
			return "CarPooling:";
		}
	}

	/**
	 * A session built as a dynamic proxy: any method with a boolean result answers false, and
	 * every other call answers null.
	 */
	static final IAppSessionGyro SESSION = (IAppSessionGyro)Proxy.newProxyInstance(IAppSessionGyro.class.getClassLoader(), new Class<?>[] { IAppSessionGyro.class },
			(proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);

	/**
	 * @return the session's copy of a space of the module, its bound class made and created
	 */
	static VirtualSpace open(String space) throws Exception {
		// The module is read from the test resources as a directory, so its URL has to be a file:
		// URL.
		final File module = new File(CarPoolingModuleTest.class.getResource("/com/galvedor/carpooling/CarPooling/iiziModule").toURI());
		final PropFactory factory = new PropFactory(1);
		factory.loadPropDefinitions();
		final ModuleRoot root = new ModuleRoot();
		final PropCnr vs = new PropCnr(Atom.VIRTUALSPACE);
		root.addProp(vs);
		// Each file under vs becomes a space named after that file, added under the root's
		// VirtualSpace container.
		for(final File f : new File(module, "vs").listFiles()) {
			final PropCnr tree = factory.loadPropTree(null, f, true);
			tree.renameProp(Atom.get(f.getName()));
			vs.addProp(tree);
		}
		// prepare returns the problems it found as a list, and the list must be empty before any
		// space is used.
		assertEquals(List.of(), root.prepare(() -> CarPoolingModuleTest.class.getClassLoader()));
		final VirtualSpace original = vs.getProp(space, VirtualSpace.class);
		// virtualize gives the session its own copy of the space, and the participants holder is
		// then told of that copy; the tests change only the copy.
		final VirtualSpace copy = original.virtualize(SESSION);
		original.getParticipantsHolder().onVirtualSpaceVirtualized(copy, SESSION);
		return copy;
	}

	@Test
	void findARideSwapsTheRouteAndEnablesItsActionsByItsRules() throws Exception {
		final VirtualSpace find = open("FindARide");
		// The date starts as today's.
		assertEquals(LocalDate.now().toString(), find.getField("FindARide/date").get_String());
		assertFalse(find.getAction("FindARide/swap").isEnabled());
		assertFalse(find.getAction("foundARide").isEnabled());

		find.getField("FindARide/departure").set_String("Lyon");
		find.getField("FindARide/arrival").set_String("Paris");
		assertTrue(find.getAction("FindARide/swap").isEnabled());
		assertTrue(find.getAction("foundARide").isEnabled());

		// The swap action returns null and exchanges departure and arrival.
		assertNull(find.getAction("FindARide/swap").invokeExecute(null));
		assertEquals("Paris", find.getField("FindARide/departure").get_String());
		assertEquals("Lyon", find.getField("FindARide/arrival").get_String());

		// Without a day the search cannot move on, the route can still be swapped.
		find.getField("FindARide/date").set_LocalDate(null);
		assertTrue(find.getAction("FindARide/swap").isEnabled());
		assertFalse(find.getAction("foundARide").isEnabled());
	}

	@Test
	void foundARideShowsTheSelectedRideAndTakesItBackIntoTheSearch() throws Exception {
		final VirtualSpace found = open("FoundARide");
		found.getField("FoundARide/departure").set_String("Lyon");
		// Selecting copies the search's departure into SelectedARide; the arrival was never set.
		assertNull(found.getAction("FoundARide/selected").invokeExecute(null));
		assertEquals("Lyon", found.getField("SelectedARide/departure").get_String());
		assertEquals("", found.getField("SelectedARide/arrival").get_String(), "a missing end is shown empty");

		found.getField("SelectedARide/arrival").set_String("Paris");
		assertNull(found.getAction("SelectedARide/swap").invokeExecute(null));
		// After the swap, the selected ride runs from Paris to Lyon, and find carries it back into
		// the search's fields.
		assertNull(found.getAction("SelectedARide/find").invokeExecute(null));
		assertEquals("Paris", found.getField("FoundARide/departure").get_String());
		assertEquals("Lyon", found.getField("FoundARide/arrival").get_String());
	}
}
