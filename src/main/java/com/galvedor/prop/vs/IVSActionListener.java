package com.galvedor.prop.vs;

/**
 * Bound to a {@link VSAction}, such as a UI component that invokes it: told of its changes.
 */
public interface IVSActionListener extends IVSComponentListener {
}
