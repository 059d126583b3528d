/*
 * Represents one module project as its own root in the prop tree, beneath an application root.
 * getClassPathInfo walks the project's classpath settings and resolves each entry either against
 * the application jar or, when none is given, against the development directory. It fills
 * caller-supplied sets with libraries, checkpoint files and dependency project names. Settings are
 * parsed lazily, together with the alias maps that the name lookups read. Loading state,
 * modification rights and root lookups defer to the enclosing application root, while reference
 * resolution first lets the session's runtime app supply a virtualized prop.
 */
package com.galvedor.server.app.prop;

import com.galvedor.BaseModules;
import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.Utilities;
import com.galvedor.event.ResolveReferencesEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClasspathEntry;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IInitializePropMgr;
import com.galvedor.prop.IModuleOwner;
import com.galvedor.prop.IModuleProjectPropProvider;
import com.galvedor.prop.IPropRoot;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.PWAProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PushProps;
import com.galvedor.prop.TextTable;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.RuntimeApp;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.util.IJarFile;
import com.galvedor.util.JarClassLoader;
import com.galvedor.util.JarFilePath;
import com.galvedor.util.MemoryJarFile;
import com.galvedor.util.XJarFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * This is the base Prop for an galvedor Module project.
 */
public class ModuleProjectPropCnr extends PropCnr implements IInitializePropMgr, IModuleOwner,
        IModuleProjectPropProvider, IPropRoot {
    /**
     * Same directory name as the "$ext/" prefix that resolveJarPath also tries at the jar root.
     */
    public static final String EXTERNALS_DIRECTORY = "$ext";

    /**
     * Parsed lazily by getSettings, which fills the two maps at the same time; the maps stay null
     * when aliases are off. aliasNames maps project name to alias, and projectNames maps alias to
     * project name.
     */
    private ModuleProjectSettings settings;
    private HashMap<String, String> aliasNames;
    private HashMap<String, String> projectNames;

    /**
     * Set once through assignClassLoader and closed when the prop is disposed.
     */
    private JarClassLoader moduleClassLoader;
    /**
     * Set only by the three-argument constructor; it is the base for bin and library paths when no
     * application jar is passed to getClassPathInfo.
     */
    private final File developmentDirectory;
    private PropMgr propMgr;
    /**
     * Cache for getPossibleLanguages; volatile so a list stored by one thread is seen by others.
     */
    private volatile List<String> possibleLanguages;
    /**
     * True from construction until setLoaded; isPropRootLoading reports loading while it holds.
     */
    private boolean loading;

    public ModuleProjectPropCnr() {
        developmentDirectory = null;
        loading = true;
    }

    public ModuleProjectPropCnr(final Atom grpAtom) {
        super(grpAtom);
        this.developmentDirectory = null;
        this.loading = true;
    }

    public ModuleProjectPropCnr(final Atom atom, final File developmentDirectory, final PropMgr propMgr) {
        super(atom);
        this.developmentDirectory = developmentDirectory;
        this.propMgr = propMgr;
        this.loading = true;
    }

    public void setLoaded() throws SecurityException {
        loading = false;
    }

    /**
     * Closes the module class loader after the base disposal; a close failure is only logged, so
     * disposal still completes.
     */
    @Override
    protected final void onPropDispose() {
        super.onPropDispose();
        final JarClassLoader classLoader = moduleClassLoader;
        if (classLoader != null) {
            try {
                classLoader.close();
            } catch (final IOException ioe) {
                ILog.WARNING(getClass(), "Class loader close failed for Module '" + getPropName() + "'",
                        ILog.developmentStack(ioe));
            }
        }
    }

    @Override
    public final void initialize(final PropMgr propMgr) {
        this.propMgr = propMgr;
    }

    public final IJarFile getJarFile() {
        return getParent(AppPropCnr.class).getJarFile();
    }

    public final File getDevelopmentDirectory() {
        return developmentDirectory;
    }

    /**
     * Absolute paths are used as given and relative ones go under the base directory, e.g.
     * "lib/x.jar" under /apps becomes /apps/lib/x.jar.
     */
    private static File resolveFile(final File developmentDirectory, final String path) {
        final File file = new File(path);
        return file.isAbsolute() ? file : new File(developmentDirectory, path);
    }

    /**
     * Prefers the entry under the module's own classpath folder. Only when that is absent and the
     * path starts with "$ext/" is the same path tried at the jar root. For module "Core" and
     * "$ext/a.jar" it tries "Core/classpath/$ext/a.jar", then "$ext/a.jar".
     */
    private static String resolveJarPath(final IJarFile jarFile, final String projectName, final String path) {
        String jarEntryName = projectName + "/classpath/" + path;
        if (jarFile.getJarEntry(jarEntryName) == null) {
            if (path.startsWith("$ext/")) {
                jarEntryName = path;
                if (jarFile.getJarEntry(jarEntryName) != null) {
                    return jarEntryName;
                }
            }
            jarEntryName = projectName + "/classpath/" + path; // Not found yet, keep same error message
        }
        return jarEntryName;
    }

    /**
     * Returns the module's own bin location and adds to the output sets: dependency jars and
     * directories to jarPaths, files and directories on disk to checkpointFiles, and names of
     * module projects this one depends on to providerProjectNames. moduleProjectNames must contain
     * every module name of the application so dependencies can be checked. Any invalid entry
     * aborts with an IOException naming the module.
     */
    public final JarFilePath getClassPathInfo(final IJarFile appJarFile, final Set<String> moduleProjectNames,
            final Set<JarFilePath> jarPaths, final Set<File> checkpointFiles, final Set<String> providerProjectNames)
            throws IOException {
        final JarFilePath pathInfo;
        // Base directory for on-disk paths: the development directory, or the folder holding the
        // application jar when that jar has a backing file. A jar without a backing file keeps the
        // development directory, which may be null.
        File externalsParent = developmentDirectory;
        if (appJarFile != null) {
            final File parent = appJarFile.getJarFile();
            if (parent != null) {
                checkpointFiles.add(parent);
                externalsParent = parent.getParentFile();
            }
        } else {
            assert externalsParent != null : "Development directory is null";
            // In development mode the canonical directory itself is recorded as a checkpoint.
            externalsParent = Utilities.getCanonicalFile(externalsParent);
            checkpointFiles.add(externalsParent);
        }
        final String name = getPropName();
        // In a jar the bin folder is optional: a missing entry yields a path with no entry name,
        // while a bin entry that is not a directory is an error. On disk the bin directory must
        // exist and be a directory.
        if (appJarFile != null) {
            final String binEntryName = name + "/classpath/bin/";
            final JarEntry binDirEntry = appJarFile.getJarEntry(binEntryName);
            if (binDirEntry != null) {
                if (binDirEntry.isDirectory()) {
                    pathInfo = new JarFilePath(appJarFile, binEntryName);
                } else {
                    throw new IOException("Module '" + name + "' Jar file entry '" + binEntryName
                            + "' is not a directory");
                }
            } else {
                pathInfo = new JarFilePath(appJarFile, null);
            }
        } else if (externalsParent != null) {
            final File binDirectory = new File(externalsParent, "bin");
            if (!binDirectory.exists()) {
                throw new IOException("Module '" + name + "' binary directory '" + binDirectory.getPath()
                        + "' is not found");
            } else if (!binDirectory.isDirectory()) {
                throw new IOException("Module '" + name + "' binary directory '" + binDirectory.getPath()
                        + "' is not a directory");
            } else {
                pathInfo = new JarFilePath(binDirectory);
            }
        } else {
            throw new IOException("Unexpected internal error in Module '" + name
                    + "' is neither a development project nor an iiziApp Jar");
        }
        // Entries are handled in settings order, and each type adds to different output sets.
        for (final ClasspathEntry entry : getSettings().getClasspathEntries()) {
            final String path = entry.path;
            // An empty path is skipped with a warning instead of failing the whole classpath.
            if (path.isEmpty()) {
                ILog.WARNING(getClass(), "Classpath entry has empty path in Module project '" + name + "'");
                continue;
            }
            switch (entry.type) {
                case PROJECT: {
                    // Only a direct self-reference is caught here. A dependency is recorded by
                    // name and not resolved to files in this method.
                    if (path.equals(name)) {
                        throw new IOException("Module project '" + path + "' has a dependency to itself"); // Circular
                        // reference
                    }
                    if (!moduleProjectNames.contains(path)) {
                        throw new IOException("Module project '" + name
                                + "' has a dependency to unknown Module project name '" + path + "'");
                    }
                    providerProjectNames.add(path);
                    break;
                }
                case PROJECT_LIBRARY: {
                    // The library is an entry inside the application jar, so it is read through a
                    // verifying JarInputStream into an in-memory jar. Only the outer jar, added
                    // earlier, becomes a checkpoint.
                    if (appJarFile != null) {
                        final String jarEntryName = resolveJarPath(appJarFile, name, path);
                        final JarEntry jarEntry = appJarFile.getJarEntry(jarEntryName);
                        if (jarEntry == null) {
                            throw new IOException("Project library Jar path '" + jarEntryName
                                    + "' used in classpath is not found in classpath entry in Module '" + name + "'");
                        } else if (jarEntry.isDirectory()) {
                            throw new IOException("Project library Jar path '" + jarEntryName
                                    + "' used in classpath is a directory, not a file, in classpath entry in Module '" + name
                                    + "'");
                        }
                        // getTime returns -1 when the entry carries no time, and the application
                        // jar's own modification time is used instead.
                        long lastModified = jarEntry.getTime();
                        if (lastModified < 0) { // No timestamp present
                            lastModified = appJarFile.lastModified();
                        }
                        try {
                            final InputStream entryIn = appJarFile.getInputStream(jarEntry);
                            final JarInputStream jarIn;
                            // If wrapping the entry stream fails, the raw stream is closed here
                            // because no jarIn exists yet to close it. A close failure is attached
                            // to the original error as suppressed.
                            try {
                                jarIn = new JarInputStream(entryIn, true);
                            } catch (final IOException | RuntimeException e) {
                                try {
                                    entryIn.close();
                                } catch (final IOException closeFailure) {
                                    e.addSuppressed(closeFailure);
                                }
                                throw e;
                            }
                            final MemoryJarFile lib;
                            // Closing jarIn also closes entryIn, whether or not the in-memory copy
                            // succeeded.
                            try {
                                lib = MemoryJarFile.createJarFile(jarIn, lastModified);
                            } finally {
                                jarIn.close();
                            }
                            jarPaths.add(new JarFilePath(lib, null));
                        } catch (final IOException ioe) {
                            throw new IOException("Failed loading project library '" + jarEntryName + "' in Module '"
                                    + name + "'", ioe);
                        }
                    } else {
                        // On disk, a project library path is always joined to the base directory,
                        // unlike external entries, which accept absolute paths. It must be an
                        // existing regular file ending in ".jar" in any letter case.
                        final File library = new File(externalsParent, path);
                        if (!library.exists()) {
                            throw new IOException("Project library '" + library
                                    + "' used in classpath is not found in classpath entry in Module '" + name + "'");
                        } else if (!library.isFile()) {
                            throw new IOException("Project library '" + library
                                    + "' used in classpath is not a file in classpath entry in Module '" + name + "'");
                        } else if (!library.getName().toLowerCase().endsWith(".jar")) {
                            throw new IOException("Project library '"
                                    + path
                                    + "' does not have a Jar file extension, found in classpath entry in Module '"
                                    + name + "'");
                        }
                        try {
                            final XJarFile jarFile = XJarFile.getJarFile(library);
                            checkpointFiles.add(library);
                            jarPaths.add(new JarFilePath(jarFile, null));
                        } catch (final IOException ioe) {
                            throw new IOException("Failed loading project library '" + path + "' in Module '" + name
                                    + "'", ioe);
                        }
                    }
                    break;
                }
                case EXTERNAL_LIBRARY: {
                    // External entries need a base directory on disk, so they are refused when
                    // there is none.
                    if (externalsParent == null) {
                        throw new IOException("External library '" + path
                                + "' used in classpath is not allowed for a memory based application type, found in classpath entry in Module '"
                                + name + "'");
                    }
                    final File external = resolveFile(externalsParent, path);
                    if (!external.exists()) {
                        throw new IOException("External library '" + external
                                + "' used in classpath is not found in classpath entry in Module '" + name + "'");
                    } else if (!external.isFile()) {
                        throw new IOException("External library '" + external
                                + "' used in classpath is not a file in classpath entry in Module '" + name + "'");
                    } else if (!external.getName().toLowerCase().endsWith(".jar")) {
                        throw new IOException("External library '"
                                + path
                                + "' does not have a Jar file extension, found in classpath entry in Module '" + name
                                + "'");
                    }
                    try {
                        final XJarFile jarFile = XJarFile.getJarFile(external);
                        checkpointFiles.add(external);
                        jarPaths.add(new JarFilePath(jarFile, null));
                    } catch (final IOException ioe) {
                        throw new IOException("Failed loading external library '" + path + "' in Module '" + name
                                + "'", ioe);
                    }
                    break;
                }
                case PROJECT_DIRECTORY: {
                    if (appJarFile != null) {
                        // A trailing slash is appended because jar directory entries are named
                        // with one.
                        final String jarEntryName = resolveJarPath(appJarFile, name, path + "/");
                        final JarEntry jarEntry = appJarFile.getJarEntry(jarEntryName);
                        if (jarEntry == null) {
                            throw new IOException("Project directory Jar path '" + jarEntryName
                                    + "' used in classpath is not found in classpath entry in Module '" + name + "'");
                        } else if (!jarEntry.isDirectory()) {
                            throw new IOException("Project directory Jar path '" + jarEntryName
                                    + "' used in classpath is not a directory in classpath entry in Module '" + name
                                    + "'");
                        }
                        jarPaths.add(new JarFilePath(appJarFile, jarEntryName));
                    } else {
                        final File directory = new File(externalsParent, path);
                        if (!directory.exists()) {
                            throw new IOException("Project directory '" + directory
                                    + "' used in classpath is not found in classpath entry in Module '" + name + "'");
                        } else if (!directory.isDirectory()) {
                            throw new IOException("Project directory '" + directory
                                    + "' used in classpath is not a directory in classpath entry in Module '" + name
                                    + "'");
                        }
                        jarPaths.add(new JarFilePath(directory));
                        checkpointFiles.add(directory);
                    }
                    break;
                }
                case EXTERNAL_DIRECTORY: {
                    if (externalsParent == null) {
                        throw new IOException("External directory '" + path
                                + "' used in classpath is not allowed for a memory based application type, found in classpath entry in Module '"
                                + name + "'");
                    }
                    // As with external libraries, absolute paths are kept and relative ones
                    // resolve under the base directory.
                    final File directory = resolveFile(externalsParent, path);
                    if (!directory.exists()) {
                        throw new IOException("External directory '" + directory
                                + "' used in classpath is not found in classpath entry in Module '" + name + "'");
                    } else if (!directory.isDirectory()) {
                        throw new IOException("External directory '" + directory
                                + "' used in classpath is not a directory in classpath entry in Module '" + name + "'");
                    }
                    jarPaths.add(new JarFilePath(directory));
                    checkpointFiles.add(directory);
                    break;
                }
            }
        }
        return pathInfo;
    }

    @Override
    public final ModuleProjectPropCnr clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Synchronized so that settings and both alias maps are built once and read consistently by
     * the synchronized name lookups. The settings container is set read-only once it is parsed.
     * With duplicate aliases or project names, the later pair wins in each map.
     */
    public final synchronized ModuleProjectSettings getSettings() {
        if (settings == null) {
            final PropCnr settingsCnr = getProp(Atom.SETTINGS, PropCnr.class);
            settings = new ModuleProjectSettings(settingsCnr);
            settingsCnr.setPropReadOnly(true);
            if (settings.useAliases()) {
                final ArrayList<String[]> aliases = settings.getAliases();
                final int size = aliases.size();
                aliasNames = new HashMap<>(size);
                projectNames = new HashMap<>(size);
                for (final String[] entry : aliases) {
                    aliasNames.put(entry[0], entry[1]);
                    projectNames.put(entry[1], entry[0]);
                }
            }
        }
        return settings;
    }

    private static void applyServerProps(final PropCnr localProject, final AppPropCnr appPropRoot,
            final ServerConfigEnvProps serverConfigProps) {
        // Nothing is applied
    }

    public final void initializeAppAndServerProps(final AppPropCnr appPropRoot,
            final ServerConfigEnvProps serverConfigProps) {
        applyServerProps(this, appPropRoot, serverConfigProps);
    }

    public final boolean isUserAuthenticationAlwaysRequired() {
        return getSettings().isUserAuthenticationAlwaysRequired();
    }

    @Override
    public final boolean isPropRoot() {
        return true;
    }

    /**
     * Loading while setLoaded has not been called. After that, in server run modes, the module
     * still counts as loading while it has no application parent or that parent is loading.
     * Outside server modes only the local flag matters.
     */
    @Override
    public final boolean isPropRootLoading() {
        if (loading) {
            return true;
        }

        if (RunMode.isAnyServerRunMode()) {
            final AppPropCnr propCnr = getParent(AppPropCnr.class);
            return ((propCnr == null) || propCnr.isPropRootLoading());
        }

        return false;
    }

    @Override
    protected boolean isPropRootTreeModificationsAllowed() {
        // Defers to the enclosing application root; a module without one allows modifications.
        final AppPropCnr appPropCnr = getParent(AppPropCnr.class);
        return (appPropCnr == null) || appPropCnr.isPropRootTreeModificationsAllowed();
    }

    @Override
    public final boolean isPropReferenceTreeValid() {
        // A detached module never has a valid reference tree.
        final PropCnr parent = getParent();
        return ((parent != null) && parent.isPropReferenceTreeValid());
    }

    @Override
    public final PropMgr getPropRootPropMgr() {
        // Same lazy caching of the shell's manager as the application root: it is cached only once
        // a shell exists.
        if (propMgr == null) {
            final ServerShell shell = ServerShell.getInstance();
            if (shell != null) {
                propMgr = shell.getPropertyManager();
            }
        }
        return (propMgr != null) ? propMgr : super.getPropRootPropMgr();
    }

    @Override
    public final String getRootName(final GProp<?> context) {
        return getPropName() + ":";
    }

    @Override
    public final ModuleProjectPropCnr getRootFromName(final GProp<?> context, final String name) {
        // Its own name resolves to itself. Any other name is looked up among the application's
        // modules, and without an application root the result is null.
        if (getPropName().equals(name)) {
            return this;
        }
        final AppPropCnr base = getParent(AppPropCnr.class);
        return (base != null) ? base.getRootFromName(context, name) : null;
    }

    @Override
    public final synchronized String getProjectName(final GProp<?> context, final String alias) {
        // Returns null until getSettings has run with aliases enabled, and also for an unknown
        // alias.
        return (projectNames != null) ? projectNames.get(alias) : null;
    }

    @Override
    public final synchronized String getAliasName(final GProp<?> context, final String projectName) {
        return (aliasNames != null) ? aliasNames.get(projectName) : null;
    }

    @Override
    public final GProp<?> getPropFromReference(final GProp<?> from, final String reference) {
        // Virtualized Props of the session's runtime app take precedence
        if (getParent() != null) {
            final RuntimeApp runtimeApp = RuntimeApp.getSessionInstance();
            if (runtimeApp != null) {
                final GProp<?> virtualized = runtimeApp.getVirtualizedPropFromReference(reference);
                if (virtualized != null) {
                    return virtualized;
                }
            }
        }

        return super.getPropFromReference(from, reference);
    }

    /**
     * Plain tree lookup without session virtualization, used by
     * AppPropCnr.getModulePropFromReference.
     */
    final GProp<?> getBasePropFromReference(final GProp<?> from, final String reference) {
        return super.getPropFromReference(from, reference);
    }

    public final void assignClassLoader(final JarClassLoader classLoader) {
        // A loader can be assigned only once; a second assignment throws, even with the same
        // loader.
        if (moduleClassLoader != null) {
            throw new IllegalStateException("Class loader already created");
        }
        this.moduleClassLoader = classLoader;
    }

    @Override
    public final ClassLoader getModuleClassLoader() {
        return moduleClassLoader;
    }

    /**
     * Computed on the first call and then cached, so text tables added later are not reflected.
     * Concurrent first calls may each compute and store a list.
     */
    public final List<String> getPossibleLanguages() {
        final List<String> possible = possibleLanguages;
        if (possible != null) {
            return possible;
        }
        final ArrayList<String> languages = new ArrayList<>();
        final PropCnr textCnr = getProp(BaseModules.TEXT.getModuleDirectory(), PropCnr.class);
        // With no text module directory, the empty list is cached as the result.
        if (textCnr == null) {
            return possibleLanguages = Collections.emptyList();
        }
        // Each distinct non-null language code is kept once, then sorted with the shared collator
        // and stored unmodifiable.
        for (final TextTable table : textCnr.getAllProps(TextTable.class)) {
            final String language = table.getLanguageCode();
            if ((language != null) && !languages.contains(language)) {
                languages.add(language);
            }
        }
        languages.sort(Utilities.COLLATOR);
        return possibleLanguages =
                Collections.unmodifiableList(languages);
    }

    public PushProps getPushProps() {
        return getProp(PushProps.ATOM, PushProps.class);
    }

    public PWAProps getPWAProps() {
        return getProp(PWAProps.ATOM, PWAProps.class);
    }

    public ServerAppDistributionProps getAppDistributionProps() {
        return getProp(ServerAppDistributionProps.ATOM, ServerAppDistributionProps.class);
    }

    @Override
    protected void onReferenceEvent(ResolveReferencesEvent event) {
        // Passes the event on with its source set to this module through newSource.
        super.onReferenceEvent(event.newSource(this));
    }

}
