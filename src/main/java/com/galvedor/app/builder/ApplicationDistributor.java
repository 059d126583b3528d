package com.galvedor.app.builder;

import com.galvedor.BaseModules;
import com.galvedor.IPluginDescriptor;
import com.galvedor.app.CancelException;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClasspathEntry;
import com.galvedor.prop.ModuleName;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemOrigin;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.server.IAppLoader;
import com.galvedor.server.PluginLoader;
import com.galvedor.server.app.prop.AppPropCnr;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.devel.ModuleProject;
import com.galvedor.text.DefaultInfoHolder;
import com.galvedor.text.ValidationKStringInfoProviderHolder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Builds the distribution jar of an application from a module project directory: it loads the
 * project, verifies it and resolves its references, and writes the jar an application server loads:
 * the application file (the property tree of the module projects), their asset files and their
 * class paths under "&lt;project&gt;/", and the manifest naming the application file and its plug-ins.
 */
public class ApplicationDistributor implements IAppLoader {

	/** The name of the application file in the jar. */
	static final String APP_FILE = "application.xml";

	private final PropFactory propFactory;
	private final PropMgr propMgr;
	private final PluginLoader pluginLoader;
	private final boolean verbose;
	private final ArrayList<IOperation> operations = new ArrayList<>();
	private final ArrayList<File> projectDirectories = new ArrayList<>();

	/** The application: the module projects loaded. */
	public AppPropCnr appCnr;

	public ApplicationDistributor(PropFactory propFactory, PropMgr propMgr, PluginLoader pluginLoader, boolean verbose) {
		this.propFactory = propFactory;
		this.propMgr = propMgr;
		this.pluginLoader = pluginLoader;
		this.verbose = verbose;
	}

	// ------------------------------------------------------------ IAppLoader

	@Override
	public PropMgr getPropertyManager() {
		return propMgr;
	}

	@Override
	public PropCnr loadFile(File file) throws IOException, PropException {
		return propFactory.loadPropTree(propMgr, file, true);
	}

	@Override
	public PropCnr loadFile(String name, InputStream in) throws IOException, PropException {
		return propFactory.loadPropTree(propMgr, name, in, true);
	}

	@Override
	public List<IPluginDescriptor<?>> loadPlugins(String pluginList) throws IOException {
		return pluginLoader.loadPlugins(pluginList);
	}

	// ------------------------------------------------------------ building

	/**
	 * Loads the module project of a directory as the application.
	 */
	public void loadApplicationDefinition(File projectDirectory) throws IOException, PropException {
		ModuleProjectPropCnr module = ModuleProject.loadModuleProject(this, projectDirectory, null, verbose);
		appCnr = new AppPropCnr(Atom.get(module.getPropName()));
		appCnr.addProp(module);
		projectDirectories.add(projectDirectory.getCanonicalFile());
	}

	/**
	 * @return Why the module projects cannot be distributed, or null when they can.
	 */
	public String verifyModules() {
		for (ModuleProjectPropCnr module : appCnr.getModuleProjects()) {
			String problem = ModuleName.validate(module.getPropName());
			if (problem != null) {
				return "Module project '" + module.getPropName() + "': name " + problem;
			}
			if (module.getSettings().getModuleApp() == null) {
				return "Module project '" + module.getPropName() + "' has no application settings (" + Atom.MODULE_APP + ")";
			}
		}
		return null;
	}

	/**
	 * Resolves the references of the application and verifies its properties.
	 *
	 * @param warnings Receives the warnings.
	 * @param messages Receives the errors.
	 */
	public void resolveReferences(ArrayList<String> warnings, ArrayList<String> messages) {
		appCnr.resolveReferences(false);
		ArrayList<PropErrorItemOrigin> errors = new ArrayList<>();
		appCnr.getErroredPropItems(errors, true);
		for (PropErrorItemOrigin error : errors) {
			messages.add(error.toString());
		}
		PropVerification verification = new PropVerification(new ValidationKStringInfoProviderHolder(appCnr, null));
		appCnr.verify(verification);
		for (PropVerificationError error : verification.getErrors()) {
			(error.severity == PropVerificationError.Severity.ERROR ? messages : warnings).add(error.toString());
		}
	}

	/**
	 * Adds an entry of the jar.
	 */
	void addOperation(IOperation operation) {
		operations.add(operation);
	}

