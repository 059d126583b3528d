/*
 * Holds the classes and shared constraints for one prop kind, read from an XML element.
 * loadPropClass loads the class named by an attribute and builds an instance with its no-argument
 * constructor. The first call keeps the element and its constraints attribute and lets that
 * instance create the constraints object. Later calls hand that object to each new instance.
 * createProp then builds editor props with the same constraints.
 */
package com.galvedor.prop;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.w3c.dom.Element;

/**
 * Wraps a prop descriptor.
 */
class PropDescriptor {

	String pluginName; // internal

	Class<GProp<?>> clientClass; // internal
	String jsClientName; // internal
	Class<GProp<?>> serverClass; // internal
	Class<GProp<?>> editorClass; // internal, optional

	String constraintsName; // internal

	Element element;
	Object constraints;

	static String getRequiredAttribute(String name, Element e) throws IOException {
		final String cl = e.getAttribute(name);
		// DOM getAttribute returns an empty string for a missing attribute, so a missing name and
		// an empty name both fail here.
		if(cl.isEmpty())
			throw new IOException("Empty class name string"); //$NON-NLS-1$
		return cl;
	};

	@SuppressWarnings("unchecked")
	Class<GProp<?>> loadPropClass(ClassLoader loader, String attributeName, Element element)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException, IOException,
			PropException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
			SecurityException {
		// Load element for constraints
		if(constraints == null) {
			// This runs only while no constraints exist, so the first loaded element is the one
			// later instances share.
			this.element = element;
			constraintsName = element.getAttribute("constraints"); //$NON-NLS-1$
		}

		// Load GProp instance
		final String cl = getRequiredAttribute(attributeName, element);
		final Class<GProp<?>> c = (Class<GProp<?>>)loader.loadClass(cl);
		// The class needs an accessible no-argument constructor, or reflection throws.
		final GProp<?> gp = c.getDeclaredConstructor().newInstance();

		// Setup constraint
		if(constraints == null)
			constraints = gp.setConstraints(constraintsName, element);
		else
			gp.setConstraints(constraints, constraintsName, element);

		// Supply class
		return c;
	}

	GProp<?> createProp(Atom attr)
			throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException,
			IllegalAccessException, InvocationTargetException, PropException {
		// This needs editorClass set and a public constructor taking an Atom.
		final GProp<?> prop = editorClass.getConstructor(Atom.class).newInstance(attr);
		prop.setConstraints(constraints, constraintsName, element);
		return prop;
	}

	@Override
	public String toString() {
		String value = pluginName != null ? "plug-in=" + pluginName + ", " : ""; //$NON-NLS-1$ //$NON-NLS-2$
		// clientClass and serverClass must be set, or building this string fails.
		value += "client=" + clientClass.getName() + ", jsClient=" + jsClientName + ", server=" + serverClass.getName(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if(editorClass != null)
			value += ", editor=" + editorClass.getName(); //$NON-NLS-1$
		value += ", constraints=\"" + constraints + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		return value;
	}
}
