package com.galvedor.server.app;

import com.galvedor.ILog;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IFocusEngineProvider;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.UIParticipants;

import java.util.ArrayList;

/**
 * Holds the copies ("virtualizations") a session made of an application's containers of one kind
 * and protocol of references, such as the virtual spaces of an application session ("vs") or the
 * panels of a client session ("panel"). The copies are the children of one container,
 * {@link VContainer}, in which they count as virtualized; a client session's container is part of
 * the client's properties. A client session's container copies the containers its references name
 * on their first lookup; an application session's container gets its copies from the session.
 *
 * @param <T> the class of the containers
 */
public class VirtualsContainer<T extends PropCnr> implements IVirtualsContainer<T> {

	/**
	 * The container of the copies; the client knows it as a plain container.
	 */
	public static class VContainer extends PropCnr {

		private final VirtualsContainer<?> owner;

		VContainer(Atom atom, VirtualsContainer<?> owner) {
			super(atom);
			this.owner = owner;
		}

		/**
		 * @return the application of the copies
		 */
		public AppFactory getAppFactory() {
			return owner.lookup.getAppFactory();
		}

		@Override
		public boolean isPropVirtualized() {
			return true;
		}

		@Override
		public EnvProps getEnvironment() {
			return getParent() != null ? super.getEnvironment() : owner.lookup.getEnvironment();
		}

		@Override
		public PropCnr getRootFromName(GProp<?> context, String rootName) {
			return getParent() != null ? super.getRootFromName(context, rootName) : owner.lookup.getRootFromName(context, rootName);
		}

		@Override
		public PropMgr getPropRootPropMgr() {
			return getParent() != null ? super.getPropRootPropMgr() : owner.propMgr;
		}
	}

	private final String protocol;
	private final Class<T> propertyClass;
	private final PropMgr propMgr;
	private final IFocusEngineProvider focusEngineProvider;
	private final IRuntimeReferenceLookup lookup;
	private final boolean appSessionInstance;
	private final VContainer container;
	private final ArrayList<VirtualizedItem<T>> items = new ArrayList<>();
	private final Object lock = new Object();
	private volatile boolean disposed;

	/**
	 * @param protocol The protocol of the references of the containers, e.g. "vs".
	 * @param atom The name of the container of the copies.
	 * @param propertyClass The class of the containers.
	 * @param propMgr The property manager of the copies when their container is not part of a tree.
	 * @param focusEngineProvider The session the copies are made for: a client session's panels are
	 *            bound to it; may be null.
	 * @param lookup Resolves the references of the application.
	 * @param appSessionInstance Whether the copies belong to an application session rather than to
	 *            a client session.
	 */
	public VirtualsContainer(String protocol, Atom atom, Class<T> propertyClass, PropMgr propMgr,
			IFocusEngineProvider focusEngineProvider, IRuntimeReferenceLookup lookup, boolean appSessionInstance) {
		this.protocol = protocol;
		this.propertyClass = propertyClass;
		this.propMgr = propMgr;
		this.focusEngineProvider = focusEngineProvider;
		this.lookup = lookup;
		this.appSessionInstance = appSessionInstance;
		this.container = new VContainer(atom, this);
	}

	/**
	 * @return the container of the copies
	 */
	public PropCnr getContainer() {
		return container;
	}

	/**
	 * @return the object that synchronizes the making of copies
	 */
	public Object getLockObject() {
		return lock;
	}