	/**
	 * Adds the entries of the module projects: their asset files and their class paths.
	 *
	 * @param monitor Checked for cancellation, or null.
	 */
	public void createResourceOperations(IAppBuildMonitor monitor) throws IOException, CancelException {
		int index = 0;
		for (ModuleProjectPropCnr module : appCnr.getModuleProjects()) {
			checkCanceled(monitor);
			String name = module.getPropName();
			File directory = index < projectDirectories.size() ? projectDirectories.get(index++) : module.getDevelopmentDirectory();
			addDirectory(new File(new File(directory, ModuleProject.MODULE_DIRECTORY_NAME), BaseModules.ASSETS.getModuleDirectory()), name + "/" + BaseModules.ASSETS.getModuleDirectory());
			addDirectory(new File(directory, "bin"), name + "/classpath/bin");
			for (ClasspathEntry entry : module.getSettings().getClasspathEntries()) {
				File file = new File(directory, entry.path);
				if (entry.type == ClasspathEntry.Type.PROJECT_DIRECTORY) {
					addDirectory(file, name + "/classpath/" + entry.path);
				} else if (entry.type == ClasspathEntry.Type.PROJECT_LIBRARY) {
					addOperation(new FileOperation(new FileResource(file), name + "/classpath/" + entry.path));
				}
			}
			if (monitor != null) {
				monitor.worked(1);
			}
		}
	}

	private void addDirectory(File directory, String path) throws IOException {
		if (directory.isDirectory()) {
			DirectoryOperation operation = new DirectoryOperation(new FileResource(directory), path);
			addOperation(operation);
			operation.addOperations(this, null);
		}
	}

	private static void checkCanceled(IAppBuildMonitor monitor) throws CancelException {
		if (monitor != null && monitor.isCanceled()) {
			throw new CancelException();
		}
	}

	/**
	 * Writes the jar of the application to a temporary file.
	 *
	 * @param monitor Told of each entry written and checked for cancellation, or null.
	 * @return The jar.
	 */
	public File createJar(IAppBuildMonitor monitor) throws IOException, CancelException {
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue("Application-Name", "iiziApp");
		attributes.putValue("iiziApp-File", APP_FILE);
		StringBuilder plugins = new StringBuilder();
		for (ModuleProjectPropCnr module : appCnr.getModuleProjects()) {
			String list = module.getProp(Atom.SETTINGS, PropCnr.class).getString(Atom.PLUGINS, "");
			if (!list.isBlank()) {
				plugins.append(plugins.length() > 0 ? "," : "").append(list.trim());
			}
		}
		if (plugins.length() > 0) {
			attributes.putValue("iizi-Plugins", plugins.toString());
		}
		File jar = File.createTempFile("application", ".jar");
		boolean done = false;
		try (JarOutputStream out = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(jar)), manifest)) {
			for (IOperation operation : operations) {
				checkCanceled(monitor);
				if (operation instanceof DirectoryOperation d) {
					out.putNextEntry(new JarEntry(d.path + "/"));
				} else if (operation instanceof FileOperation f) {
					out.putNextEntry(new JarEntry(f.path));
					out.write(f.file.getContent());
				}
				out.closeEntry();
				if (monitor != null) {
					monitor.worked(1);
				}
			}
			out.putNextEntry(new JarEntry(APP_FILE));
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(propFactory.createDocument(appCnr)), new StreamResult(out));
			out.closeEntry();
			done = true;
		} catch (TransformerException e) {
			throw new IOException("Failed writing the application file: " + e.getMessage(), e);
		} finally {
			if (!done) {
				jar.delete();
			}
		}
		return jar;
	}

	/**
	 * @return The distribution jar of a project directory: "&lt;project&gt;.jar" in it.
	 */
	public File getDestinationJar(File projectDirectory) {
		return new File(projectDirectory, (appCnr != null ? appCnr.getPropName() : projectDirectory.getName()) + ".jar");
	}

	/**
	 * Releases the application loaded.
	 */
	public void dispose() {
		if (appCnr != null) {
			appCnr.dispose();
		}
		operations.clear();
		DefaultInfoHolder.setKStringInfoProviderHolder(null);
	}

	/**
	 * A file or directory on disk.
	 */
	private static final class FileResource implements IIFile, IIDirectory {

		private final File file;

		FileResource(File file) {
			this.file = file;
		}

		@Override
		public String getName() {
			return file.getName();
		}

		@Override
		public boolean isDirectory() {
			return file.isDirectory();
		}

		@Override
		public byte[] getContent() throws IOException {
			return Files.readAllBytes(file.toPath());
		}

		@Override
		public Iterable<IIResource> listDirectory(Object destinationDirectory) throws IOException {
			File[] files = file.listFiles();
			if (files == null) {
				throw new IOException("Directory " + file + " cannot be listed");
			}
			ArrayList<IIResource> resources = new ArrayList<>();
			for (File f : files) {
				resources.add(new FileResource(f));
			}
			return resources;
		}
	}
}
