package com.galvedor.prop;

import java.util.List;

/**
 * A reference to a class, by its name: the class is loaded when the tree is
 * {@linkplain PropCnr#prepare(IAppOwner) prepared}. The runtime instance of the class is the one a
 * session's copy of the tree works with, set by whoever makes it.
 */
public class ClassReference extends StringProp {

	private volatile Class<?> runtimeClass;
	private volatile Object runtimeInstance;

	public ClassReference() {
	}

	public ClassReference(Atom atom) {
		super(atom);
	}

	public ClassReference(Atom atom, String className) {
		super(atom, className);
	}

	/**
	 * Loads the class named.
	 *
	 * @param errors receives the failure to load it
	 */
	void prepare(ClassLoader loader, List<Throwable> errors) {
		final String name = getString();
		if(name == null || name.isEmpty())
			return;
		try {
			runtimeClass = Class.forName(name.trim(), true, loader);
		}
		catch(ClassNotFoundException | LinkageError e) {
			errors.add(new PropException(this, "Class " + name + " of property " + getFullPropName() + " cannot be loaded: " + e, e)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * @return the class loaded when the tree was prepared, or null
	 */
	public Class<?> getRuntimeClass() {
		return runtimeClass;
	}

	/**
	 * @return the instance of the class that this copy of the tree works with, or null
	 */
	public Object getRuntimeInstance() {
		return runtimeInstance;
	}

	public void setRuntimeInstance(Object instance) {
		this.runtimeInstance = instance;
	}

	@Override
	public ClassReference clone() throws CloneNotSupportedException {
		final ClassReference copy = (ClassReference)super.clone();
		copy.runtimeInstance = null;
		return copy;
	}
}
