package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.event.ResolveReferencesEvent;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * A property container: it holds named properties in order, and typed values as properties of
 * their own ({@link #getString}, {@link #setInt} ...). A container created with a name gets its
 * {@linkplain #addPredefinedProps() predefined properties}; one loaded from a file or copied gets
 * them when its tree is initialized.
 * <p>
 * Methods ending in 2 throw unchecked exceptions where the others throw {@link PropException}.
 */
public class PropCnr extends GProp<Object> implements IPropCnr {

	private ArrayList<GProp<?>> props = new ArrayList<>();
	private HashMap<Atom, GProp<?>> propMap;

	/** The manager that communicates this tree with the peer of a connection; set on the top. */
	volatile PropMgr communicatingPropMgr;
	/** Greater than 0 while a transaction of the peer is applied to this tree; set on the top. */
	volatile int communicating;

	public PropCnr() {
	}

	public PropCnr(Atom atom) {
		super(atom);
		try {
			addPredefinedProps();
		}
		catch(final PropException e) {
			throw new IllegalStateException("Failed adding the predefined properties of " + getClass().getName() + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	//
	// Predefined properties and initialization
	//

	/**
	 * Adds the properties that a container of this class always has, with {@link #maybeAddProp}.
	 */
	protected void addPredefinedProps() throws PropException {
		// none
	}

	/**
	 * Picks up the predefined properties from the properties held, e.g. after a copy.
	 */
	protected void getPredefinedProps() {
		// none
	}

	/**
	 * Adds a property unless one of its name and class is held already.
	 *
	 * @return the property held under the name
	 */
	@SuppressWarnings("unchecked")
	protected <P extends GProp<?>> P maybeAddProp(P prop) throws PropException {
		final GProp<?> existing = getProp(prop.getPropAtom());
		if(existing != null && prop.getClass().isInstance(existing))
			return (P)existing;
		setProp(prop);
		return prop;
	}

	/**
	 * Called for each property loaded into this container from a file.
	 *
	 * @return the property to keep, another one, or null to drop it
	 */
	protected GProp<?> convertLoadedProp(GProp<?> prop) throws PropException {
		return prop;
	}

	/**
	 * Called when the tree this container is in is loaded or initialized, after the containers
	 * below it.
	 */
	public void onPropTreeInitialized() throws IOException, PropException {
		// nothing to do
	}

	/**
	 * Initializes the tree after it is built: each container from the bottom up gets its
	 * predefined properties and {@link #onPropTreeInitialized()}.
	 *
	 * @param contexts the containers whose settings the tree is built with, may be null
	 */
	public void initializePropTree(PropCnr... contexts) {
		try {
			initializeTree(true);
		}
		catch(IOException | PropException e) {
			ILog.SEVERE(getClass(), "Failed initializing property tree " + getFullPropName(), e); //$NON-NLS-1$
		}
	}

	void initializeTree(boolean addPredefined) throws IOException, PropException {
		for(final GProp<?> p : getProps())
			if(p instanceof PropCnr cnr)
				cnr.initializeTree(addPredefined);
		if(addPredefined)
			addPredefinedProps();
		else
			getPredefinedProps();
		onPropTreeInitialized();
	}

	/**
	 * Picks up the predefined properties of the containers of the tree, from the bottom up.
	 */
	void pickPredefinedProps() {
		for(final GProp<?> p : getProps())
			if(p instanceof PropCnr cnr)
				cnr.pickPredefinedProps();
		getPredefinedProps();
	}

	/**
	 * @return whether a property of this container is written to XML files
	 */
	protected boolean shouldSerializeToXML(int version, GProp<?> prop) {
		return prop.shouldSerializeToXML(version);
	}

	/**
	 * Called when a property in or below this container changes: values derived from the
	 * properties are to be computed again.
	 */
	protected void onPropInvalidateCache() {
		// nothing cached
	}

	void invalidatePropCache() {
		try {
			onPropInvalidateCache();
		}
		catch(final RuntimeException e) {
			ILog.SEVERE(getClass(), "Failed invalidating the cache of " + getPropName(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Looks up child properties by a hash map; for containers with many properties.
	 */
	protected void enablePropHashMap() {
		synchronized(this) {
			if(propMap == null) {
				propMap = new HashMap<>();
				for(final GProp<?> p : props)
					propMap.put(p.getPropAtom(), p);
			}
		}
	}

	/**
	 * @return whether the order of the properties is kept when they are sent to the peer
	 */
	public boolean usesPropIndex() {
		return true;
	}

	//
	// Root of a tree
	//

	/**
	 * @return whether this container is the root of a tree that references name
	 */
	public boolean isPropRoot() {
		return false;
	}

	/**
	 * @return whether the tree of this root is being loaded
	 */
	public boolean isPropRootLoading() {
		return false;
	}

	/**
	 * @return whether changes in the tree of this root are told to listeners
	 */
	protected boolean isPropRootTreeModificationsAllowed() {
		return true;
	}

	/**
	 * @return the property manager of the tree's root, or null
	 */
	public PropMgr getPropRootPropMgr() {
		final PropCnr p = getParent();
		return p != null ? p.getPropRootPropMgr() : null;
	}

	/**
	 * @return the name that references to the tree of this root start with
	 */
	public String getRootName(GProp<?> context) {
		final PropCnr root = getPropRootCnr();
		return root != this && root != null ? root.getRootName(context) : ""; //$NON-NLS-1$
	}

	/**
	 * @return the root of a name, looked up by the root of this tree, or null
	 */
	public PropCnr getRootFromName(GProp<?> context, String rootName) {
		final PropCnr p = getParent();
		if(p == null)
			return null;
		final PropCnr root = p.getPropRootCnr();
		return root != null ? root.getRootFromName(context, rootName) : null;
	}

	@Override
	public EnvProps getEnvironment() {
		final PropCnr p = getParent();
		return p != null ? p.getEnvironment() : getProp(Atom.ENV, EnvProps.class);
	}

	/**
	 * @return the name of the project an alias names, looked up by the containers above this one, or null
	 */
	public String getProjectName(GProp<?> context, String alias) {
		final PropCnr p = getParent();
		return p != null ? p.getProjectName(context, alias) : null;
	}

	/**
	 * Finds the property a reference names: "root:/path" from the named root, "/path" from the root
	 * of this tree, else a path in this container.
	 *
	 * @param from the property the reference is resolved for, may be null
	 * @return the property, or null
	 */
	public GProp<?> getPropFromReference(GProp<?> from, String reference) {
		if(reference == null)
			return null;
		final int colon = reference.indexOf(":/"); //$NON-NLS-1$
		if(colon >= 0) {
			final PropCnr root = getRootFromName(from, reference.substring(0, colon));
			return root != null ? root.getPropFromPath(reference.substring(colon + 2)) : null;
		}
		if(reference.startsWith("/")) { //$NON-NLS-1$
			final PropCnr root = getPropRootCnr();
			return root != null ? root.getPropFromPath(reference.substring(1)) : null;
		}
		return getPropFromPath(reference);
	}

	//
	// Children
	//

	/**
	 * @return the property at a path of names separated by '/' below this container, this container
	 *         for an empty path, or null
	 */
	public GProp<?> getPropFromPath(String path) {
		GProp<?> p = this;
		for(final String name : path.split("/")) { //$NON-NLS-1$
			if(name.isEmpty())
				continue;
			if(!(p instanceof PropCnr cnr))
				return null;
			p = cnr.getProp(name);
			if(p == null)
				return null;
		}
		return p;
	}

	@Override
	public GProp<?> getProp(Atom name) {
		if(name == null)
			return null;
		synchronized(this) {
			if(propMap != null)
				return propMap.get(name);
			for(final GProp<?> p : props)
				if(p.getPropAtom() == name)
					return p;
		}
		return null;
	}

	/**
	 * @return the property at a path of names below this container, this container for an empty
	 *         path, or null
	 */
	public GProp<?> getProp(Atom[] path) {
		GProp<?> p = this;
		for(final Atom name : path) {
			if(!(p instanceof PropCnr cnr) || (p = cnr.getProp(name)) == null)
				return null;
		}
		return p;
	}

	public GProp<?> getProp(String name) {
		return name != null && !name.isEmpty() ? getProp(Atom.get(name)) : null;
	}

	/**
	 * @return whether a property of the name is held
	 */
	public boolean containsProp(String name) {
		return getProp(name) != null;
	}

	/**
	 * @return the property of the name if it is of the class, else null; a property of another
	 *         class is logged
	 */
	public <P> P getProp(Atom name, Class<P> c) {
		return getProp(name, c, true);
	}

	public <P> P getProp(String name, Class<P> c) {
		return getProp(name, c, true);
	}

	/**
	 * @param logOtherType whether a property of the name and another class is logged
	 * @return the property of the name if it is of the class, else null
	 */
	@SuppressWarnings("unchecked")
	public <P> P getProp(Atom name, Class<P> c, boolean logOtherType) {
		final GProp<?> p = getProp(name);
		if(c.isInstance(p))
			return (P)p;
		if(p != null && logOtherType)
			ILog.WARNING(getClass(), "Property " + p.getFullPropName() + " is a " + p.getClass().getName() + ", not a " + c.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return null;
	}

	public <P> P getProp(String name, Class<P> c, boolean logOtherType) {
		return name != null && !name.isEmpty() ? getProp(Atom.get(name), c, logOtherType) : null;
	}

	/**
	 * @return the properties, in order
	 */
	public GProp<?>[] getProps() {
		synchronized(this) {
			return props.toArray(new GProp<?>[props.size()]);
		}
	}

	/**
	 * @return the properties of the class, in order
	 */
	@SuppressWarnings("unchecked")
	public <P> P[] getProps(Class<P> c) {
		final ArrayList<P> list = new ArrayList<>();
		for(final GProp<?> p : getProps())
			if(c.isInstance(p))
				list.add((P)p);
		return list.toArray((P[])Array.newInstance(c, list.size()));
	}

	/**
	 * @return the properties of the class below this container at any depth, parents before children
	 */
	@SuppressWarnings("unchecked")
	public <P> P[] getAllProps(Class<P> c) {
		final ArrayList<GProp<?>> list = new ArrayList<>();
		getAllProps(new Class<?>[] { c }, list);
		return list.toArray((P[])Array.newInstance(c, list.size()));
	}

	/**
	 * Adds the properties of any of the classes below this container at any depth to a list,
	 * parents before children.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void getAllProps(Class<?>[] classes, List list) {
		for(final GProp<?> p : getProps()) {
			for(final Class<?> c : classes) {
				if(c.isInstance(p)) {
					list.add(p);
					break;
				}
			}
			if(p instanceof PropCnr cnr)
				cnr.getAllProps(classes, list);
		}
	}

	public int getPropCount() {
		synchronized(this) {
			return props.size();
		}
	}

	/**
	 * @return the names of the properties, in order
	 */
	public Atom[] getPropIndexes() {
		synchronized(this) {
			final Atom[] atoms = new Atom[props.size()];
			for(int i = 0; i < atoms.length; i++)
				atoms[i] = props.get(i).getPropAtom();
			return atoms;
		}
	}

	synchronized int indexOfProp(GProp<?> p) {
		return props.indexOf(p);
	}

	/**
	 * @return whether the property is below this container, at any depth
	 */
	public boolean isChild(GProp<?> prop) {
		for(PropCnr p = prop != null ? prop.getParent() : null; p != null; p = p.getParent())
			if(p == this)
				return true;
		return false;
	}

	/**
	 * @return the base when no property has it as name, else a name made of the base and the
	 *         smallest number from the count of properties on that no property has
	 */
	public Atom createUniqueAtom(String base) {
		synchronized(this) {
			if(getProp(Atom.get(base)) == null)
				return Atom.get(base);
			for(int n = props.size() + 1;; n++) {
				final Atom atom = Atom.get(base + n);
				if(getProp(atom) == null)
					return atom;
			}
		}
	}

	/**
	 * Adds a property at the end.
	 *
	 * @throws PropException if this container is read-only, the property is in a container or a
	 *             property of its name is held already
	 */
	public void addProp(GProp<?> prop) throws PropException {
		insertProp(-1, prop, null);
	}

	/**
	 * Same as {@link #addProp(GProp)}, with an unchecked exception.
	 *
	 * @return true
	 */
	public boolean addProp2(GProp<?> prop) {
		try {
			addProp(prop);
			return true;
		}
		catch(final PropException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Inserts a property before the property at the index; an index out of range adds it at the end.
	 *
	 * @throws PropException as {@link #addProp(GProp)}
	 */
	public void insertProp(int index, GProp<?> prop) throws PropException {
		insertProp(index, prop, null);
	}

	void insertProp(int index, GProp<?> prop, GProp<?> replaced) throws PropException {
		checkModifiable();
		final Atom atom = prop.getPropAtom();
		if(atom == null)
			throw new PropException(prop, "A property without name cannot be added to " + getFullPropName()); //$NON-NLS-1$
		synchronized(this) {
			if(prop.parent != null)
				throw new PropException(prop, "Property " + prop.getFullPropName() + " is already in a container"); //$NON-NLS-1$ //$NON-NLS-2$
			if(replaced != null) {
				index = props.indexOf(replaced);
				props.set(index, prop);
				replaced.parent = null;
			}
			else {
				if(getProp(atom) != null)
					throw new PropException(prop, "Property " + atom + " exists already in " + getFullPropName()); //$NON-NLS-1$ //$NON-NLS-2$
				if(index < 0 || index > props.size())
					props.add(prop);
				else
					props.add(index, prop);
			}
			if(propMap != null)
				propMap.put(atom, prop);
			prop.parent = this;
		}
		markPropChanged();
		fireEvent(replaced != null ? new PropCnrEvent(GEvent.PROP_REPLACED, this, prop, replaced.getPropAtom()) : new PropCnrEvent(GEvent.PROP_ADDED, this, prop));
	}

	/**
	 * Puts a property in place of the one of its name, or adds it.
	 *
	 * @return false if a property of the same class and value was held, which is kept
	 */
	public boolean setProp(GProp<?> prop) throws PropException {
		final GProp<?> old = getProp(prop.getPropAtom());
		if(old == prop)
			return false;
		if(old != null && old.getClass() == prop.getClass() && !(old instanceof PropCnr) && Objects.deepEquals(old.getPropValue(), prop.getPropValue()))
			return false;
		insertProp(-1, prop, old);
		return true;
	}

	/**
	 * Same as {@link #setProp(GProp)}, with an unchecked exception.
	 */
	public boolean setProp2(GProp<?> prop) {
		try {
			return setProp(prop);
		}
		catch(final PropException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Removes a property.
	 *
	 * @return whether it was held
	 */
	public boolean removeProp(GProp<?> prop) throws PropException {
		if(prop == null || prop.parent != this)
			return false;
		checkModifiable();
		synchronized(this) {
			if(!props.remove(prop))
				return false;
			if(propMap != null)
				propMap.remove(prop.getPropAtom());
			prop.parent = null;
		}
		markPropChanged();
		fireEvent(new PropCnrEvent(GEvent.PROP_REMOVED, this, prop));
		return true;
	}

	public boolean removeProp(Atom name) throws PropException {
		return removeProp(getProp(name));
	}

	public boolean removeProp(String name) throws PropException {
		return removeProp(getProp(name));
	}

	/**
	 * Same as {@link #removeProp(GProp)}, with an unchecked exception.
	 */
	public boolean removeProp2(GProp<?> prop) {
		try {
			return removeProp(prop);
		}
		catch(final PropException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public boolean removeProp2(Atom name) {
		return removeProp2(getProp(name));
	}

	public boolean removeProp2(String name) {
		return removeProp2(getProp(name));
	}

	/**
	 * Removes a property because of a change of another one.
	 *
	 * @param cause the property whose change removes it, may be null
	 */
	@Override
	public boolean removeProp2(Atom name, IGProp<?> cause) {
		return removeProp2(getProp(name));
	}

	void renameChild(GProp<?> prop, Atom newName) throws PropException {
		checkModifiable();
		final Atom oldName = prop.getPropAtom();
		if(newName == oldName)
			return;
		synchronized(this) {
			if(getProp(newName) != null)
				throw new PropException(prop, "Property " + newName + " exists already in " + getFullPropName()); //$NON-NLS-1$ //$NON-NLS-2$
			if(propMap != null) {
				propMap.remove(oldName);
				propMap.put(newName, prop);
			}
			prop.setPropAtom(newName);
		}
		markPropChanged();
		fireEvent(new PropCnrEvent(GEvent.PROP_RENAMED, this, prop, oldName));
	}

	/**
	 * Puts the properties in the order of the names; those not named keep their order after them.
	 *
	 * @return whether the order changed
	 */
	public boolean reorderProps(Atom[] order) throws PropException {
		checkModifiable();
		synchronized(this) {
			final ArrayList<GProp<?>> ordered = new ArrayList<>(props.size());
			for(final Atom atom : order) {
				final GProp<?> p = getProp(atom);
				if(p != null && !ordered.contains(p))
					ordered.add(p);
			}
			for(final GProp<?> p : props)
				if(!ordered.contains(p))
					ordered.add(p);
			if(ordered.equals(props))
				return false;
			props = ordered;
		}
		markPropChanged();
		fireEvent(new PropCnrEvent(GEvent.PROPS_REORDERED, this, this));
		return true;
	}

	//
	// Typed values
	//

	public String getString(String name) {
		return getString(name, null);
	}

	@Override
	public String getString(Atom name) {
		return getString(name, null);
	}

	public String getString(String name, String defaultValue) {
		return getStringOf(getProp(name), defaultValue);
	}

	public String getString(Atom name, String defaultValue) {
		return getStringOf(getProp(name), defaultValue);
	}

	private static String getStringOf(GProp<?> p, String defaultValue) {
		if(p == null || p instanceof PropCnr)
			return defaultValue;
		final String s = p.getPropStringValue();
		return s != null ? s : defaultValue;
	}

	/**
	 * Sets a {@link StringProp}; a property of the name and another class is replaced.
	 *
	 * @return whether the value changed
	 */
	public boolean setString(String name, String value) {
		return setString(Atom.get(name), value);
	}

	public boolean setString(Atom name, String value) {
		return setValueProp(name, value, StringProp.class, StringProp::new, true);
	}

	public boolean getBool(String name) {
		return getBool(name, false);
	}

	public boolean getBool(String name, boolean defaultValue) {
		return getBoolOf(getProp(name), defaultValue);
	}

	@Override
	public boolean getBool(Atom name, boolean defaultValue) {
		return getBoolOf(getProp(name), defaultValue);
	}

	private static boolean getBoolOf(GProp<?> p, boolean defaultValue) {
		final Object v = p != null ? p.getPropValue() : null;
		if(v instanceof Boolean b)
			return b;
		if(v instanceof Number n)
			return n.longValue() != 0;
		if(v instanceof String s) {
			if(s.equalsIgnoreCase("true")) //$NON-NLS-1$
				return true;
			if(s.equalsIgnoreCase("false")) //$NON-NLS-1$
				return false;
		}
		return defaultValue;
	}

	/**
	 * Sets a {@link BoolProp}; a property of the name and another class is replaced.
	 *
	 * @return whether the value changed
	 */
	public boolean setBool(String name, boolean value) {
		return setBool(Atom.get(name), value);
	}

	public boolean setBool(Atom name, boolean value) {
		return setValueProp(name, Boolean.valueOf(value), BoolProp.class, BoolProp::new, true);
	}

	/**
	 * Sets a {@link BoolProp} because of a change of another property.
	 *
	 * @param markChanged whether the change marks the properties changed
	 * @param cause the property whose change sets it, may be null
	 */
	@Override
	public boolean setBool(Atom name, boolean value, boolean markChanged, IGProp<?> cause) {
		return setValueProp(name, Boolean.valueOf(value), BoolProp.class, BoolProp::new, markChanged);
	}

	public int getInt(String name) {
		return getInt(name, 0);
	}

	public int getInt(String name, int defaultValue) {
		return (int)getLongOf(getProp(name), defaultValue);
	}

	public int getInt(Atom name, int defaultValue) {
		return (int)getLongOf(getProp(name), defaultValue);
	}

	private static long getLongOf(GProp<?> p, long defaultValue) {
		final Object v = p != null ? p.getPropValue() : null;
		if(v instanceof Number n)
			return n.longValue();
		if(v instanceof String s) {
			try {
				return Long.parseLong(s.trim());
			}
			catch(final NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/**
	 * Sets an {@link IntProp}; a property of the name and another class is replaced.
	 *
	 * @return whether the value changed
	 */
	public boolean setInt(String name, int value) {
		return setInt(Atom.get(name), value);
	}

	@Override
	public boolean setInt(Atom name, int value) {
		return setValueProp(name, Integer.valueOf(value), IntProp.class, IntProp::new, true);
	}

	public long getLong(String name) {
		return getLong(name, 0L);
	}

	public long getLong(String name, long defaultValue) {
		return getLongOf(getProp(name), defaultValue);
	}

	public long getLong(Atom name, long defaultValue) {
		return getLongOf(getProp(name), defaultValue);
	}

	/**
	 * Sets a {@link LongProp}; a property of the name and another class is replaced.
	 *
	 * @return whether the value changed
	 */
	public boolean setLong(String name, long value) {
		return setLong(Atom.get(name), value);
	}

	public boolean setLong(Atom name, long value) {
		return setValueProp(name, Long.valueOf(value), LongProp.class, LongProp::new, true);
	}

	public double getNumber(String name, double defaultValue) {
		final Object v = getPropValue(name);
		if(v instanceof Number n)
			return n.doubleValue();
		if(v instanceof String s) {
			try {
				return Double.parseDouble(s.trim());
			}
			catch(final NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/**
	 * Sets a {@link NumberProp}; a property of the name and another class is replaced.
	 *
	 * @return whether the value changed
	 */
	public boolean setNumber(String name, double value) {
		return setValueProp(Atom.get(name), Double.valueOf(value), NumberProp.class, NumberProp::new, true);
	}

	@SuppressWarnings("unchecked")
	private <V, P extends GProp<V>> boolean setValueProp(Atom name, V value, Class<P> c, Function<Atom, P> create, boolean markChanged) {
		try {
			final GProp<?> old = getProp(name);
			if(c.isInstance(old)) {
				old.checkModifiable();
				return ((P)old).changeValue(value, markChanged);
			}
			final P p = create.apply(name);
			p.changeValue(value, false);
			p.markPropChanged();
			insertProp(-1, p, old);
			return true;
		}
		catch(final PropException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * @return the value of a property, or null
	 */
	public Object getPropValue(String name) {
		final GProp<?> p = getProp(name);
		return p != null ? p.getPropValue() : null;
	}

	/**
	 * @return the value of a property if it is of the class, else null
	 */
	public <V> V getPropValue(String name, Class<V> c) {
		return getPropValue(getProp(name), c);
	}

	public <V> V getPropValue(Atom name, Class<V> c) {
		return getPropValue(getProp(name), c);
	}

	@SuppressWarnings("unchecked")
	private static <V> V getPropValue(GProp<?> p, Class<V> c) {
		final Object v = p != null ? p.getPropValue() : null;
		return c.isInstance(v) ? (V)v : null;
	}

	/**
	 * Sets the value of a property of the class, made if there is none; a property of the name and
	 * another class is replaced.
	 *
	 * @return whether the value changed
	 * @throws IllegalArgumentException if the value does not convert to the type of the class, with
	 *             the {@link ValueConversionException} as cause
	 * @throws IllegalStateException if this container or the property is read-only
	 */
	public boolean setPropValue(String name, Object value, Class<? extends GProp<?>> c) {
		return setPropValue(Atom.get(name), value, c);
	}

	@SuppressWarnings("unchecked")
	public boolean setPropValue(Atom name, Object value, Class<? extends GProp<?>> c) {
		try {
			final GProp<Object> old = (GProp<Object>)getProp(name);
			if(c.isInstance(old))
				return old.setPropValue(old.convertPropValue(value));
			final GProp<Object> p;
			try {
				p = (GProp<Object>)c.getConstructor(Atom.class).newInstance(name);
			}
			catch(final ReflectiveOperationException e) {
				throw new IllegalArgumentException("Property class " + c.getName() + " cannot be made with a name: " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
			}
			p.changeValue(p.convertPropValue(value), false);
			p.markPropChanged();
			insertProp(-1, p, old);
			return true;
		}
		catch(final ValueConversionException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		catch(final PropException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * A container holds no value of its own.
	 *
	 * @throws PropTypeException always
	 */
	@Override
	public boolean setPropValue(Object newValue) throws PropException {
		throw new PropTypeException(this, "Container " + getFullPropName() + " holds no value"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	//
	// References
	//

	/**
	 * Resolves the references of the tree below this container.
	 *
	 * @param reportErrors whether references that do not resolve are logged
	 */
	public void resolveReferences(boolean reportErrors) {
		onReferenceEvent(new ResolveReferencesEvent(this, reportErrors));
	}

	/**
	 * Resolves the references of this container and of the containers below it; the source of the
	 * event is the container that relative references resolve from.
	 */
	protected void onReferenceEvent(ResolveReferencesEvent event) {
		for(final GProp<?> p : getProps()) {
			if(p instanceof ReferenceProp<?> ref)
				ref.resolve(event);
			else if(p instanceof PropCnr cnr)
				cnr.onReferenceEvent(event);
		}
	}

	/**
	 * Adds the errors of the properties of this container to a list: the references that do not
	 * resolve, each with the reference of its property.
	 *
	 * @param recursive whether the containers below this one are searched too
	 */
	public void getErroredPropItems(List<PropErrorItemOrigin> list, boolean recursive) {
		for(final GProp<?> p : getProps()) {
			if(p instanceof ReferenceProp<?> ref) {
				final String reference = ref.getReference();
				if(reference != null && !reference.isEmpty() && ref.getTargetReference() == null)
					list.add(new PropErrorItemOrigin(ref.getReferencePropName(), new PropException(ref, "Reference \"" + reference + "\" does not resolve"))); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else if(recursive && p instanceof PropCnr cnr)
				cnr.getErroredPropItems(list, true);
		}
	}

	/**
	 * Prepares the tree for an application: the classes its class references name are loaded, and
	 * each container gets {@link #onPrepare(IAppOwner, List)}.
	 *
	 * @return the failures, empty if none
	 */
	public List<Throwable> prepare(IAppOwner owner) {
		final ArrayList<Throwable> errors = new ArrayList<>();
		prepare(owner, errors);
		return errors;
	}

	private void prepare(IAppOwner owner, List<Throwable> errors) {
		for(final GProp<?> p : getProps()) {
			if(p instanceof ClassReference ref)
				ref.prepare(owner.getCommonClassLoader(), errors);
			else if(p instanceof PropCnr cnr)
				cnr.prepare(owner, errors);
		}
		try {
			onPrepare(owner, errors);
		}
		catch(final RuntimeException e) {
			errors.add(e);
		}
	}

	/**
	 * Called when the tree is prepared for an application, after the containers below this one.
	 *
	 * @param errors receives the failures
	 */
	protected void onPrepare(IAppOwner owner, List<Throwable> errors) {
		// nothing to prepare
	}

	/**
	 * Resolves the references of the tree through a resolver of run time references, when the
	 * resolver tells that the tree changed since it last did.
	 */
	public void resolveRuntimeReferences(IRuntimeResolver resolver) {
		if(resolver.takeChanged())
			resolveRuntime(resolver);
	}

	private void resolveRuntime(IRuntimeResolver resolver) {
		for(final GProp<?> p : getProps()) {
			if(p instanceof ReferenceProp<?> ref)
				ref.resolve(resolver);
			else if(p instanceof PropCnr cnr)
				cnr.resolveRuntime(resolver);
		}
	}

	//
	// State of the tree
	//

	@Override
	public boolean isChangedTree() {
		if(isPropChanged())
			return true;
		for(final GProp<?> p : getProps())
			if(p.isChangedTree())
				return true;
		return false;
	}

	@Override
	public void resetChangedTree() {
		super.resetChangedTree();
		for(final GProp<?> p : getProps())
			p.resetChangedTree();
	}

	/**
	 * Disposes of the properties held.
	 */
	@Override
	protected void onPropDispose() {
		for(final GProp<?> p : getProps())
			p.dispose();
		communicatingPropMgr = null;
	}

	/**
	 * @return false if verification cannot go on for a property held
	 */
	@Override
	public boolean verify(PropVerification verification) {
		boolean ok = true;
		for(final GProp<?> p : getProps())
			ok &= p.verify(verification);
		return ok;
	}

	/**
	 * @return a copy with copies of the properties held
	 */
	@Override
	public PropCnr clone() throws CloneNotSupportedException {
		final PropCnr copy = (PropCnr)super.clone();
		final GProp<?>[] children = getProps();
		copy.props = new ArrayList<>(children.length);
		copy.propMap = propMap != null ? new HashMap<>() : null;
		copy.communicatingPropMgr = null;
		copy.communicating = 0;
		for(final GProp<?> p : children) {
			final GProp<?> c = p.clone();
			c.parent = copy;
			copy.props.add(c);
			if(copy.propMap != null)
				copy.propMap.put(c.getPropAtom(), c);
		}
		copy.getPredefinedProps();
		return copy;
	}

	@Override
	void list(PrintStream out, int indent) {
		super.list(out, indent);
		for(final GProp<?> p : getProps())
			p.list(out, indent + 1);
	}
}
