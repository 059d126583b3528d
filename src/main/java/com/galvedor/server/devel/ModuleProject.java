/*
 * Builds a ModuleProjectPropCnr from a module project directory. loadModuleProject reads and
 * validates the project name from the Eclipse .project file, then loads the .iiziModuleProject
 * settings and the optional push, PWA and app files. Next it walks each plugin's subdirectory
 * under iiziModule recursively, creating a container tree as it goes. Files that need parsing, and
 * each folder's .iiziFolder file, are queued as FileLoadTask objects; these run on a daemon thread
 * pool only after the walk ends, and each adds its result into a container the walk created. When
 * a HotDeploy is given, the visited files and directories are registered with it.
 */
package com.galvedor.server.devel;

import com.galvedor.BaseModules;
import com.galvedor.ILog;
import com.galvedor.IPluginDescriptor;
import com.galvedor.XMLUtilities;
import com.galvedor.prop.Atom;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.FolderURIPropCnr;
import com.galvedor.prop.ModuleName;
import com.galvedor.prop.PWAProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PushProps;
import com.galvedor.server.IAppLoader;
import com.galvedor.server.app.HotDeploy;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.app.prop.ServerAppDistributionProps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.xml.sax.SAXException;

/**
 * IIZI Module project logic.
 */
public class ModuleProject {
    public static final String MODULE_DIRECTORY_NAME = "iiziModule";
    public static final String MODULE_PROJECT_FILE_NAME = ".iiziModuleProject";

    /**
     * Holds only PropCnr.class, which FileLoadTask.load accepts for any loaded container, so an
     * .iiziFolder file is added whatever its property type.
     */
    private static final Class<PropCnr>[] DEFAULT_PROPERTY_CLASSES = new Class[]{PropCnr.class};

    /**
     * Starts from the directory name and replaces it with the text of the first name element in
     * .project. When parsing succeeds, the XML name is always the result; for example, directory
     * "proj-copy" holding <name>proj</name> gives "proj".
     */
    public static String readProjectName(File pProjectDir) throws IOException {
        String name = pProjectDir.getName();
        File projectFile = new File(pProjectDir, ".project");
        try {
            String projectName = XMLUtilities.loadXMLDocument(projectFile).getElementsByTagName("name").item(0).getTextContent();
            // The name in the Eclipse project file takes precedence over the directory name
            if (!projectName.equals(name)) {
                name = projectName;
            }
        } catch (NullPointerException pE) {
            // A .project file without a name element makes item(0) return null, and the resulting
            // NullPointerException is reported as an IOException.
            throw new IOException("Failed parsing Eclipse project file '" + projectFile.getAbsolutePath() + "'", pE);
        } catch (SAXException pE) {
            throw new IOException("Failed loading '" + projectFile.getAbsolutePath() + "'", pE);
        }
        return name;
    }

    /**
     * Load app distribution properties from a module project directory.
     *
     * @param pAppLoader Application/iiziModule file loader.
     * @param pProjectDir Module project&application base directory.
     * @return App properties, or null if there is no app distribution file.
     * @throws IOException In case of container load error.
     * @throws PropException In case of invalid properties in container.
     */
    public static ServerAppDistributionProps loadAppDistributionProps(IAppLoader pAppLoader, File pProjectDir) throws IOException, PropException {
        File appDistributionFile = new File(pProjectDir, ".iiziApp");
        // An absent .iiziApp file is not an error; the caller gets null.
        if (!appDistributionFile.isFile()) {
            return null;
        }
        PropCnr loaded = pAppLoader.loadFile(appDistributionFile);
        if (loaded instanceof ServerAppDistributionProps) {
            return (ServerAppDistributionProps) loaded;
        }
        // A file of the wrong property type is reported as a PropException rather than failing
        // later with a ClassCastException.
        throw new PropException(loaded, "File \"" + appDistributionFile + "\" is not a " + ServerAppDistributionProps.class.getName() + " instance but " + loaded.getClass().getName());
    }

    /**
     * Loader thread factory for load task executor service.
     *
     * @param pProjectName Project name.
     * @param pThreadCount Maximum number of threads, used only for limiting to CPU core count.
     * @return Fixed size thread pool.
     */
    private static ExecutorService createLoaderPool(String pProjectName, int pThreadCount) {
        // Clamps the pool size to between 1 and the CPU count; for example, 10 tasks on 4 cores
        // give 4 threads, and 1 task gives 1 thread.
        pThreadCount = Math.max(1, Math.min(pThreadCount, Runtime.getRuntime().availableProcessors()));
        // Shared by every thread this factory creates, so thread names end in -1, -2, -3 and so on
        // within one pool.
        AtomicInteger index = new AtomicInteger();
        return Executors.newFixedThreadPool(pThreadCount,
                pRunnable -> {
                    Thread thread = new Thread(pRunnable, "ModuleProject-load-" + pProjectName + "-" + index.incrementAndGet());
                    // Daemon threads do not keep the JVM alive if the pool is not shut down.
                    thread.setDaemon(true);
                    return thread;
                }
        );
    }

