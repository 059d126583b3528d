/*
 * Holds a server environment's application configurations as child properties keyed by application
 * ID. It can list them all, look one up by ID, or find the enclosing environment by walking up the
 * parent chain.
 */
package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 *  List of server app. configurations.
  */
public class ServerAppConfigs extends PropCnr {

    public ServerAppConfigs() {
        super();
    }

    public ServerAppConfigs(Atom propName) {
        super(propName);
    }

    @Override
    public ServerAppConfigs clone() {
        try {
            return (ServerAppConfigs) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError("Shouldn't be", e);
        }
    }

    public ServerConfigEnvProps getServerConfigEnvironment() {
        // Returns the nearest ServerConfigEnvProps ancestor, or null when there is none.
        for (PropCnr node = getParent(); node != null; node = node.getParent()) {
            if (node instanceof ServerConfigEnvProps srvEnvProps) {
                return srvEnvProps;
            }
        }
        return null;
    }

    public ServerAppConfig[] getServerAppConfigs() {
        return getProps(ServerAppConfig.class);
    }

    public ServerAppConfig getServerAppConfig(String appID) {
        // When this lookup returns null, ServerAppConfig.find falls back to looking the ID up
        // directly on the environment.
        return getProp(appID, ServerAppConfig.class, false);
    }
}
