package com.galvedor.prop;

/**
 * Chooses the properties a {@link ProxyPropCnr} shows of its container.
 */
@FunctionalInterface
public interface IProxyImplementor {

	/**
	 * @param prop a property of the container, at any depth
	 * @return whether the proxy shows it
	 */
	boolean isProxied(GProp<?> prop);
}
