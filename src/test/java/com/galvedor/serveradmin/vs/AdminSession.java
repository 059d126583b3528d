package com.galvedor.serveradmin.vs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IFocusEngine;
import com.galvedor.gyro.IMessageBoxReply;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.user.IAuthenticatedUser;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * An application session of the ServerAdmin module shipped with the server: the module's files
 * loaded under a root named "ServerAdmin:", and a session that resolves references in it, runs
 * what it is posted at once, and keeps the message boxes it is asked to show.
 */
final class AdminSession {

	/** The module's root, named "ServerAdmin:" in references. */
	static final class ModuleRoot extends PropCnr {
		ModuleRoot() {
			super(Atom.get("ServerAdmin"));
		}

		@Override
		public boolean isPropRoot() {
			return true;
		}

		@Override
		public String getRootName(GProp<?> context) {
			return "ServerAdmin:";
		}

		@Override
		public PropCnr getRootFromName(GProp<?> context, String name) {
			return "ServerAdmin".equals(name) || "ServerAdmin:".equals(name) ? this : null;
		}
	}

	final ModuleRoot root = new ModuleRoot();

	/** The texts of the message boxes shown, title and text each. */
	final List<String> messages = new ArrayList<>();

	/** The button the administrator presses in the message boxes asking something, -1 for none. */
	int answer = -1;

	/** The signed-in user of the session and its sign-in, null for none. */
	IAuthenticatedUser user;
	IUserAuthenticationUI authentication;

	final IAppSessionGyro gyro = (IAppSessionGyro)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IAppSessionGyro.class }, (proxy, m, args) -> {
		switch(m.getName()) {
		case "getRuntimePropFromReference":
			return root.getPropFromReference((String)args[0]);
		case "getVirtualizedVSComponent":
			return args[0];
		case "getAuthenticatedUser":
			return user;
		case "getUserAuthenticationUI":
			return authentication;
		case "getAppID":
			return "com.galvedor.serveradmin";
		case "getClientSessionGyros":
			return new IClientSessionGyro[0];
		case "getFocusEngine":
			return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IFocusEngine.class }, (p, fm, fa) -> fm.getReturnType() == boolean.class ? false : null);
		case "post":
			((Runnable)args[0]).run();
			return true;
		case "messageBox":
			messages.add(args[2] + ": " + args[3]);
			if(args[0] instanceof IMessageBoxReply reply && answer >= 0)
				reply.onMessageBoxReply(answer);
			return null;
		default:
			if(m.getReturnType() == boolean.class)
				return false;
			if(m.getReturnType() == int.class)
				return 0;
			return m.getReturnType() == long.class ? (Object)0L : null;
		}
	});

	AdminSession() throws Exception {
		final File module = new File(getClass().getResource("/com/galvedor/serveradmin/ServerAdmin/iiziModule").toURI());
		final PropFactory factory = new PropFactory(1);
		factory.loadPropDefinitions();
		for(final String dir : new String[] { "vs", "text" }) {
			final PropCnr cnr = new PropCnr(Atom.get(dir));
			root.addProp(cnr);
			for(final File f : new File(module, dir).listFiles()) {
				final PropCnr tree = factory.loadPropTree(null, f, true);
				tree.renameProp(Atom.get(f.getName()));
				cnr.addProp(tree);
			}
		}
		root.prepare(() -> getClass().getClassLoader());
	}

	/**
	 * @return the session's copy of a space of the module, its bound class made and created
	 */
	VirtualSpace open(String space) {
		final VirtualSpace original = (VirtualSpace)root.getPropFromReference("ServerAdmin:/vs/" + space);
		assertTrue(original.getParticipantsHolder().getBoundClass() != null, "the class of space " + space + " is bound");
		final VirtualSpace copy = original.virtualize(gyro);
		original.getParticipantsHolder().onVirtualSpaceVirtualized(copy, gyro);
		return copy;
	}
}
