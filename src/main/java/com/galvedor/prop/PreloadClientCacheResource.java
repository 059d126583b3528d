package com.galvedor.prop;

import com.galvedor.gyro.IClientSessionGyro;

/**
 * A resource that a client caches as soon as it opens the application: a property, such as an image,
 * for the clients whose language, if given, is the resource's.
 *
 * @param <T> the class of the property
 */
public class PreloadClientCacheResource<T> {

	/** The property of the resource. */
	public final T resource;
	/** The language of the resource, null for all. */
	public final String languageCode;

	public PreloadClientCacheResource(T resource, String languageCode) {
		this.resource = resource;
		this.languageCode = languageCode;
	}

	/**
	 * @return whether the client of the session uses the resource
	 */
	public boolean isRelevant(IClientSessionGyro clientSession) {
		return languageCode == null || languageCode.equals(clientSession.getLanguageCode());
	}
}
