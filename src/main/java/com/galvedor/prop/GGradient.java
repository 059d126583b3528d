package com.galvedor.prop;

/**
 * A color gradient, as a property value.
 */
public interface GGradient {

	/**
	 * @return the gradient as CSS writes it, e.g. "linear-gradient(#fff,#000)"
	 */
	String getCSSValue();
}
