/*
 * Acts as the application-level root of the prop tree during server loading. It holds the
 * application factory, its environment and the prop manager. Module project containers live
 * beneath it, and references of the form "project:/path" are routed to the named module. While the
 * factory reports its projects as not yet loaded, tree modifications are refused and the reference
 * tree counts as invalid. The environment it reports depends on the current session and falls back
 * to the one given to initialize.
 */
package com.galvedor.server.app.prop;

import com.galvedor.SessionInfo;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IInitializePropMgr;
import com.galvedor.prop.IModuleProjectPropProvider;
import com.galvedor.prop.IPropRoot;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.util.IJarFile;

/**
 * This PropCnr represents the entry for an iiziApp during the server loading process.
 */
public class AppPropCnr extends PropCnr implements IInitializePropMgr, IPropRoot {
    /**
     * Forwards both lookups to this root, so callers that need the provider interface can use it
     * without this class implementing that interface.
     */
    private final IModuleProjectPropProvider projectPropProvider = new IModuleProjectPropProvider() {
        @Override
        public String getProjectName(final GProp<?> context, final String alias) {
            return AppPropCnr.this.getProjectName(context, alias);
        }

        @Override
        public PropCnr getRootFromName(final GProp<?> context, final String name) {
            return AppPropCnr.this.getRootFromName(context, name);
        }
    };

    private AppFactory factory;
    private EnvProps environment;
    private PropMgr propMgr;

    public AppPropCnr() {
    }

    public AppPropCnr(final Atom atom) {
        super(atom);
    }

    /**
     * Both checks follow loading: while projects load, the tree may not be modified and references
     * cannot yet be relied on.
     */
    @Override
    protected boolean isPropRootTreeModificationsAllowed() {
        return !isPropRootLoading();
    }

    @Override
    public boolean isPropReferenceTreeValid() {
        return !isPropRootLoading();
    }

    public IModuleProjectPropProvider getModuleProjectPropProvider() {
        return projectPropProvider;
    }

    @Override
    public void initialize(final PropMgr propMgr) {
        this.propMgr = propMgr;
    }

    /**
     * Accepts a factory at most once, and a second call after a non-null factory throws; the
     * environment is fixed together with it.
     */
    public void initialize(final AppFactory factory, final EnvProps environment) {
        if (this.factory != null) {
            throw new IllegalStateException("Already initialized");
        }
        this.factory = factory;
        this.environment = environment;
    }

    public void initializePropTree(final ServerAppDistributionProps distributionProps,
            ServerConfigEnvProps configEnvProps) {
        super.initializePropTree(distributionProps, configEnvProps);
    }

    public IJarFile getJarFile() {
        return factory.getJarFile();
    }

    public AppFactory getAppFactory() {
        return factory;
    }

    @Override
    public AppPropCnr clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    @Override
    public final boolean isPropRoot() {
        return true;
    }

    /**
     * With no factory assigned the root is not loading; it counts as loading only from factory
     * assignment until the factory reports its projects loaded.
     */
    @Override
    public final boolean isPropRootLoading() {
        return factory != null && !factory.areProjectsLoaded();
    }

    /**
     * Caches the shell's property manager on the first call when none came through
     * initialize(PropMgr). With no shell yet, it falls back to the inherited manager without
     * caching, so a later call can still pick up the shell's.
     */
    @Override
    public final PropMgr getPropRootPropMgr() {
        if (propMgr == null) {
            final ServerShell shell = ServerShell.getInstance();
            if (shell != null) {
                propMgr = shell.getPropertyManager();
            }
        }
        return (propMgr != null) ? propMgr : super.getPropRootPropMgr();
    }

    @Override
    public String getRootName(final GProp<?> context) {
        return "{APP_ROOT}:";
    }

    /**
     * Session environments win: the client session's first, then the app session's. The
     * environment from initialize is used only when neither exists or no session is current.
     */
    @Override
    public EnvProps getEnvironment() {
        final SessionInfo sessionInfo = SessionInfo.getSessionInfo();
        if (sessionInfo != null) {
            final ClientSessionGyro clientGyro = ClientSessionGyro.getSessionInstance(sessionInfo);
            if (clientGyro != null) {
                final EnvProps clientEnvironment = clientGyro.getEnvironment();
                if (clientEnvironment != null) {
                    return clientEnvironment;
                }
            }
            final AppSessionGyro appGyro = AppSessionGyro.getSessionInstance(sessionInfo);
            if (appGyro != null) {
                final EnvProps appEnvironment = appGyro.getEnvironment();
                if (appEnvironment != null) {
                    return appEnvironment;
                }
            }
        }
        return environment;
    }

    @Override
    public ModuleProjectPropCnr getRootFromName(final GProp<?> context, final String name) {
        return getProp(name, ModuleProjectPropCnr.class);
    }

    /**
     * Splits at the first ":/" and resolves the rest inside the named module, skipping that
     * module's session virtualization. For "Core:/views/main" the separator is at 4, so module
     * "Core" resolves "views/main". No separator, an empty prefix or an unknown module gives null.
     */
    public GProp<?> getModulePropFromReference(final GProp<?> from, final String reference) {
        final int separator = reference.indexOf(":/");
        if (separator > 0) {
            final ModuleProjectPropCnr module =
                    getProp(reference.substring(0, separator), ModuleProjectPropCnr.class);
            if (module != null) {
                return module.getBasePropFromReference(from, reference.substring(separator + 2));
            }
        }
        return null;
    }

    public ModuleProjectPropCnr[] getModuleProjects() {
        return getProps(ModuleProjectPropCnr.class);
    }

    /**
     * Builds one in-jar bin path per module, in the order of getModuleProjects; for example,
     * "Core" gives "Core/classpath/bin/".
     */
    public String[] getClassPaths() {
        final ModuleProjectPropCnr[] projects = getModuleProjects();
        final String[] classPaths = new String[projects.length];
        for (int i = classPaths.length; --i >= 0;) {
            classPaths[i] = projects[i].getPropName() + "/classpath/bin/";
        }
        return classPaths;
    }
}