    /**
     * Load module project. Loading may use many threads for increased speed.
     *
     * @param pAppLoader Application/iiziModule file loader.
     * @param pDirectory Module project&application base directory.
     * @param pHotDeploy If not null then will take note of directory listings and loaded files for hot deploy.
     * @param pLog Log loading start and end.
     * @return Module project.
     * @throws IOException In case base directory is invalid, loading fails or the project name is invalid.
     * @throws PropException In case of invalid properties in the project files.
     */
    @SuppressWarnings("BlockingMethodInNonBlockingContext")
    public static ModuleProjectPropCnr loadModuleProject(IAppLoader pAppLoader, File pDirectory, HotDeploy pHotDeploy, boolean pLog) throws IOException, PropException {
        long start = System.currentTimeMillis();

        // The canonical form resolves "." and ".." so that paths in messages and the
        // directory-name fallback in readProjectName name the real directory.
        pDirectory = pDirectory.getCanonicalFile();
        String projectName = readProjectName(pDirectory);
        if (pLog) {
            ILog.INFO(ModuleProject.class, "Loading IIZI Module project '" + projectName + "' from " + pDirectory.getPath());
        }
        {
            // The name is checked before any project file is read; the validator's message is
            // appended after "name ".
            String pErrorMessage = ModuleName.validate(projectName);
            if (pErrorMessage != null) {
                throw new IOException("Failed loading project '" + pDirectory.getPath() + "', name " + pErrorMessage);
            }
        }

        File moduleDirectory = new File(pDirectory, MODULE_DIRECTORY_NAME);
        // Without iiziModule nothing else is loaded, and the caller gets a FileNotFoundException,
        // which is an IOException.
        if (!moduleDirectory.isDirectory()) {
            throw new FileNotFoundException("Module directory '" + moduleDirectory.getPath() + "' does not exist");
        }
        File moduleProjectFile = new File(pDirectory, MODULE_PROJECT_FILE_NAME);
        PropCnr moduleProjectContainer = pAppLoader.loadFile(moduleProjectFile);
        // The settings container is renamed to Atom.SETTINGS before it is added, so the project
        // holds it under that name.
        moduleProjectContainer.renameProp(Atom.SETTINGS);
        ModuleProjectPropCnr moduleProject = new ModuleProjectPropCnr(Atom.get(projectName), pDirectory, pAppLoader.getPropertyManager());
        moduleProject.addProp(moduleProjectContainer);
        moduleProject.getSettings(); // validates the container
        if (pHotDeploy != null) {
            pHotDeploy.addFile(moduleProjectFile);
        }
        {
            // The push, PWA and app files below follow one pattern: an absent file is skipped, a
            // file of the wrong type fails the whole load, and an accepted file is made read-only
            // and added under its type's ATOM.
            File pushPropFile = new File(pDirectory, ".iiziPush");
            if (pushPropFile.isFile()) {
                PropCnr pushProps = pAppLoader.loadFile(pushPropFile);
                if (pushProps instanceof PushProps) {
                    pushProps.renameProp(PushProps.ATOM);
                    pushProps.setPropReadOnly(true);
                    moduleProject.addProp(pushProps);
                    if (pHotDeploy != null) {
                        pHotDeploy.addFile(pushPropFile);
                    }
                } else {
                    throw new PropException(pushProps, "File \"" + pushPropFile + "\" is not a " + PushProps.class.getName() + " instance but " + pushProps.getClass().getName());
                }
            }
        }
        {
            File pwaPropFile = new File(pDirectory, ".iiziPWA");
            if (pwaPropFile.isFile()) {
                PropCnr pwaProps = pAppLoader.loadFile(pwaPropFile);
                if (pwaProps instanceof PWAProps) {
                    pwaProps.renameProp(PWAProps.ATOM);
                    pwaProps.setPropReadOnly(true);
                    moduleProject.addProp(pwaProps);
                    if (pHotDeploy != null) {
                        pHotDeploy.addFile(pwaPropFile);
                    }
                } else {
                    throw new PropException(pwaProps, "File \"" + pwaPropFile + "\" is not a " + PWAProps.class.getName() + " instance but " + pwaProps.getClass().getName());
                }
            }
        }
        {
            // Loads the same .iiziApp file that loadAppDistributionProps reads, but also renames
            // it, makes it read-only and registers it for hot deploy.
            File appPropFile = new File(pDirectory, ".iiziApp");
            if (appPropFile.isFile()) {
                PropCnr appProps = pAppLoader.loadFile(appPropFile);
                if (appProps instanceof ServerAppDistributionProps) {
                    appProps.renameProp(ServerAppDistributionProps.ATOM);
                    appProps.setPropReadOnly(true);
                    moduleProject.addProp(appProps);
                    if (pHotDeploy != null) {
                        pHotDeploy.addFile(appPropFile);
                    }
                } else {
                    throw new PropException(appProps, "File \"" + appPropFile + "\" is not a " + ServerAppDistributionProps.class.getName() + " instance but " + appProps.getClass().getName());
                }
            }
        }
        if (pHotDeploy != null) {
            pHotDeploy.addDirectory(pDirectory);
            pHotDeploy.addDirectory(moduleDirectory);
        }

        // Base modules come first, followed by plugins named in the settings' PLUGINS string,
        // which defaults to "" when absent; module containers are added in this order.
        ArrayList<IPluginDescriptor> plugins = new ArrayList<>(BaseModules.getBaseModulesList());
        plugins.addAll(pAppLoader.loadPlugins(moduleProjectContainer.getString(Atom.PLUGINS, "")));
        ArrayList<FileLoadTask> loadTasks = new ArrayList<>();
        for (IPluginDescriptor<?> descriptor : plugins) {
            // A plugin whose directory is missing under iiziModule aborts the whole load.
            moduleProject.addProp(loadPluginModule(pAppLoader, descriptor, moduleDirectory, pHotDeploy, loadTasks));
        }
        // The pool is created only when there are queued tasks.
        if (!loadTasks.isEmpty()) {
            // Try-with-resources closes the executor, which shuts it down and waits for its tasks,
            // so no loader thread outlives this block.
            try (ExecutorService loader = createLoaderPool(projectName, loadTasks.size())) {
                // invokeAll returns only after every task has finished. The returned futures are
                // not inspected, so task problems surface only through the warnings logged in
                // FileLoadTask.load.
                loader.invokeAll(loadTasks);
            } catch (InterruptedException pE) {
                // An interrupt while waiting for the tasks turns the whole load into an
                // IOException.
                throw new IOException("Failed loading files, interruped", pE);
            }
        }

        if (pLog) {
            ILog.INFO(ModuleProject.class, "Loaded IIZI Module project '" + projectName + "' @" + (System.currentTimeMillis() - start) + "ms");
        }
        // Called only after every queued task has completed, so the project is marked loaded with
        // its whole tree in place.
        moduleProject.setLoaded();
        return moduleProject;
    }

