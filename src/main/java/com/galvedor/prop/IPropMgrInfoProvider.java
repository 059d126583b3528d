package com.galvedor.prop;

import com.galvedor.text.IKStringInfoProvider;

import java.io.File;

/**
 * What the property manager of a client needs from the application: the environment, where its
 * resources are, and the caching of resources in the client.
 */
public interface IPropMgrInfoProvider extends IKStringInfoProvider {

	EnvProps getEnvironment();

	File getWebServerRoot();

	String getHTTPServer();

	String getResourcePrefix();

	double getDPR();

	/**
	 * @return whether references are added to the property tree when it is sent
	 */
	boolean doAddReference();

	/**
	 * @return whether references are resolved when the tree is sent
	 */
	boolean shouldResolve();

	/**
	 * @return the property that references are resolved from
	 */
	GProp<?> getResolveReferenceProperty();

	boolean installFont(String fontName);

	/**
	 * @return the number of the SVG image in the client cache
	 */
	int cacheSVG(String cacheIDCode);

	boolean cacheCustomCSS(String cssText);
}
