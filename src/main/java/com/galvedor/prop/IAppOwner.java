package com.galvedor.prop;

/**
 * The application a property tree is prepared for: classes named in the tree load from its class
 * loader.
 */
public interface IAppOwner {

	ClassLoader getCommonClassLoader();
}