	/**
	 * Adds a copy of an application's container.
	 *
	 * @param owner The session the copy is made for.
	 * @param atom The name of the copy in the container, null for one made from the original's name.
	 * @param originalProperty The application's container.
	 * @param virtualizedProperty The copy.
	 * @param referenceSource The property whose reference the copy answers for, null for the original.
	 * @return the item of the copy
	 */
	public VirtualizedItem<T> addVirtualInstance(IRuntimeReferenceLookup owner, Atom atom, T originalProperty, T virtualizedProperty, GProp<?> referenceSource) {
		synchronized (lock) {
			virtualizedProperty.renameProp2(atom != null ? atom : container.createUniqueAtom(originalProperty.getPropName() + '-'));
			String reference = (referenceSource != null ? referenceSource : originalProperty).getReferencePropName();
			// by which a client, and the VS viewer's filter, know the copy
			virtualizedProperty.setString("$originalReference", reference);
			container.addProp2(virtualizedProperty);
			VirtualizedItem<T> item = new VirtualizedItem<>(originalProperty, virtualizedProperty, reference);
			items.add(item);
			return item;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public VirtualizedItem<T>[] getVirtualizedItems() {
		synchronized (lock) {
			return items.toArray(new VirtualizedItem[items.size()]);
		}
	}

	@Override
	public VirtualizedItem<T> getVirtualContainerFromProp(IGProp<?> prop) {
		for (IGProp<?> p = prop; p != null; p = p.getParent()) {
			for (VirtualizedItem<T> item : getVirtualizedItems()) {
				if (item.virtualizedProperty == p) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * A client session's container makes the copy of the container the reference names on its first
	 * lookup.
	 */
	@Override
	public GProp<?> getVirtualizedPropFromReference(String reference) {
		if (disposed || reference == null || !protocol.equals(getProtocol(reference))) {
			return null;
		}
		synchronized (lock) {
			GProp<?> prop = findInCopies(reference);
			if (prop == null && !appSessionInstance && !disposed) {
				T original = findOriginal(reference);
				if (original != null) {
					virtualize(original);
					prop = findInCopies(reference);
				}
			}
			return prop;
		}
	}

	/**
	 * @return the protocol of a reference, e.g. "vs" of "Main:/vs/person", or null
	 */
	static String getProtocol(String reference) {
		int n = reference.indexOf(":/");
		int n1 = n > 0 ? reference.indexOf('/', n + 2) : -1;
		return n1 > 0 ? reference.substring(n + 2, n1) : null;
	}

	private GProp<?> findInCopies(String reference) {
		for (VirtualizedItem<T> item : items) {
			String ref = item.reference;
			if (reference.equals(ref)) {
				return item.virtualizedProperty;
			}
			if (reference.length() > ref.length() && reference.startsWith(ref) && reference.charAt(ref.length()) == '/') {
				return item.virtualizedProperty.getPropFromPath(reference.substring(ref.length() + 1));
			}
		}
		return null;
	}

	/**
	 * @return the application's container of the class that holds the property the reference names, or null
	 */
	private T findOriginal(String reference) {
		AppFactory appFactory = lookup.getAppFactory();
		GProp<?> prop = appFactory != null ? appFactory.getAppRoot().getModulePropFromReference(appFactory.getAppRoot(), reference) : null;
		for (; prop != null; prop = prop.getParent()) {
			if (propertyClass.isInstance(prop)) {
				return propertyClass.cast(prop);
			}
		}
		return null;
	}

	private void virtualize(T original) {
		T copy;
		try {
			copy = propertyClass.cast(original.clone());
		} catch (CloneNotSupportedException e) {
			ILog.SEVERE(getClass(), "Failed copying " + original.getReferencePropName(), e);
			return;
		}
		addVirtualInstance(lookup, null, original, copy, null);
		if (copy instanceof UIPanelBase panel && focusEngineProvider instanceof IClientSessionGyro clientSession) {
			panel.setClientSessionGyro(clientSession);
			UIParticipants.onPanelVirtualized(panel, clientSession);
		}
	}

	@Override
	public boolean isClientSessionInstance() {
		return !appSessionInstance;
	}

	/**
	 * Disposes of the copies and their container.
	 */
	@Override
	public void dispose() {
		VirtualizedItem<T>[] all;
		synchronized (lock) {
			if (disposed) {
				return;
			}
			disposed = true;
			all = getVirtualizedItems();
			items.clear();
		}
		for (VirtualizedItem<T> item : all) {
			if (item.virtualizedProperty instanceof UIPanelBase panel && panel.getClientSessionGyro() != null) {
				UIParticipants.onPanelDisposed(panel, panel.getClientSessionGyro());
				panel.setClientSessionGyro(null);
			}
		}
		container.dispose();
	}
}
