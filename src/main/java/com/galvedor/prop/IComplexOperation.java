package com.galvedor.prop;

/**
 * An operation made of several property changes that are done, and undone, as one, such as a
 * component resized in a designer. The static methods make a change through the operation, or
 * directly when there is none.
 */
public interface IComplexOperation {

	/**
	 * Sets the value of a property as part of this operation.
	 */
	void setPropValue(GProp<?> prop, Object value);

	/**
	 * Adds a property to a container as part of this operation.
	 */
	void addProp(PropCnr cnr, GProp<?> prop);

	/**
	 * Sets the value of a property, through the operation if there is one.
	 *
	 * @throws IllegalStateException if the property does not take the value
	 */
	@SuppressWarnings("unchecked")
	static void setPropValue(IComplexOperation op, GProp<?> prop, Object value) {
		if(op != null) {
			op.setPropValue(prop, value);
			return;
		}
		try {
			final GProp<Object> p = (GProp<Object>)prop;
			p.setPropValue(p.convertPropValue(value));
		}
		catch(final PropException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Adds a property to a container, through the operation if there is one.
	 *
	 * @throws IllegalStateException if the container does not take the property
	 */
	static void addProp(IComplexOperation op, PropCnr cnr, GProp<?> prop) {
		if(op != null)
			op.addProp(cnr, prop);
		else
			cnr.addProp2(prop);
	}
}
