package com.galvedor.prop;

/**
 * A root that keeps the property manager it is loaded with.
 */
public interface IInitializePropMgr {

	void initialize(PropMgr propMgr);
}
