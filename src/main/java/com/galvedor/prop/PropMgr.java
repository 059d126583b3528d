package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.comm.ITransactionCreator;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.event.RemoteEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Communicates a property tree with the peer of a connection: the tree is sent once in full, and
 * then its changes and remote events as they occur. The peer applies them to its copy, and its own
 * changes come back the same way; changes applied from the peer are
 * {@linkplain GEvent#isRemoteInduced() remote-induced} and are not sent back.
 * <p>
 * The transactions: code 0 names the atoms that the others number ({@link #appendPropMgrData}),
 * code 3 holds the tree or its changes ({@link #processUpdateTrans}), code 6 a remote event
 * ({@link #processRemoveEvent}).
 */
public class PropMgr {

	private static final ThreadLocal<int[]> processingRemote = ThreadLocal.withInitial(() -> new int[1]);

	static final int OP_END = 0;
	static final int OP_ROOT = 1;
	static final int OP_VALUE = 2;
	static final int OP_ADD = 3;
	static final int OP_REMOVE = 4;
	static final int OP_RENAME = 5;
	static final int OP_REORDER = 6;

	static final int FLAG_CONTAINER = 1;
	static final int FLAG_READONLY = 2;
	static final int FLAG_SECRET = 4;

	private final PropFactory factory;
	private final int programType;
	private final Map<String, String> nameDict;

	private IPropMgrOwner owner;
	private IPropMgrInfoProvider provider;
	private boolean compression;

	private final HashMap<Atom, Integer> outAtoms = new HashMap<>();
	private final ArrayList<Atom> newAtoms = new ArrayList<>();
	private final HashMap<Integer, Atom> inAtoms = new HashMap<>();

	private PropCnr root;
	private boolean rootSent;
	private final ArrayList<PropEntry> entries = new ArrayList<>();
	private final ArrayList<Object[]> remoteEvents = new ArrayList<>();

	private final EventListener rootListener = this::recordChange;

	/**
	 * @param programType the kind of program: 0 client, 1 server, 2 editor
	 * @param nameDict maps the class names of this side to those the peer knows, may be null
	 */
	PropMgr(PropFactory factory, int programType, Map<String, String> nameDict) {
		this.factory = factory;
		this.programType = programType;
		this.nameDict = nameDict;
	}

	/**
	 * @return whether the current thread applies a change of the peer
	 */
	public static boolean isProcessingRemote() {
		return processingRemote.get()[0] > 0;
	}

	public void setOwner(IPropMgrOwner owner) {
		this.owner = owner;
	}

	/**
	 * @param provider the application the tree belongs to; its class loader loads the property
	 *            classes the peer names
	 */
	public void setProvider(IPropMgrInfoProvider provider) {
		this.provider = provider;
	}

	public void enableWebSocketBinaryFrameCompression() {
		compression = true;
	}

	public boolean useWebSocketBinaryFrameCompression() {
		return compression;
	}

	//
	// Atoms
	//

	private int atomID(Atom atom) {
		if(atom == null)
			return 0; // an unnamed property, such as the parameters of a remote event
		synchronized(outAtoms) {
			Integer id = outAtoms.get(atom);
			if(id == null) {
				id = outAtoms.size() + 1;
				outAtoms.put(atom, id);
				newAtoms.add(atom);
			}
			return id;
		}
	}

	private Atom atom(int id) {
		if(id == 0)
			return null;
		synchronized(inAtoms) {
			final Atom atom = inAtoms.get(id);
			if(atom == null)
				throw new IllegalStateException("Unknown atom number " + id); //$NON-NLS-1$
			return atom;
		}
	}

	/**
	 * @return whether atoms were numbered that the peer does not know yet
	 */
	public boolean areNewAtomsPresent() {
		synchronized(outAtoms) {
			return !newAtoms.isEmpty();
		}
	}

	/**
	 * Writes the atoms the peer does not know yet, after the code 0.
	 */
	public void appendPropMgrData(SendTransaction trans) {
		synchronized(outAtoms) {
			trans.appendUnsigned(newAtoms.size());
			for(final Atom atom : newAtoms) {
				trans.appendUnsigned(outAtoms.get(atom));
				// Not through the write cache: this data may be sent before transactions written earlier.
				trans.appendString(atom.getAtomName(), false);
			}
			newAtoms.clear();
		}
	}

	/**
	 * Reads the atoms of a transaction of code 0.
	 */
	public void readPropMgrData(ReadTransaction trans) {
		final int count = trans.readUnsigned();
		synchronized(inAtoms) {
			for(int i = 0; i < count; i++) {
				final int id = trans.readUnsigned();
				inAtoms.put(id, Atom.get(trans.readString()));
			}
		}
	}

	//
	// Roots
	//

	/**
	 * Makes the root of the properties of a connection on this side; it is sent to the peer with the
	 * first transaction.
	 */
	public ClientProps createClientRootContainer(IModuleProjectPropProvider projectProvider) {
		final ClientProps props = new ClientProps(Atom.get("client")); //$NON-NLS-1$
		props.setup(this, projectProvider);
		attach(props, false);
		return props;
	}

	/**
	 * Makes the root of the properties of a connection from the first transaction of code 3 of the
	 * peer.
	 */
	public ClientProps createRootContainer(ReadTransaction trans, IModuleProjectPropProvider projectProvider) {
		final int[] remote = processingRemote.get();
		remote[0]++;
		try {
			if(trans.readByte() != OP_ROOT)
				throw new IllegalStateException("The transaction holds no property tree"); //$NON-NLS-1$
			final GProp<?> prop = readProp(trans);
			if(!(prop instanceof ClientProps props))
				throw new IllegalStateException("The property tree is not a " + ClientProps.class.getName() + " but " + prop.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
			props.setup(this, projectProvider);
			attach(props, true);
			readOps(props, trans);
			return props;
		}
		catch(final PropException e) {
			throw new IllegalStateException("Failed reading the property tree: " + e.getMessage(), e); //$NON-NLS-1$
		}
		finally {
			remote[0]--;
		}
	}

	private void attach(PropCnr props, boolean sent) {
		synchronized(this) {
			root = props;
			rootSent = sent;
			entries.clear();
			remoteEvents.clear();
		}
		props.communicatingPropMgr = this;
		props.addPropListener(rootListener);
	}

	//
	// Changes of this side
	//

	private void recordChange(GEvent event) {
		if(event.isRemoteInduced())
			return;
		final PropEntry entry;
		switch(event.getEventID()) {
			case GEvent.PROP_VALUE:
				entry = new PropEntry(OP_VALUE);
				entry.prop = event.getEventTarget();
				break;
			case GEvent.PROP_ADDED, GEvent.PROP_REPLACED:
				entry = new PropEntry(OP_ADD);
				entry.prop = ((PropCnrEvent)event).getProperty();
				break;
			case GEvent.PROP_REMOVED:
				entry = new PropEntry(OP_REMOVE);
				entry.prop = event.getSource();
				entry.atom = ((PropCnrEvent)event).getProperty().getPropAtom();
				break;
			case GEvent.PROP_RENAMED:
				entry = new PropEntry(OP_RENAME);
				entry.prop = event.getSource();
				entry.atom = ((PropCnrEvent)event).getOldName();
				entry.secondAtom = ((PropCnrEvent)event).getProperty().getPropAtom();
				break;
			case GEvent.PROPS_REORDERED:
				entry = new PropEntry(OP_REORDER);
				entry.prop = event.getSource();
				break;
			default:
				return;
		}
		synchronized(this) {
			entries.add(entry);
		}
	}

	void queueRemoteEvent(GProp<?> prop, int localID, PropCnr parameters) {
		synchronized(this) {
			remoteEvents.add(new Object[] { prop, localID, parameters });
		}
		final IPropMgrOwner o = owner;
		if(o != null)
			o.onRemoteEventQueued();
	}

	/**
	 * Makes the transactions of the changes and remote events since the last one: the tree itself
	 * the first time.
	 *
	 * @return the transactions, or null if there is nothing to send
	 */
	public SendTransaction getSendTransaction(ITransactionCreator creator) {
		final PropCnr props;
		final PropEntry[] changes;
		final Object[][] events;
		final boolean sendRoot;
		synchronized(this) {
			props = root;
			if(props == null || props.isDisposed())
				return null;
			sendRoot = !rootSent;
			rootSent = true;
			changes = entries.toArray(new PropEntry[entries.size()]);
			entries.clear();
			events = remoteEvents.toArray(new Object[remoteEvents.size()][]);
			remoteEvents.clear();
		}
		SendTransaction result = null;
		final SendTransaction update = creator.createTransaction();
		update.appendByte(3);
		boolean any = false;
		if(sendRoot) {
			update.appendByte(OP_ROOT);
			writeProp(update, props);
			any = true;
		}
		else {
			for(final PropEntry e : changes)
				any |= writeOp(update, props, e);
		}
		update.appendByte(OP_END);
		if(any)
			result = update;
		for(final Object[] ev : events) {
			final GProp<?> target = (GProp<?>)ev[0];
			final Atom[] path = target.getAtomPath(props);
			if(path == null || target.isDisposed()) {
				ILog.FINE(getClass(), "Remote event " + ev[1] + " of property " + target.getFullPropName() + " dropped: it is no longer in the tree"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				continue;
			}
			final SendTransaction remote = creator.createTransaction();
			remote.appendByte(6);
			writePath(remote, path);
			remote.appendSigned((Integer)ev[1]);
			final PropCnr params = (PropCnr)ev[2];
			remote.appendBoolean(params != null);
			if(params != null)
				writeProp(remote, params);
			if(result == null)
				result = remote;
			else
				result.append(remote);
		}
		if(result != null && areNewAtomsPresent()) {
			final SendTransaction atoms = creator.createTransaction();
			atoms.appendByte(0);
			appendPropMgrData(atoms);
			atoms.append(result);
			result = atoms;
		}
		return result;
	}

	private boolean writeOp(SendTransaction trans, PropCnr props, PropEntry e) {
		final Atom[] path;
		switch(e.kind) {
			case OP_VALUE:
				path = e.prop.getAtomPath(props);
				if(path == null || e.prop instanceof PropCnr)
					return false;
				trans.appendByte(OP_VALUE);
				writePath(trans, path);
				e.prop.appendPropValue(this, trans, e.prop.getPropValue());
				return true;
			case OP_ADD: {
				final PropCnr cnr = e.prop.getParent();
				path = cnr != null ? cnr.getAtomPath(props) : null;
				if(path == null)
					return false;
				trans.appendByte(OP_ADD);
				writePath(trans, path);
				trans.appendSigned(cnr.usesPropIndex() ? e.prop.getPropIndex() : -1);
				writeProp(trans, e.prop);
				return true;
			}
			case OP_REMOVE:
			case OP_RENAME:
			case OP_REORDER:
				path = e.prop.getAtomPath(props);
				if(path == null)
					return false;
				trans.appendByte(e.kind);
				writePath(trans, path);
				if(e.kind == OP_REORDER) {
					final Atom[] order = ((PropCnr)e.prop).getPropIndexes();
					trans.appendUnsigned(order.length);
					for(final Atom a : order)
						trans.appendUnsigned(atomID(a));
				}
				else {
					trans.appendUnsigned(atomID(e.atom));
					if(e.kind == OP_RENAME)
						trans.appendUnsigned(atomID(e.secondAtom));
				}
				return true;
			default:
				return false;
		}
	}

	private void writePath(SendTransaction trans, Atom[] path) {
		trans.appendUnsigned(path.length);
		for(final Atom a : path)
			trans.appendUnsigned(atomID(a));
	}

	private void writeProp(SendTransaction trans, GProp<?> prop) {
		final String className = (prop instanceof ProxyPropCnr proxy ? proxy.getProxyClass() : prop.getClass()).getName();
		trans.appendString(nameDict != null ? nameDict.getOrDefault(className, className) : className);
		trans.appendUnsigned(atomID(prop.getPropAtom()));
		final boolean container = prop instanceof PropCnr;
		trans.appendByte((container ? FLAG_CONTAINER : 0) | (prop.hasFlag(GProp.READONLY) ? FLAG_READONLY : 0) | (prop.isPropSecret() ? FLAG_SECRET : 0));
		if(container) {
			final GProp<?>[] children = ((PropCnr)prop).getProps();
			trans.appendUnsigned(children.length);
			for(final GProp<?> child : children)
				writeProp(trans, child);
		}
		else
			prop.appendPropValue(this, trans, prop.getPropValue());
	}

	//
	// Changes of the peer
	//

	/**
	 * Applies the changes of a transaction of code 3 to the tree.
	 */
	public void processUpdateTrans(PropCnr props, ReadTransaction trans) {
		final int[] remote = processingRemote.get();
		remote[0]++;
		props.communicating++;
		try {
			readOps(props, trans);
		}
		catch(final PropException e) {
			throw new IllegalStateException("Failed applying the changes of the peer: " + e.getMessage(), e); //$NON-NLS-1$
		}
		finally {
			props.communicating--;
			remote[0]--;
		}
	}

	private void readOps(PropCnr props, ReadTransaction trans) throws PropException {
		for(;;) {
			final int op = trans.readByte();
			if(op == OP_END)
				return;
			final GProp<?> target = readPath(props, trans);
			switch(op) {
				case OP_VALUE:
					target.initializeValue(this, trans);
					break;
				case OP_ADD: {
					final PropCnr cnr = (PropCnr)target;
					final int index = trans.readSigned();
					final GProp<?> prop = readProp(trans);
					final GProp<?> old = cnr.getProp(prop.getPropAtom());
					cnr.insertProp(old != null ? -1 : index, prop, old);
					break;
				}
				case OP_REMOVE:
					((PropCnr)target).removeProp(atom(trans.readUnsigned()));
					break;
				case OP_RENAME: {
					final GProp<?> prop = ((PropCnr)target).getProp(atom(trans.readUnsigned()));
					final Atom newName = atom(trans.readUnsigned());
					if(prop != null)
						prop.renameProp(newName);
					break;
				}
				case OP_REORDER: {
					final Atom[] order = new Atom[trans.readUnsigned()];
					for(int i = 0; i < order.length; i++)
						order[i] = atom(trans.readUnsigned());
					((PropCnr)target).reorderProps(order);
					break;
				}
				default:
					throw new IllegalStateException("Unknown change code " + op); //$NON-NLS-1$
			}
		}
	}

	private GProp<?> readPath(PropCnr props, ReadTransaction trans) {
		GProp<?> p = props;
		final int length = trans.readUnsigned();
		for(int i = 0; i < length; i++) {
			final Atom a = atom(trans.readUnsigned());
			if(!(p instanceof PropCnr cnr) || (p = cnr.getProp(a)) == null)
				throw new IllegalStateException("No property " + a + " in the tree " + props.getPropName()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return p;
	}

	private GProp<?> readProp(ReadTransaction trans) throws PropException {
		final String className = trans.readString();
		final Atom atom = atom(trans.readUnsigned());
		final int flags = trans.readByte();
		final GProp<?> prop;
		try {
			prop = PropFactory.newProp(factory.getPropClass(className, getClassLoader()));
		}
		catch(final ReflectiveOperationException | ClassCastException e) {
			throw new PropException(null, "Property class " + className + " of property " + atom + " cannot be made: " + e, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		prop.setPropAtom(atom);
		prop.setPropReadOnly((flags & FLAG_READONLY) != 0);
		prop.setPropSecret((flags & FLAG_SECRET) != 0);
		if(prop instanceof PropCnr cnr) {
			final int count = trans.readUnsigned();
			for(int i = 0; i < count; i++)
				cnr.insertProp(-1, readProp(trans), null);
			cnr.getPredefinedProps();
		}
		else
			prop.initializeValue(this, trans);
		return prop;
	}

	private ClassLoader getClassLoader() {
		return provider instanceof IAppOwner app && app.getCommonClassLoader() != null ? app.getCommonClassLoader() : factory.getClassLoader();
	}

	/**
	 * Delivers the remote event of a transaction of code 6 to its property.
	 */
	public void processRemoveEvent(ReadTransaction trans) {
		final PropCnr props = root;
		if(props == null)
			throw new IllegalStateException("Remote event before the property tree"); //$NON-NLS-1$
		final RemoteEvent event;
		final int[] remote = processingRemote.get();
		remote[0]++;
		try {
			final GProp<?> target = readPath(props, trans);
			final int localID = trans.readSigned();
			final PropCnr params = trans.readBoolean() ? (PropCnr)readProp(trans) : null;
			event = new RemoteEvent(target, localID, params);
		}
		catch(final PropException e) {
			throw new IllegalStateException("Failed reading a remote event: " + e.getMessage(), e); //$NON-NLS-1$
		}
		finally {
			remote[0]--;
		}
		// The handler runs as a change of this side, so the changes it makes are sent.
		((GProp<?>)event.getEventTarget()).onRemoteEvent(event);
	}
}
