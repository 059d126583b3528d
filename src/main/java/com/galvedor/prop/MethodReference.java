package com.galvedor.prop;

import java.lang.reflect.Method;
import java.util.List;

/**
 * A reference to a method, by its name, of the class of a {@link ClassReference}.
 */
public class MethodReference extends StringProp {

	public MethodReference() {
	}

	public MethodReference(Atom atom) {
		super(atom);
	}

	public MethodReference(Atom atom, String methodName) {
		super(atom, methodName);
	}

	/**
	 * Finds the public method of the name in the class, taking the parameter types.
	 *
	 * @param errors receives why it is not found
	 * @return the method, or null
	 */
	public Method lookupMethod(ClassReference classRef, List<Throwable> errors, Class<?>... parameterTypes) {
		final String name = getString();
		if(name == null || name.isEmpty())
			return null;
		final Class<?> c = classRef != null ? classRef.getRuntimeClass() : null;
		if(c == null) {
			errors.add(new PropException(this, "Method " + name + " of property " + getFullPropName() + " has no class to be found in")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return null;
		}
		try {
			return c.getMethod(name.trim(), parameterTypes);
		}
		catch(final NoSuchMethodException e) {
			errors.add(new PropException(this, "Method " + name + " of property " + getFullPropName() + " is not found in class " + c.getName(), e)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return null;
		}
	}

	@Override
	public MethodReference clone() throws CloneNotSupportedException {
		return (MethodReference)super.clone();
	}
}
