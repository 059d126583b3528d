/*
 * Root of the server property tree: it acts as its own property root under the empty root name and
 * holds the PropMgr. Its two predefined children, environment properties and server settings, are
 * bound to fields by addPredefinedProps or getPredefinedProps. loadServerSettings replaces the
 * settings child with one read from a file, after checking that file's strong-authentication
 * settings. Tree modifications and reference validity are allowed only until the root is disposed.
 */
package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropRoot;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.StringMapProp;
import com.galvedor.server.ServerShell;

import java.io.File;
import java.io.IOException;

public class ServerProps extends PropCnr implements IPropRoot {

    protected EnvProps envProps;
    protected ServerSettings serverSettings;

    private final PropMgr propMgr;

    public static ServerProps createServerProps(PropMgr propMgr) {
        ServerProps rc = new ServerProps(Atom.SERVER, propMgr);
        // The changed state is reset right after construction, so a new tree starts unchanged.
        rc.resetChangedTree();
        return rc;
    }

    public ServerProps() {
        super();
        // With this constructor getPropRootPropMgr returns null.
        propMgr = null;
    }

    protected ServerProps(Atom atom, PropMgr propMgr) {
        super(atom);
        this.propMgr = propMgr;
    }

    @Override
    protected boolean shouldSerializeToXML(int flags) {
        // Returns false for every flags value.
        return false;
    }

    @Override
    public String getRootName(GProp<?> prop) {
        return "";
    }

    @Override
    public PropCnr getRootFromName(GProp<?> prop, String rootName) {
        // Only the empty name, which getRootName gives every prop, resolves to this root; null or
        // any other name yields null.
        return rootName != null && rootName.isEmpty() ? this : null;
    }

    @Override
    public final boolean isPropRoot() {
        return true;
    }

    @Override
    protected boolean isPropRootTreeModificationsAllowed() {
        return !isDisposed();
    }

    @Override
    public final boolean isPropReferenceTreeValid() {
        return !isDisposed();
    }

    @Override
    public final PropMgr getPropRootPropMgr() {
        return this.propMgr;
    }

    protected ServerSettings createServerSettings() {
        return new ServerSettings(Atom.SETTINGS);
    }

    @Override
    protected void addPredefinedProps() throws PropException {
        super.addPredefinedProps();
        this.envProps = maybeAddProp(new EnvProps(Atom.ENV));
        this.serverSettings = maybeAddProp(createServerSettings());
    }

    @Override
    protected void getPredefinedProps() {
        super.getPredefinedProps();
        this.envProps = getProp(Atom.ENV, EnvProps.class);
        this.serverSettings = getProp(Atom.SETTINGS, ServerSettings.class);
    }

    @Override
    public ServerProps clone() {
        try {
            ServerProps clone =
                (ServerProps) super.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError("Shouldn't be", e);
        }
    }

    @Override
    public EnvProps getEnvironment() {
        return this.envProps;
    }

    public StringMapProp getServerEnv() {
        // Delegates to the environment child, so it needs envProps set by the predefined-props
        // step.
        return this.envProps.getServerEnv();
    }

    public StringMapProp getClientEnv() {
        return this.envProps.getClientEnv();
    }

    public ServerSettings getServerSettings() {
        return this.serverSettings;
    }

    public ServerSettings loadServerSettings(ServerShell serverShell,
            File serverSettingsFile)
                throws IOException, PropException {
        PropCnr obj;
        try {
            // Load errors are rethrown with the absolute file path added and the original
            // exception kept as cause.
            obj = serverShell.loadFile(serverSettingsFile);
        } catch (PropException e) {
            throw new PropException(this, "Server configuration file \""
                    + serverSettingsFile.getAbsolutePath()
                    + "\" cannot be loaded: " + e.getMessage(), e);
        }
        if (!(obj instanceof ServerSettings)) {
            throw new PropException(this, "File '"
                    + serverSettingsFile.getAbsolutePath()
                    + "' is not a Server Settings property file");
        }
        ServerSettings rc = (ServerSettings) obj;
        // The check runs before any tree change, so a refused file leaves the current settings in
        // place.
        String strongProblem = rc.checkStrongAuthentication();
        if (strongProblem != null) {
            throw new PropException(this, "Server configuration file \""
                    + serverSettingsFile.getAbsolutePath()
                    + "\" is refused, strong authentication: "
                    + strongProblem);
        }
        // Whatever name the file gave its root becomes Atom.SETTINGS. The old child is removed
        // before the new one is added, so the tree and the field refer to the same settings.
        rc.renameProp(Atom.SETTINGS);
        removeProp2(Atom.SETTINGS);
        addProp2(rc);
        this.serverSettings = rc;
        return rc;
    }

}
