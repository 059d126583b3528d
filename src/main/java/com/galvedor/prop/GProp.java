package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropValueEvent;
import com.galvedor.event.RemoteEvent;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Objects;

import org.w3c.dom.Element;

/**
 * A named property holding a value of type T. Properties form trees: a {@link PropCnr} holds
 * properties, and every change of a value or of a container is delivered as a {@link GEvent} to the
 * property and then to each container above it, where {@linkplain #addPropListener listeners} see
 * it. A changed property keeps its changed flag until {@link #resetChangedTree()}.
 * <p>
 * A subclass tells how its value is written: as element text in XML files
 * ({@link #toElementString}, {@link #fromElementString}) and in transactions to the peer of a
 * connection ({@link #appendPropValue}, {@link #initializeValue}).
 */
public abstract class GProp<T> implements IGProp<T>, Cloneable {

	static final int READONLY = 1;
	static final int SECRET = 2;
	static final int CHANGED = 4;
	static final int DISPOSED = 8;
	static final int FILE = 16;

	private Atom atom;
	PropCnr parent;
	private volatile int flags;
	private T value;
	private volatile EventListener[] listeners;

	protected GProp() {
	}

	protected GProp(Atom atom) {
		this.atom = atom;
	}

	protected GProp(Atom atom, T value) {
		this.atom = atom;
		this.value = value;
	}

	//
	// Name
	//

	@Override
	public Atom getPropAtom() {
		return atom;
	}

	@Override
	public String getPropName() {
		return atom != null ? atom.getAtomName() : null;
	}

	void setPropAtom(Atom atom) {
		this.atom = atom;
	}

	/**
	 * Renames this property; in a container no other property may have the name.
	 */
	public void renameProp(Atom newName) throws PropException {
		final PropCnr cnr = parent;
		if(cnr != null)
			cnr.renameChild(this, newName);
		else
			atom = newName;
	}

