package com.galvedor.prop;

/**
 * Told when a {@link ProxyPropCnr} is disposed of, as when its container is.
 */
@FunctionalInterface
public interface IProxyRemovedListener {

	void onProxyRemoved(ProxyPropCnr proxy);
}
