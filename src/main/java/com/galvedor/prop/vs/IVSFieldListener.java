package com.galvedor.prop.vs;

/**
 * Bound to a {@link VSField}, such as a UI component showing it: told of its changes.
 */
public interface IVSFieldListener extends IVSComponentListener {
}