	/**
	 * Same as {@link #renameProp(Atom)}, with an unchecked exception.
	 *
	 * @return whether the name changed
	 */
	public boolean renameProp2(Atom newName) {
		if(newName == atom)
			return false;
		try {
			renameProp(newName);
			return true;
		}
		catch(final PropException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	//
	// Value
	//

	@Override
	public T getPropValue() {
		return value;
	}

	/**
	 * Sets the value; a changed value marks the property changed and fires a {@link PropValueEvent}.
	 *
	 * @return whether the value changed
	 * @throws PropException if the property is read-only
	 */
	public boolean setPropValue(T newValue) throws PropException {
		checkModifiable();
		return changeValue(newValue, true);
	}

	boolean changeValue(T newValue, boolean markChanged) {
		final T oldValue;
		synchronized(this) {
			oldValue = value;
			if(valueEquals(oldValue, newValue))
				return false;
			value = newValue;
		}
		if(markChanged)
			markPropChanged();
		fireEvent(new PropValueEvent(this, oldValue, newValue));
		return true;
	}

	/**
	 * @return whether two values are the same; arrays compare by content
	 */
	protected boolean valueEquals(T v1, T v2) {
		return Objects.deepEquals(v1, v2);
	}

	/**
	 * @return the class of the values this property holds
	 */
	protected Class<?> getPropValueClass() {
		return Object.class;
	}

	/**
	 * Converts a value to the type this property holds: a value of the type is kept, a string is
	 * parsed as element text.
	 *
	 * @throws ValueConversionException if the value does not convert
	 */
	@SuppressWarnings("unchecked")
	public T convertPropValue(Object v) throws ValueConversionException {
		if(v == null || getPropValueClass().isInstance(v))
			return (T)v;
		if(v instanceof String s) {
			try {
				return fromElementString(s);
			}
			catch(final ValueConversionException e) {
				throw e;
			}
			catch(final PropException e) {
				throw new ValueConversionException(this, e.getMessage(), e);
			}
		}
		throw new ValueConversionException(this, "Value of " + v.getClass().getName() + " does not convert to " + getPropValueClass().getName() + " of property " + getPropName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * @return the value as text, as it is written in XML files, or null for a null value
	 */
	public String toElementString(T v) {
		return v != null ? v.toString() : null;
	}

	/**
	 * @return the value that the text of an XML element gives
	 * @throws PropException if the text is not a value of this property
	 */
	public T fromElementString(String text) throws PropException {
		throw new PropTypeException(this, "Property " + getPropName() + " of " + getClass().getName() + " has no text value"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * @return the value as a string, or null
	 */
	public String getPropStringValue() {
		final T v = getPropValue();
		return v != null ? toElementString(v) : null;
	}

	/**
	 * Writes a value to a transaction; {@link #initializeValue} reads it back.
	 */
	@SuppressWarnings("unchecked")
	protected void appendPropValue(PropMgr mgr, SendTransaction trans, Object v) {
		trans.appendString(v != null ? toElementString((T)v) : null);
	}

	/**
	 * Reads the value that {@link #appendPropValue} wrote, and sets it.
	 *
	 * @return whether the value changed
	 */
	public boolean initializeValue(PropMgr mgr, ReadTransaction trans) {
		final String s = trans.readString();
		try {
			return changeValue(s != null ? fromElementString(s) : null, true);
		}
		catch(final PropException e) {
			ILog.WARNING(getClass(), "Property " + getFullPropName() + " received a value it cannot hold: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
	}

	//
	// Constraints
	//

	/**
	 * Sets up the constraints that a property descriptor names, on the first property of its class.
	 *
	 * @return the constraints, shared by the later properties of the descriptor; null for none
	 */
	public Object setConstraints(String constraintsName, Element element) throws PropException {
		return null;
	}

	/**
	 * Applies the constraints that {@link #setConstraints(String, Element)} made for the descriptor.
	 */
	public void setConstraints(Object constraints, String constraintsName, Element element) throws PropException {
		// no constraints
	}

	//
	// Flags
	//

	boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	synchronized void setFlag(int flag, boolean on) {
		flags = on ? flags | flag : flags & ~flag;
	}

	/**
	 * @return whether this property or a container above it is read-only
	 */
	public boolean isPropReadOnly() {
		for(GProp<?> p = this; p != null; p = p.parent)
			if(p.hasFlag(READONLY))
				return true;
		return false;
	}

	public void setPropReadOnly(boolean readOnly) {
		setFlag(READONLY, readOnly);
	}

	void checkModifiable() throws PropException {
		// Changes of the peer apply whatever this side allows to edit.
		if(isPropReadOnly() && !PropMgr.isProcessingRemote())
			throw new PropException(this, "Property " + getFullPropName() + " is read-only"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return whether the value is a secret, such as a password
	 */
	public boolean isPropSecret() {
		return hasFlag(SECRET);
	}

	public void setPropSecret(boolean secret) {
		setFlag(SECRET, secret);
	}

	/**
	 * @return whether the property is to be kept from viewers: a secret is
	 */
	public boolean isPropPrivate() {
		return isPropSecret();
	}

	/**
	 * @return whether this property is the top of a tree loaded from a file
	 */
	public boolean isPropFile() {
		return hasFlag(FILE);
	}

	//
	// Changed state
	//

	/**
	 * @return whether this property changed since the tree's changed state was last reset
	 */
	public boolean isPropChanged() {
		return hasFlag(CHANGED);
	}

	/**
	 * @return whether this property or any property below it changed
	 */
	public boolean isChangedTree() {
		return isPropChanged();
	}

	/**
	 * Clears the changed state of this property and of every property below it.
	 */
	public void resetChangedTree() {
		setFlag(CHANGED, false);
	}

	void markPropChanged() {
		setFlag(CHANGED, true);
	}

	/**
	 * @return whether this property is written to XML files
	 */
	protected boolean shouldSerializeToXML(int flags) {
		return true;
	}

	//
	// Disposal
	//

	@Override
	public boolean isDisposed() {
		return hasFlag(DISPOSED);
	}

	/**
	 * Disposes of this property, and of the properties below it. Its listeners are told, and then
	 * dropped.
	 */
	public void dispose() {
		synchronized(this) {
			if(hasFlag(DISPOSED))
				return;
			flags |= DISPOSED;
		}
		try {
			onPropDispose();
		}
		catch(final RuntimeException e) {
			ILog.SEVERE(getClass(), "Failed disposing of property " + getPropName(), e); //$NON-NLS-1$
		}
		onEvent(new GEvent(GEvent.PROP_DISPOSED, this, this, parent));
		listeners = null;
	}

	/**
	 * Called once when this property is disposed of.
	 */
	protected void onPropDispose() {
		// nothing to release
	}

	//
	// Events
	//

	public void addPropListener(EventListener listener) {
		synchronized(this) {
			final EventListener[] old = listeners;
			if(old == null)
				listeners = new EventListener[] { listener };
			else {
				for(final EventListener l : old)
					if(l == listener)
						return;
				final EventListener[] n = new EventListener[old.length + 1];
				System.arraycopy(old, 0, n, 0, old.length);
				n[old.length] = listener;
				listeners = n;
			}
		}
	}

	public void removePropListener(EventListener listener) {
		synchronized(this) {
			final EventListener[] old = listeners;
			if(old == null)
				return;
			final ArrayList<EventListener> list = new ArrayList<>(old.length);
			for(final EventListener l : old)
				if(l != listener)
					list.add(l);
			listeners = list.isEmpty() ? null : list.toArray(new EventListener[list.size()]);
		}
	}

	/**
	 * Delivers an event to this property: to {@link #onEventSelf} and then to the listeners.
	 */
	public void onEvent(GEvent event) {
		try {
			onEventSelf(event);
		}
		catch(final RuntimeException e) {
			ILog.SEVERE(getClass(), "Failed handling event " + event + " in property " + getPropName(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		final EventListener[] ls = listeners;
		if(ls != null) {
			for(final EventListener l : ls) {
				try {
					l.onEvent(event);
				}
				catch(final RuntimeException e) {
					ILog.SEVERE(getClass(), "Failed invoking listener for event " + event + " in property " + getPropName(), e); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
	}

	/**
	 * Handles an event of this property or of a property below it, before the listeners do.
	 */
	public void onEventSelf(GEvent event) {
		// no own handling
	}

	/**
	 * Delivers an event to this property and then to each container above it. Nothing is delivered
	 * while the tree's root does not allow modifications to be told.
	 */
	protected void fireEvent(GEvent event) {
		final PropCnr root = getPropRootCnr();
		if(root != null && !root.isPropRootTreeModificationsAllowed())
			return;
		for(GProp<?> p = this; p != null; p = p.parent) {
			if(p instanceof PropCnr cnr && p != this)
				cnr.invalidatePropCache();
			p.onEvent(event);
		}
	}

	/**
	 * Sends an event without parameters to the peer of the connection this tree is communicated on.
	 */
	public void triggerRemoteEvent(int localID) {
		triggerRemoteEvent(localID, null);
	}

	/**
	 * Sends an event to the peer of the connection this tree is communicated on, whose
	 * {@link #onRemoteEvent} receives it. Without a connection the event is dropped.
	 *
	 * @param parameters the values sent with it, may be null
	 */
	public void triggerRemoteEvent(int localID, PropCnr parameters) {
		final GProp<?> top = getTop();
		final PropMgr mgr = top instanceof PropCnr cnr ? cnr.communicatingPropMgr : null;
		if(mgr != null)
			mgr.queueRemoteEvent(this, localID, parameters);
		else
			ILog.FINE(getClass(), "Remote event " + localID + " of property " + getFullPropName() + " dropped: the tree is not communicated"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Receives an event sent by the peer; by default it is delivered like a change.
	 */
	public void onRemoteEvent(RemoteEvent event) {
		fireEvent(event);
	}

	//
	// Tree
	//

	@Override
	public PropCnr getParent() {
		return parent;
	}

	/**
	 * @return the nearest container above this property of the class, or null
	 */
	@SuppressWarnings("unchecked")
	public <C> C getParent(Class<C> c) {
		for(PropCnr p = parent; p != null; p = p.parent)
			if(c.isInstance(p))
				return (C)p;
		return null;
	}

	GProp<?> getTop() {
		GProp<?> p = this;
		while(p.parent != null)
			p = p.parent;
		return p;
	}

	/**
	 * @return the topmost container of the tree, this property if it is a container without parent
	 */
	public PropCnr getRootParent() {
		return getTop() instanceof PropCnr cnr ? cnr : null;
	}

	/**
	 * @return the nearest property root at or above this property, else the topmost container
	 */
	PropCnr getPropRootCnr() {
		GProp<?> p = this;
		for(;;) {
			if(p instanceof PropCnr cnr && cnr.isPropRoot())
				return cnr;
			if(p.parent == null)
				return p instanceof PropCnr cnr ? cnr : null;
			p = p.parent;
		}
	}

	/**
	 * @return the index of this property in its container, -1 without one
	 */
	public int getPropIndex() {
		final PropCnr cnr = parent;
		return cnr != null ? cnr.indexOfProp(this) : -1;
	}

	/**
	 * @return the names from the top of the tree down to this property, separated by '/'
	 */
	public String getFullPropName() {
		final StringBuilder sb = new StringBuilder();
		for(GProp<?> p = this; p != null; p = p.parent) {
			if(sb.length() > 0)
				sb.insert(0, '/');
			sb.insert(0, p.getPropName());
		}
		return sb.toString();
	}

	/**
	 * @return the atoms of the path from below the container down to this property, empty for the
	 *         container itself, null if this property is not in it
	 */
	public Atom[] getAtomPath(PropCnr root) {
		final ArrayList<Atom> path = new ArrayList<>();
		GProp<?> p = this;
		while(p != root) {
			if(p == null)
				return null;
			path.add(0, p.atom);
			p = p.parent;
		}
		return path.toArray(new Atom[path.size()]);
	}

	/**
	 * @return the reference to this property: the root name of its tree, '/' and the path from the
	 *         root, e.g. "Main:/vs/person/name"
	 */
	@Override
	public String getReferencePropName() {
		final PropCnr root = getPropRootCnr();
		if(root == null || root == this)
			return root != null && root.isPropRoot() ? root.getRootName(this) + "/" : getPropName(); //$NON-NLS-1$
		final Atom[] path = getAtomPath(root);
		final StringBuilder sb = new StringBuilder();
		if(root.isPropRoot())
			sb.append(root.getRootName(this));
		for(final Atom a : path)
			sb.append('/').append(a.getAtomName());
		return root.isPropRoot() ? sb.toString() : sb.substring(1);
	}

	/**
	 * Finds the property a reference names: "root:/path" from the named root, "/path" from the root
	 * of this tree, or a path relative to the root of this tree.
	 *
	 * @return the property, or null
	 */
	public GProp<?> getPropFromReference(String reference) {
		final PropCnr root = getPropRootCnr();
		return root != null ? root.getPropFromReference(this, reference) : null;
	}

	/**
	 * @return the root of the name, looked up from the root of this tree, or null
	 */
	public PropCnr resolveRootName(String rootName) {
		final PropCnr root = getPropRootCnr();
		return root != null ? root.getRootFromName(this, rootName) : null;
	}

	/**
	 * @return the environment of the tree, or null
	 */
	public EnvProps getEnvironment() {
		final PropCnr p = parent;
		return p != null ? p.getEnvironment() : null;
	}

	/**
	 * @return whether this property is in a tree virtualized for a session
	 */
	public boolean isPropVirtualized() {
		final PropCnr p = parent;
		return p != null && p.isPropVirtualized();
	}

	/**
	 * @return whether the tree is being updated from a transaction of the peer
	 */
	public boolean isPropCommunicating() {
		final GProp<?> top = getTop();
		return top instanceof PropCnr cnr && cnr.communicating > 0;
	}

	/**
	 * @return whether references in the tree may be resolved now
	 */
	public boolean isPropReferenceTreeValid() {
		final PropCnr p = parent;
		return p == null || p.isPropReferenceTreeValid();
	}

	//
	// Verification
	//

	/**
	 * Verifies the property, adding what is wrong to the verification.
	 *
	 * @return false if verification cannot go on
	 */
	public boolean verify(PropVerification verification) {
		return true;
	}

	//
	// Copies and listing
	//

	/**
	 * @return a copy without container, listeners and disposed state
	 */
	@Override
	@SuppressWarnings("unchecked")
	public GProp<T> clone() throws CloneNotSupportedException {
		final GProp<T> copy = (GProp<T>)super.clone();
		copy.parent = null;
		copy.listeners = null;
		copy.flags = flags & ~DISPOSED;
		copy.value = cloneValue(value);
		return copy;
	}

	/**
	 * @return a copy of a value for a copy of the property; values that can change are copied
	 */
	protected T cloneValue(T v) {
		return v;
	}

	/**
	 * Prints the property and those below it, one per line.
	 */
	public void list(PrintStream out) {
		list(out, 0);
	}

	void list(PrintStream out, int indent) {
		out.println("  ".repeat(indent) + getPropName() + " (" + getClass().getSimpleName() + ")" + (this instanceof PropCnr ? "" : " = " + (isPropSecret() ? "***" : getPropStringValue()))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	@Override
	public String toString() {
		return getClass().getName() + '[' + getFullPropName() + ']';
	}
}
