package com.galvedor.prop;

import com.galvedor.prop.image.IImageTarget;
import com.galvedor.text.IKStringInfoProvider;

import com.galvedor.prop.font.FontFiles;

import java.io.File;
import java.util.List;

/**
 * What the property manager of a client needs from the application: the environment, where its
 * resources are, and the caching of resources in the client.
 */
public interface IPropMgrInfoProvider extends IKStringInfoProvider {

	EnvProps getEnvironment();

	String getAppID();

	/**
	 * @param reference the reference of an asset file, e.g. "Main:/assets/logo.png"
	 * @return the file of the asset, a resource of the application's Jar, or null
	 */
	Object getFileOrResource(String reference);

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

	/**
	 * @return the image a reference names, or null
	 */
	IImageTarget getImageTarget(String reference);

	boolean installFont(String fontName);

	/**
	 * Installs in the client the fonts of the files.
	 */
	boolean installFonts(List<FontFiles> fontFiles);

	/**
	 * @return the number of the SVG image in the client cache
	 */
	int cacheSVG(String cacheIDCode);

	boolean cacheCustomCSS(String cssText);
}