    /**
     * Creates the module container, named after the descriptor's module directory, and fills it
     * through loadPluginFiles. A missing directory throws FileNotFoundException.
     */
    private static PropCnr loadPluginModule(IAppLoader pAppLoader, IPluginDescriptor<?> pDescriptor, File pModuleDir, HotDeploy pHotDeploy, ArrayList<FileLoadTask> pLoadTasks) throws IOException, PropException {
        String moduleDirectoryName = pDescriptor.getModuleDirectory();
        File directory = new File(pModuleDir, moduleDirectoryName);
        if (!directory.isDirectory()) {
            throw new FileNotFoundException("Directory " + directory.getAbsolutePath() + " is not found");
        }
        PropCnr module = new PropCnr(Atom.get(moduleDirectoryName));
        loadPluginFiles(pAppLoader, pDescriptor, directory, pHotDeploy, module, pLoadTasks);
        return module;
    }

    /**
     * Recursively mirrors a directory into pContainer: each subdirectory becomes a
     * FolderURIPropCnr, and each file becomes either a FileURIPropCnr or a queued FileLoadTask.
     * When listFiles returns null, nothing is added and the directory is not registered for hot
     * deploy.
     */
    private static void loadPluginFiles(IAppLoader pAppLoader, IPluginDescriptor<?> pDescriptor, File pDirectory, HotDeploy pHotDeploy, PropCnr pContainer, ArrayList<FileLoadTask> pLoadTasks) throws PropException {
        String extension = pDescriptor.getModuleFileExtension();
        int extensionLength = extension != null ? extension.length() : 0;
        File[] files = pDirectory.listFiles();
        if (files != null) {
            if (pHotDeploy != null) {
                // The directory is registered together with the listing just read.
                pHotDeploy.addDirectory(pDirectory, files);
            }
            for (File file : files) {
                String name = file.getName();
                // Marker files are never entries; an .iiziFolder file is queued separately by the
                // parent's pass at the folder.
                if (name.equals(".iiziFolder") || name.equals(".empty")) {
                    continue;
                }
                boolean isDirectory = file.isDirectory();
                String descriptionStart = isDirectory ? "Directory '" : "File '";
                // The extension check applies to directories as well as files. With extension
                // ".xml", "main.xml" becomes "main", while "notes.txt" is logged and skipped; a
                // null extension keeps every name whole.
                if (extension != null) {
                    if (name.endsWith(extension)) {
                        name = name.substring(0, name.length() - extensionLength);
                    } else {
                        ILog.WARNING(ModuleProject.class, descriptionStart + file.getPath() + "' is not loaded, name does have the extension '" + extension + "'");
                        continue;
                    }
                }
                // An invalid name is logged and skipped rather than failing the load.
                String pErrorMessage = Atom.validateName(name);
                if (pErrorMessage != null) {
                    ILog.WARNING(ModuleProject.class, descriptionStart + file.getPath() + "' is not loaded, name " + pErrorMessage);
                    continue;
                }
                Atom moduleName = Atom.get(name);
                if (isDirectory) {
                    // The folder is added to its parent before the recursion fills it, so the tree
                    // is built top-down.
                    FolderURIPropCnr folder = new FolderURIPropCnr(moduleName, file.toURI());
                    pContainer.addProp(folder);
                    File filePropertiesFile = new File(file, ".iiziFolder");
                    if (filePropertiesFile.isFile()) {
                        // Queued so the folder's settings are added into the folder under
                        // Atom.SETTINGS once the pool runs.
                        pLoadTasks.add(new FileLoadTask(pAppLoader, folder, filePropertiesFile, DEFAULT_PROPERTY_CLASSES, Atom.SETTINGS));
                    }
                    loadPluginFiles(pAppLoader, pDescriptor, file, pHotDeploy, folder, pLoadTasks);
                } else {
                    Class<? extends PropCnr>[] propertyClasses = pDescriptor.getPropertyClasses();
                    // Without property classes, the file is kept as a URI container and never
                    // parsed; otherwise its parsed container is added later under the stripped
                    // name.
                    if (propertyClasses == null) {
                        pContainer.addProp(new FileURIPropCnr(moduleName, file));
                    } else {
                        pLoadTasks.add(new FileLoadTask(pAppLoader, pContainer, file, propertyClasses, moduleName));
                    }
                    // Files are registered for hot deploy whether they were added directly or
                    // queued.
                    if (pHotDeploy != null) {
                        pHotDeploy.addFile(file);
                    }
                }
            }
        }
    }

