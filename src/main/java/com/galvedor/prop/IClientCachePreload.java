package com.galvedor.prop;

import com.galvedor.gyro.IClientSessionGyro;

import java.util.List;

/**
 * A container whose resources a client caches as soon as it opens the application, before it
 * shows them.
 */
public interface IClientCachePreload {

	/**
	 * @return the resources to cache in the client of the session
	 */
	List<PreloadClientCacheResource<GProp<?>>> getPreloadClientCacheResources(IClientSessionGyro clientSession);
}