    /**
     * Holds one deferred file load. It is created during the single-threaded walk and run on a
     * pool thread, where it adds its result into the container the walk gave it.
     */
    private static class FileLoadTask implements Callable<Void> {
        private final IAppLoader f__AppLoader;
        private final Class<? extends PropCnr>[] f_PropertyClasses;
        private final PropCnr f_Container;
        private final File f_File;
        private final Atom f_Atom;

        private FileLoadTask(IAppLoader pAppLoader, PropCnr pContainer, File pFile, Class<? extends PropCnr>[] pPropertyClasses, Atom pAtom) {
            f__AppLoader = pAppLoader;
            f_Container = pContainer;
            f_File = pFile;
            f_PropertyClasses = pPropertyClasses;
            f_Atom = pAtom;
        }

        /**
         * Accepts the loaded container when any listed class matches it and stops at the first
         * match, renaming the container to f_Atom and adding it. Otherwise it warns with the
         * expected classes joined by " or "; for example, [A, B] with a loaded C logs "should have
         * been A or B".
         */
        public Void load() throws Exception {
            try {
                PropCnr loadedPlugin = f__AppLoader.loadFile(f_File);
                for (Class<? extends PropCnr> expectedInternalClass : f_PropertyClasses) {
                    if (expectedInternalClass == PropCnr.class || expectedInternalClass.isInstance(loadedPlugin)) {
                        loadedPlugin.renameProp(f_Atom);
                        f_Container.addProp(loadedPlugin);
                        return null;
                    }
                }
                String expectedPropertyClasses = "";
                for (Class<? extends PropCnr> expectedInternalClass : f_PropertyClasses) {
                    if (!expectedPropertyClasses.isEmpty()) {
                        expectedPropertyClasses += " or ";
                    }
                    expectedPropertyClasses += expectedInternalClass.getName();
                }
                ILog.WARNING(ModuleProject.class, "File '" + f_File.getPath() + "' is not loaded, property class is " + loadedPlugin.getClass().getName() + " but should have been " + expectedPropertyClasses);
            } catch (IOException | PropException pE) {
                ILog.WARNING(ModuleProject.class, "File '" + f_File.getPath() + "' is not loaded", pE);
            }
            return null;
        }

        @Override
        public Void call() throws Exception {
            // Delegates to load so the executor can run the task as a Callable.
            return load();
        }
    }
}
