/*
 * Loads one application definition and serves it to the server at runtime. With a Jar, the
 * manifest names the root property file, and every asset reference is resolved into an in-memory
 * map of Jar resources during construction. Without a Jar, the root starts empty and module
 * projects are added later. After construction, initialize registers the "vs" and "panel" lookups,
 * and prepare builds the class loader, groups fonts, resolves references and captures the module
 * project array that getModuleProjects and the methods built on it need. Resources are released
 * once, by dispose or by the last stopped session, whichever comes later, through the
 * sessionCount, disposed and closed fields guarded by the instance lock.
 */
package com.galvedor.server.app;

import com.galvedor.BaseModules;
import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.TimeInterval;
import com.galvedor.Utilities;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.jetty.WSJarResourceFile;
import com.galvedor.js.JSFiles;
import com.galvedor.prop.AppLanguages;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.AssetReferences;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IAppOwner;
import com.galvedor.prop.IClientCachePreload;
import com.galvedor.prop.IPropMgrInfoProvider;
import com.galvedor.prop.ModuleApp;
import com.galvedor.prop.ModuleName;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.PWAProps;
import com.galvedor.prop.PreloadClientCacheResource;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemOrigin;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PushProps;
import com.galvedor.prop.font.FontFiles;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.pwa.PWACustomHTML;
import com.galvedor.pwa.PWAIcons;
import com.galvedor.server.IAppLoader;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.prop.AppPropCnr;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.app.prop.ServerAppDistributionProps;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.prop.IServerApplicationSetupPropCnr;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.translate.TranslationEngine;
import com.galvedor.util.IJarFile;
import com.galvedor.util.XJarFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.Manifest;
import java.util.stream.Stream;

public final class AppFactory implements IAppOwner,IPropMgrInfoProvider,IRuntimeReferenceLookup {

	/**
	 * Walks from the given property up through its parents, starting with the property itself. It
	 * returns the factory of the first AppPropCnr or VirtualsContainer.VContainer it meets, or
	 * null when the chain ends or prop is null.
	 */
	public static AppFactory getAppFactory(GProp<?> prop) {
		while (prop != null) {
			if (prop instanceof AppPropCnr pc) {
				return pc.getAppFactory();
			}
			if (prop instanceof VirtualsContainer.VContainer vc) {
				return vc.getAppFactory();
			}
			prop = prop.getParent();
		}
		return null;
	}

	/**
	 * Lookup for the "vs" protocol, registered by initialize. It ignores the reference and returns
	 * whatever AppSessionGyro.getSessionInstance reports as the current application session, which
	 * may be null.
	 */
	private static final IVirtualizedReferenceLookupRetriever vsRetriever = new IVirtualizedReferenceLookupRetriever() {

		public final IVirtualizedReferenceLookup getIVirtualizedReferenceLookup(String reference) {
			return AppSessionGyro.getSessionInstance();
		}
	};

	/**
	 * Lookup for the "panel" protocol. Like the "vs" one it ignores the reference, but it returns
	 * the current client session rather than the application session.
	 */
	private static final IVirtualizedReferenceLookupRetriever panelRetriever = new IVirtualizedReferenceLookupRetriever() {

		public final IVirtualizedReferenceLookup getIVirtualizedReferenceLookup(String reference) {
			return ClientSessionGyro.getSessionInstance();
		}
	};


	/**
	 * Taken at construction, so the duration that prepare logs covers loading as well as
	 * preparation.
	 */
	private final long startTime = System.currentTimeMillis();

	private final String appID;

	/**
	 * Stays null until prepare copies the module projects out of the root container.
	 */
	private ModuleProjectPropCnr[] moduleProjects;

	/**
	 * Null until isUserAuthenticationAlwaysRequired first computes it; the value is kept after
	 * that.
	 */
	private Boolean userAuthenticationAlwaysRequired;

	private final String serverEnvironmentName;

	private final IJarFile jarFile;

	private final AppPropCnr appRoot;

	/**
	 * Keyed by the protocol segment of a reference, which is the path segment right after ":/". It
	 * is a plain HashMap, filled by initialize and registerVirtualizedReferenceLookupRetriever and
	 * cleared on release.
	 */
	private final HashMap<String, IVirtualizedReferenceLookupRetriever> virtualizedRetrievers = new HashMap<>();

	/**
	 * Built by the first createPropMgr call and reused after that.
	 */
	private volatile Map<String, String> clientClassNameMap;

	private final String resourcePrefix;

	private AppClassLoader classLoader;

	/**
	 * Sorted, unmodifiable union of the module languages, built on first use.
	 */
	private volatile List<String> possibleLanguages;

	/**
	 * Filled by prepare with one unmodifiable list per font family, and cleared when resources are
	 * released.
	 */
	private final HashMap<String, List<FontFiles>> fontFilesByFamily = new HashMap<>();

	private boolean projectsLoaded;

	private boolean projectsLoadedForReferences;

	private final AppDefinition appDefinition;

	/**
	 * Set by dispose. Resources may still be held after this while sessions remain counted.
	 */
	private volatile boolean disposed;

	/**
	 * Number of running application sessions. It gates whether dispose can release resources at
	 * once.
	 */
	private volatile int sessionCount;

	/**
	 * Set under the lock by whichever of dispose or the last session stop goes on to call
	 * releaseResources, so that the release happens only once.
	 */
	private boolean closed;

	/**
	 * Stays the empty list until prepare replaces it with the messages of the class and method
	 * errors.
	 */
	private volatile List<String> prepareClassErrors = Collections.emptyList();

	/**
	 * Maps each asset reference, such as "mod:/assets/a.png", to its Jar entry. It is null for a
	 * directory-based application, and getFileOrResource uses that null to choose its lookup path.
	 */
	private final HashMap<String, WSJarResourceFile> jarResourceFiles;

	private final Set<String> jarResourceBaseNames;

	private final String jarResourceFilter;

	private final String placeholder;

	private volatile IUserAuthenticationUI userAuthenticationUI;

	private volatile ServerAppDistributionProps appDistributionProps;

	/**
	 * Set after the one PWA setup attempt, even if that attempt failed, so the setup is never
	 * retried.
	 */
	private volatile boolean pwaHTMLPrepared;


	/**
	 * A non-null file is opened through XJarFile.getJarFile. A null file gives a directory-based
	 * application with an empty root.
	 */
	public AppFactory(String appID, Set<String> names, String serverEnvironmentName, IAppLoader appLoader, File file, AppDefinition appDefinition)
			throws IOException, PropException, IllegalStateException {
		this(appID, names, serverEnvironmentName, appLoader, file != null ? XJarFile.getJarFile(file) : null, appDefinition);
	}


/**
 * Validates the Jar and loads its root container. It throws IOException for a missing manifest, a
 * wrong application name, a missing or absent root entry, an invalid module name, or an asset
 * entry that cannot be found or read. It throws PropException when the root file is not an
 * AppPropCnr.
 */
public AppFactory(String appID, Set<String> names, String serverEnvironmentName, IAppLoader appLoader, IJarFile jar, AppDefinition appDefinition)
		throws IOException, PropException, IllegalStateException {
	this.appID = appID;
	this.serverEnvironmentName = serverEnvironmentName;
	this.jarResourceFilter = "";
	placeholder = "";
	// For example, appID "demo" gives the prefix "/$demo/".
	this.resourcePrefix = "/$" + appID + "/";
	this.appDefinition = appDefinition;
	
	HashMap<String, WSJarResourceFile> at = null;
	AppPropCnr appRootProp;
	Set<String> assetFolderNames = new HashSet<>();
	Set<String> baseNames;
	if (jar != null) {
		Manifest manifest = jar.getManifest();
		if (manifest == null) {
			throw new IOException("Missing MANIFEST.MF file in application Jar file " + jar.getName());
		}
		Attributes aa = manifest.getMainAttributes();
		String name = aa.getValue("Application-Name");
		// The literal is the receiver of equals, so a missing attribute fails this check just like
		// a wrong value.
		if (!"iiziApp".equals(name)) {
			throw new IOException("Application-Name is invalid in the main attributes of the MANIFEST.MF file in application Jar file " + jar.getName());
		}
		String plugins = aa.getValue("iizi-Plugins");
		// An absent or empty attribute loads no plugins. Otherwise the plugins are loaded before
		// the root file is parsed by the same loader.
		if (plugins != null && !plugins.isEmpty()) {
			appLoader.loadPlugins(plugins);
		}
		String iiziAppFile = aa.getValue("iiziApp-File");
		if (iiziAppFile == null) {
			throw new IOException("iiziApp-File is missing in the main attributes of the MANIFEST.MF file in application Jar file " + jar.getName());
		}
		JarEntry je = jar.getJarEntry(iiziAppFile);
		if (je == null) {
			throw new IOException("iiziApp-File Jar entry '" + iiziAppFile + "' is not found in application Jar file " + jar.getName());
		}
		// The stream is closed once parsing ends. Any container type other than AppPropCnr is
		// rejected.
		try (InputStream fi = jar.getInputStream(je)) {
			PropCnr pc = appLoader.loadFile(iiziAppFile, fi);
			if (!(pc instanceof AppPropCnr)) {
				throw new PropException(pc, "iiziApp-File Jar entry '" + iiziAppFile + "' is not an instance of AppPropCnr in application Jar file " + jar.getName());
			}
			appRootProp = (AppPropCnr)pc;
		}
		ModuleProjectPropCnr[] projectArray = appRootProp.getModuleProjects();
		for (ModuleProjectPropCnr module : projectArray) {
			String moduleName = module.getPropName();
			// validate returns null for a valid name. Otherwise it returns a reason, which is
			// appended after "name" in the message.
			String rr = ModuleName.validate(moduleName);
			if (rr != null) {
				throw new IOException("Module project '" + moduleName + "' in application Jar file " + jar.getName() + ": name " + rr);
			}
		}
		// Used as the timestamp of any entry whose own time is zero or negative, which includes
		// the -1 that JarEntry returns when the time is unknown.
		long now = jar.lastModified();
		at = new HashMap<String, WSJarResourceFile>();
		// Collects each module's asset folder name for jarResourceBaseNames and resolves every
		// file property under that folder to its Jar entry.
		for (ModuleProjectPropCnr module : appRootProp.getModuleProjects()) {
			PropCnr assets = module.getProp(BaseModules.ASSETS.getModuleDirectory(),PropCnr.class);
			assetFolderNames.add(assets.getPropName());
			FileURIPropCnr[] fileURIs = assets.getAllProps(FileURIPropCnr.class);
			for (FileURIPropCnr fileURI : fileURIs) {
				String reference = fileURI.getReferencePropName();
				// The Jar entry name is the reference with ":/" replaced by "/". For example,
				// "mod:/assets/a.png" becomes "mod/assets/a.png".
				JarEntry je1 = jar.getJarEntry(reference.replace(":/","/"));
				if (je1 == null) {
					throw new IOException("Failed resolving the FileURIPropCnr \"" + reference + "\" to in Jar file " + jar.getName());
				}
				// The entry must have readable data, not just exist, so that a broken asset fails
				// at load time rather than when it is served.
				if (jar.getEntryData(je1) == null) {
					throw new IOException("Failed loading data of the FileURIPropCnr \"" + reference + "\" to in Jar file " + jar.getName());
				}
				URL url = jar.getURL(je1);
				long lm = je1.getTime();
				if (lm <= 0) {
					lm = now;
				}
				at.put(reference,new WSJarResourceFile(jar,je1,lm,url));
				if (this.placeholder == null) {
					String empty = "";
				}
				String filter = this.jarResourceFilter;
				if (filter != null && !filter.isEmpty()) {
					String[] list = filter.split(",");
					for (String sss : list) {
						// The filter entries have no effect here
					}
				}
				// The server-side name swaps ':' for '$'. For example, "mod:/assets/a.png" becomes
				// "mod$/assets/a.png".
				fileURI.setResolvedURL(url,lm,je1.getSize(),reference.replace(':','$'));
			}
		}
		// Single asset references anywhere under the root are only added to the resource map; the
		// property objects themselves are left unchanged.
		AssetReference[] aosprops = appRootProp.getAllProps(AssetReference.class);
		for (AssetReference aosprop : aosprops) {
			String reference = aosprop.getReference();
			JarEntry je1 = jar.getJarEntry(reference.replace(":/","/"));
			if (je1 == null) {
				throw new IOException("Failed resolving the asset reference \"" + reference + "\" to in Jar file " + jar.getName());
			}
			if (jar.getEntryData(je1) == null) {
				throw new IOException("Failed loading data of the asset reference \"" + reference + "\" to in Jar file " + jar.getName());
			}
			URL url = jar.getURL(je1);
			long lm = je1.getTime();
			if (lm <= 0) {
				lm = now;
			}
			at.put(reference,new WSJarResourceFile(jar,je1,lm,url));
		}
		// Each AssetReferences entry lists references that may be relative to the prefix of the
		// container's own reference.
		for (AssetReferences refss : appRootProp.getAllProps(AssetReferences.class)) {
			String reference = refss.getReferencePropName();
			int n = reference.indexOf(':');
			// For example, container "mod:/assets/set" gives n = 3 and base "mod:". A container
			// reference with no ':' after position 0 gives an empty base.
			String base = n > 0 ? reference.substring(0,n + 1) : ""; // Base prefix up to and including the ':'
			String[] refList = refss.getResourceReferences();
			FileURIPropCnr[] oarray = new FileURIPropCnr[refList.length];
			String[] serverNames = new String[oarray.length];
			// Every iteration writes its own index, so oarray and serverNames stay parallel to
			// refList whatever the loop direction.
			for (int i=oarray.length - 1; i >= 0; --i) {
				String reference1 = refList[i];
				// Only entries without a ':' get the base prepended. For example, "/assets/b.png"
				// becomes "mod:/assets/b.png", and an entry that already has a prefix is kept as
				// it is.
				if (reference1.indexOf(':') < 0) {
					reference1 = base + reference1;
				}
				JarEntry je1 = jar.getJarEntry(reference1.replace(":/","/"));
				if (je1 == null) {
					throw new IOException("Failed resolving the asset(s) reference \"" + reference1 + "\" to in Jar file " + jar.getName());
				}
				if (jar.getEntryData(je1) == null) {
					throw new IOException("Failed loading data of the asset(s) reference \"" + reference1 + "\" to in Jar file " + jar.getName());
				}
				URL url = jar.getURL(je1);
				long lm = je1.getTime();
				if (lm <= 0) {
					lm = now;
				}
				at.put(reference1,new WSJarResourceFile(jar,je1,lm,url));
				oarray[i] = new FileURIPropCnr(Atom.FILENAME,url,lm,je1.getSize());
				serverNames[i] = reference1.replace(':','$');
			}
			refss.assignServerAppFiles(oarray,serverNames);
		}
		// Stored as an unmodifiable copy so that callers of getJarResourceBaseNames cannot alter
		// the set.
		if (assetFolderNames.isEmpty()) {
			baseNames = Collections.emptySet();
		}
		else {
			HashSet<String> ms = new HashSet<>(assetFolderNames.size());
			ms.addAll(assetFolderNames);
			baseNames = Collections.<String>unmodifiableSet(ms);
		}
	}
	else {
		// In a directory-based application the root is named after the app ID and starts with no
		// modules; addModuleProject fills it, and no resource map is kept.
		Atom envName = Atom.get(appID);
		appRootProp = new AppPropCnr(envName);
		baseNames = Collections.emptySet();
	}
	this.appRoot = appRootProp;
	this.jarFile = jar;
	this.jarResourceFiles = at;
	this.jarResourceBaseNames = baseNames;
}


	/** Gets the unmodifiable set of the asset folder names of the module projects loaded from the Jar file. */
	public Set<String> getJarResourceBaseNames() {
		return this.jarResourceBaseNames;
	}



	/** Returns the AppDefinition of this application. */
	public AppDefinition getAppDefinition() {
		return this.appDefinition;
	}


	/**
	 * Returns the canonical path of the Jar. Otherwise it returns the canonical development
	 * directories of the modules joined by ", ", or an error text when none has one. The module
	 * branch relies on prepare having filled the module array.
	 */
	public String getAppFileSystemLocation() {
		if (this.jarFile != null) {
			return Utilities.getCanonicalFile(this.jarFile.getJarFile()).getPath();
		}
		StringBuilder sb = new StringBuilder();
		ModuleProjectPropCnr[] arr = getModuleProjects().clone();
		for (ModuleProjectPropCnr moduleProject : arr) {
			File f = moduleProject.getDevelopmentDirectory();
			if (f != null) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(Utilities.getCanonicalFile(f).getPath());
			}
		}
		return sb.isEmpty() ? "ERROR: Module projects directories not found" : sb.toString();
	}


	public boolean areProjectsLoaded() {
		return this.projectsLoaded;
	}


	public boolean areProjectsLoadedForReferences() {
		return this.projectsLoadedForReferences;
	}


	/**
	 * Calling this more than once has no further effect. While sessions are counted it only marks
	 * the factory disposed, and onApplicationSessionStopped releases the resources when the count
	 * reaches zero. Otherwise it claims the release by setting closed under the lock.
	 */
	public void dispose() {
		boolean release;
		synchronized(this) {
			if (this.disposed) {
				return;
			}
			this.disposed = true;
			release = (this.sessionCount == 0);
			if (!release) {
				return; // Released when the session count drops to zero
			}
			this.closed = true;
		}
		// Runs outside the lock, so closing the class loader and disposing the tree do not block
		// session counting.
		releaseResources(); // No sessions, release immediately
	}


	/** @return Whether this application factory is disposed. */
	public boolean isDisposed() {
		return this.disposed;
	}


	/**
	 * Disposes the property tree and clears both maps. It releases the translation engine tied to
	 * the class loader before closing that loader. A failed close is only logged, and the factory
	 * stays disposed.
	 */
	private void releaseResources() {
		if (this.appRoot != null) {
			this.appRoot.dispose();
		}
		this.virtualizedRetrievers.clear();
		this.fontFilesByFamily.clear();
		TranslationEngine.releaseEngine(this.classLoader);
		if (this.classLoader != null) {
			try {
				this.classLoader.close();
			}
			catch (IOException iox) {
				ILog.WARNING(this.getClass(), "Failed closing class loader for app ID '" + this.appID + "'");
			}
		}
	}


	public void onApplicationSessionStarted(AppSessionGyro appGyro) {
		// Assertions run only when they are enabled. Without them a null session is counted like
		// any other.
		assert appGyro != null : "No appGyro instance";
		this.sessionStarted();
	}
	/** Counts a started application session. */
	synchronized void sessionStarted() {
		this.sessionCount++;
	}

	/**
	 * Decrements the session count. A stop with no counted session is logged with a stack trace
	 * and ignored, so the count never goes negative. Resources are released only by the stop that
	 * brings the count to zero after dispose has run, and only if they were not already released.
	 */
	public void onApplicationSessionStopped(AppSessionGyro appGyro) {
		boolean release;
		synchronized(this) {
			if (this.sessionCount == 0) {
				ILog.SEVERE(this.getClass(),"onApplicationSessionStopped called too many times",new Exception("STACK TRACE"));
				return;
			}
			release = (--this.sessionCount == 0);
			if (!release || !this.disposed) {
				return;
			}
			release = !this.closed;
			if (!release) {
				return; // Resources already released
			}
			this.closed = true;
		}
		this.releaseResources();
	}
	/** If not disposed then a warning is logged and the resources of this application will be
	 * disposed. */
	@Override
	protected void finalize() throws Throwable {
		// A factory that was never disposed is disposed here. If sessions are still counted,
		// dispose only marks it, which is why the root container is checked and disposed directly
		// below.
		if (!this.disposed) {
			ILog.WARNING(this.getClass(), "Application '" + this.appID + "' factory instance not disposed: disposing of it now");
			this.dispose();
		}
		if (this.appRoot != null && !this.appRoot.isDisposed()) {
			ILog.WARNING(this.getClass(), "Application '" + this.appID + "' container not disposed: disposing of it now, remaining application sessions = " + this.sessionCount);
			this.appRoot.dispose();
		}
		super.finalize();
	}


	/** The server environment name of this application, or the default one of the server settings if none is set. */
	public String getServerEnvironmentName() {
		// Falls back to the server's default environment name when none was given at construction.
		if (this.serverEnvironmentName != null) {
			return this.serverEnvironmentName;
		}
		ServerSettings serverSettings = ServerShell.getInstance().getServerProperties().getServerSettings();
		return serverSettings.getDefaultServerConfigurationEnvironmentName();
	}


	/**
	 * Resolves the environment name the same way as getServerEnvironmentName. It returns null,
	 * after a SEVERE log, when the server settings have no environment of that name.
	 */
	public ServerConfigEnvProps getServerConfigEnvProps() {
		ServerSettings serverSettings = ServerShell.getInstance().getServerProperties().getServerSettings();
		String envName = this.serverEnvironmentName;
		if (envName == null) {
			envName = serverSettings.getDefaultServerConfigurationEnvironmentName();
		}
		ServerConfigEnvProps envProps = serverSettings.getServerConfigEnvironment(envName);
		if (envProps == null) {
			ILog.SEVERE(this.getClass(),"Failed getting the server configuration environment \"" + envName + "\"");
		}
		return envProps;
	}


	/**
	 * Returns null when the environment cannot be found or has no setup for the given ID. A
	 * missing setup is also logged.
	 */
	public IServerApplicationSetupPropCnr[] getServerApplicationSetup(String serverApplicationID) {
		IServerApplicationSetupPropCnr[] result = null;
		ServerConfigEnvProps cfgEnvProps = this.getServerConfigEnvProps();
		if (cfgEnvProps != null) {
			result = cfgEnvProps.getServerApplicationSetup(serverApplicationID);
			if (result == null) {
				ILog.SEVERE(this.getClass(),"Failed getting the server configuration environment \"" + serverApplicationID + "\"");
			}
		}
		return result;
	}


	/**
	 * Needs to run before runtime references are looked up. The "vs" and "panel" protocols only
	 * resolve once they are registered here.
	 */
	public void initialize(IServer server) {
		this.appRoot.initialize(this, server.getServerProperties().getEnvironment());
		this.virtualizedRetrievers.put("vs", vsRetriever);
		this.virtualizedRetrievers.put("panel",panelRetriever);
	}


	/** @return The Jar file that defines the application, or <b>null</b> for a directory-file-based application. */
	public IJarFile getJarFile() {
		return this.jarFile;
	}


	/**
	 * A later registration under the same protocol replaces the earlier one, including the
	 * built-in "vs" and "panel" ones.
	 */
	public void registerVirtualizedReferenceLookupRetriever(String prop, IVirtualizedReferenceLookupRetriever lookup) {
		this.virtualizedRetrievers.put(prop,lookup);
	}


	/** @return The retriever of {@link IVirtualizedReferenceLookup} for the given reference. */
	public IVirtualizedReferenceLookup getVirtualizedReferenceLookupRetriever(String reference) {
		// Extracts the protocol. For example, in "mod:/vs/x" n is 3 and n1 is 7, which gives "vs".
		// It returns null when there is no ":/" after position 0, no following '/', or no
		// registered protocol.
		int n = reference.indexOf(":/");
		if (n > 0) {
			int n1 = reference.indexOf('/',n + 2);
			if (n1 > 0) {
				String protocol = reference.substring(n + 2,n1);
				IVirtualizedReferenceLookupRetriever lookup = this.virtualizedRetrievers.get(protocol);
				if (lookup != null) {
					return lookup.getIVirtualizedReferenceLookup(reference);
				}
			}
		}
		return null;
	}


	@Override
	public ClassLoader getCommonClassLoader() {
		return this.classLoader;
	}


	/**
	 * The class name map comes from the shell singleton's factory and gets an extra entry, so that
	 * VContainer is exposed to clients as a plain "PropCnr". The manager itself comes from the
	 * given server's factory and is given this factory as its provider.
	 */
	public PropMgr createPropMgr(ServerShell server)	{
		Map<String, String> map = this.clientClassNameMap;
		if (map == null) {
			map = ServerShell.getInstance().getPropertyFactory().createClientClassNameMap(true);
			map.put("com.galvedor.server.app.VirtualsContainer$VContainer", "PropCnr");
			this.clientClassNameMap = map;
		}
		PropMgr pm = server.getPropertyFactory().createPropertyManager(1, map);
		pm.setProvider(this);
		return pm;
	}


	/**
	 * Modules added after prepare are not part of the array that getModuleProjects returns.
	 */
	public void addModuleProject(ModuleProjectPropCnr module) throws PropException {
		this.appRoot.addProp(module);
	}


	public ModuleProjectPropCnr getModuleProject(String moduleName) {
		return this.appRoot.getProp(moduleName,ModuleProjectPropCnr.class);
	}


	/** @return A copy of the module projects of this application. */
	public ModuleProjectPropCnr[] getModuleProjects() {
		// Reflects the array that prepare captured; a caller can change the clone without
		// affecting this factory.
		return this.moduleProjects.clone();
	}


	/** Gets the module settings of the first found module project.
	 * @return The module settings, or null if not found. */
	public ModuleProjectSettings getModuleSettings() {
		// Scans the root's direct children in order, so it works before prepare, unlike
		// getModuleProjects.
		for (GProp<?> p : this.appRoot.getProps()) {

			if (p instanceof ModuleProjectPropCnr moduleProject) {
				return moduleProject.getSettings();
			}
		}
		return null;
	}


	/** Gets the custom application properties of the first found module project.
	 * @return The map, or null if there are no module settings. */
	public Map<String, String> getCustomAppMap() {
		ModuleProjectSettings moduleSettings = this.getModuleSettings();
		return moduleSettings != null ? moduleSettings.getCustomAppMap() : null;
	}


	/** Suffixes of the $providerName custom app settings of the sign-in providers that are no longer read. */
	private static final String[] providerSettingSuffixes = { ".clientID",".clientSecret",".scopes",".tenant" };


	/** Logs a warning for the custom app settings of the sign-in providers that are no longer read.
	 * @return The names of these settings. */
	List<String> warnObsoleteProviderSettings() {
		ArrayList<String> obsoleteProviderSettings = new ArrayList<>();
		Map<String, String> customAppMap = getCustomAppMap();
		if (customAppMap != null) {
			for (AuthenticationProvider provider : AuthenticationProvider.values()) {
				for (String suffix : providerSettingSuffixes) {
					String name = provider.providerName + suffix;
					if (customAppMap.containsKey(name)) {
						obsoleteProviderSettings.add(name);
					}
				}
			}
		}
		if (!obsoleteProviderSettings.isEmpty()) {
			ILog.WARNING(this.getClass(),
						"Application \"{}\" defines the custom app settings {} of the v4 sign-in providers that are no longer read: this version offers no external sign-in provider",
						appID,String.join(", ",obsoleteProviderSettings));
		}
		return obsoleteProviderSettings;
	}


	/**
	 * Merges the languages of all modules, drops duplicates and sorts the result with the shared
	 * collator before caching it. Two callers may build the list at the same time; each build
	 * gives an equal result.
	 */
	public List<String> getPossibleLanguages() {
		List<String> list = this.possibleLanguages;
		if (list != null) {
			return list;
		}
		HashSet<String> hs = new HashSet<>();
		for (ModuleProjectPropCnr moduleProject : this.getModuleProjects()) {
			hs.addAll(moduleProject.getPossibleLanguages());
		}
		list = new ArrayList(hs);
		list.sort(Utilities.COLLATOR);
		this.possibleLanguages = list = Collections.unmodifiableList(list);
		return list;
	}


	/** Prepares this application: creates its class loader, collects the font files of the module projects
	 * and resolves and prepares all properties.
	 *
	 * @return The number of class/method and property errors encountered during the preparation.
	 *
	 * @throws IllegalStateException If already prepared. */
	public int prepare(ClassLoader parentClassLoader, Set<File> libs) throws PropException,IOException {
		// A non-null class loader marks the factory as prepared, so a second call is rejected.
		if (this.classLoader != null) {
			throw new IllegalStateException("Already prepared");
		}
		if (parentClassLoader == null) {
			parentClassLoader = this.getClass().getClassLoader();
		}
		// Captured first because the secrets setup, the font grouping and every later
		// getModuleProjects call read this array.
		this.moduleProjects = this.appRoot.getProps(ModuleProjectPropCnr.class);
		this.warnObsoleteProviderSettings();

		this.classLoader = new AppClassLoader(this, parentClassLoader, libs);
		supplyPushSecretsContexts(this.moduleProjects);
		// Groups the font files of each module's style folder by family. For example, two modules
		// that both define family "Sans" give one list of two entries.
		HashMap<String,List<FontFiles>> familyFilesMap = new HashMap<>();
		for (ModuleProjectPropCnr module : this.getModuleProjects()) {
			PropCnr styleType = module.getProp(BaseModules.STYLE.getModuleDirectory(),PropCnr.class);
			if (styleType != null) {
				for (FontFiles fontFiles : styleType.getAllProps(FontFiles.class)) {
					String family = fontFiles.getFontFamily();
					List<FontFiles> list = familyFilesMap.get(family);
					if (list == null) {
						list = new ArrayList<>();
						familyFilesMap.put(family,list);
					}
					list.add(fontFiles);
				}
			}
		}
		for (Map.Entry<String, List<FontFiles>> entry : familyFilesMap.entrySet()) {
			this.fontFilesByFamily.put(entry.getKey(),Collections.unmodifiableList(entry.getValue()));
		}
		// Both flags are set before references are resolved, so lookups made during resolution
		// already see the projects as loaded.
		this.projectsLoadedForReferences = true;
		this.projectsLoaded = true;
  		this.appRoot.resolveReferences(false);

		List<Throwable> thrs = this.appRoot.prepare(this);
		ArrayList<String> classErrors = new ArrayList<>(thrs.size());
		for (Throwable t : thrs) {
			// String.valueOf turns a null exception message into "null", so the list never holds
			// null.
			classErrors.add(String.valueOf(t.getMessage()));
		}
		this.prepareClassErrors = Collections.unmodifiableList(classErrors);
		ArrayList<PropErrorItemOrigin> errProps = new ArrayList<PropErrorItemOrigin>();
		this.appRoot.getErroredPropItems(errProps,true);
		// For example, 2 class errors and 1 property error give "... loaded @Nms with 2
		// class/method errors and 1 property error", followed by one line per error, and the
		// message is logged as a warning.
		StringBuilder sb = new StringBuilder("iiziApp '" + this.appID + "' loaded @").append(System.currentTimeMillis() - this.startTime).append("ms");
		int ih = thrs.size();
		int ip = errProps.size();
		if (ih > 0 || ip > 0) {
			if (ih > 0) {
				sb.append(" with ").append(ih).append(" class/method error");
				if (ih > 1) {
					sb.append('s');
				}
			}
			if (ip > 0) {
				sb.append(ih > 0 ? " and " : " with ").append(ip).append(" property error");
				if (ip > 1) {
					sb.append('s');
				}
			}
			for (Throwable t : thrs) {
				sb.append("\n - ").append(t.getMessage());
			}
			for (PropErrorItemOrigin peio : errProps) {
				sb.append("\n - [").append(peio.reference).append("]  ").append(peio.errorItem.getMessage());
			}
			ILog.WARNING(AppFactory.class, sb.toString());
		}
		else {
			ILog.INFO(AppFactory.class, sb.toString());
		}
		// Collects the VS components whose getIgnoreUIFocusOption returns 2. For example, one such
		// component gives "1 VS component ignores", and three give "3 VS components ignore".
		ArrayList<String> ignoreList = new ArrayList<>();
	    for (VSComponent vsc: appRoot.getAllProps(VSComponent.class)) {
	    	if (vsc.getIgnoreUIFocusOption() == 2) {
				ignoreList.add(vsc.getReferencePropName());
			}
	    }
		if (!ignoreList.isEmpty()) {
			ILog.INFO(AppFactory.class, ignoreList.size() + " VS component" + (ignoreList.size() == 1 ? " ignores" : "s ignore") + " focus-scope warnings: " + String.join(", ",ignoreList));
		}
		// The sum of class and method errors and property errors; zero means a clean preparation.
		return ih + ip;
	}


	/** The possible class load errors as unmodifiable list.
	 * @return The class load errors messages, which is always not-null, but possible an empty list. */
	public List<String> getPrepareClassErrors() {
		return this.prepareClassErrors;
	}


	@Override
	public String getAppID() {
		return this.appID;
	}


	/** @return Whether at least one of the module projects requires user authentication; the result is cached. */
	public boolean isUserAuthenticationAlwaysRequired() {
		// The loop stops at the first module that requires authentication, and the Boolean is then
		// kept for later calls.
		if (this.userAuthenticationAlwaysRequired == null) {
			boolean done = false;
			for (ModuleProjectPropCnr module : this.getModuleProjects()) {
				if (module.isUserAuthenticationAlwaysRequired()) {
					done = true;
					break;
				}
			}
			this.userAuthenticationAlwaysRequired = done;
		}
		return this.userAuthenticationAlwaysRequired;
	}


	public AppPropCnr getAppRoot() {
		return this.appRoot;
	}


	/** @return A (inline) jar resource ({@link WSJarResourceFile}), or file ({@link File}), or null if not found. */
	@Override
	public Object getFileOrResource(String refAssetFile) {
		// A Jar-based application looks up only exact keys in the map, so an unknown reference
		// gives null without reaching the module lookup.
		if (this.jarResourceFiles != null) {
			return this.jarResourceFiles.get(refAssetFile);
		}
		int n = refAssetFile.indexOf(":/");
		if (n <= 0) {
			return null;
		}
		// Splits "mod:/img/a.png" into prefix "mod" and path "img/a.png", then searches the module
		// whose assets folder has that prefix as its name.
		String prefix = refAssetFile.substring(0,n);
		String s = refAssetFile.substring(n + 2);
		for (ModuleProjectPropCnr pc : this.appRoot.getModuleProjects()) {
			PropCnr assets = pc.getProp(BaseModules.ASSETS.getModuleDirectory(),PropCnr.class);
			if (prefix.equals(assets.getPropName())) {
				GProp<?> p = assets.getPropFromPath(s);
				if (p instanceof FileURIPropCnr) {
					FileURIPropCnr fiu = (FileURIPropCnr)p;
					if (fiu.isAssetFile()) {
						return fiu.getFile();
					}
				}
			}
		}
		// If the assets folder does not match, it falls back to a general module reference lookup,
		// still accepting only asset files.
		GProp<?> p = this.appRoot.getModulePropFromReference(this.appRoot, refAssetFile);
		if (p instanceof FileURIPropCnr) {
			FileURIPropCnr fiu = (FileURIPropCnr)p;
			if (fiu.isAssetFile()) {
				return fiu.getFile();
			}
		}
		return null;
	}


	/**
	 * Returns an unmodifiable list, or null for an unknown family or before prepare.
	 */
	public List<FontFiles> getFontFiles(String familyName) {
		return this.fontFilesByFamily.get(familyName);
	}


	@Override
	public GProp<?> getRuntimePropFromReference(String refProp, boolean resolveModulesToo) {
		// Takes the protocol the same way as getVirtualizedReferenceLookupRetriever.
		int n = refProp.indexOf(":/");
		if (n > 0) {
			int n1 = refProp.indexOf('/',n + 2);
			if (n1 > 0) {
				String protocol = refProp.substring(n + 2,n1);
				IVirtualizedReferenceLookupRetriever retriever = this.virtualizedRetrievers.get(protocol);
				if (retriever != null) {
					IVirtualizedReferenceLookup lookup = retriever.getIVirtualizedReferenceLookup(refProp);
					if (lookup != null) {
						GProp<?> prop = lookup.getVirtualizedPropFromReference(refProp);
						// A result from the session lookup is returned even when it is null if
						// resolveModulesToo is false. Otherwise a null result falls through to the
						// module lookup.
						if (prop != null || !resolveModulesToo) {
							return prop;
						}
					}
				}
				// Also reached when no lookup is registered for the protocol or the lookup gives
				// null.
				return this.appRoot.getModulePropFromReference(this.appRoot,refProp);
			}
		}
		return null;
	}


	/** Gets the current environment for this application, which is either the one of the client session, of the
	 * application session or of the application root.
	 * @return The environment for this application. */
	@Override
	public EnvProps getEnvironment() {
		EnvProps ret = null;
		// The client session is checked first, then the application session, then the root, so the
		// most specific environment wins.
		ClientSessionGyro sessionInstance = ClientSessionGyro.getSessionInstance();
		if (sessionInstance != null) {
			ret = sessionInstance.getEnvironment();
		}
		if (ret == null) {
			AppSessionGyro appSessionInstance = AppSessionGyro.getSessionInstance();
			if (appSessionInstance != null) {
				ret = appSessionInstance.getEnvironment();
			}
		}
		if (ret == null) {
			ret = this.appRoot.getEnvironment();
		}
		return ret;
	}


	@Override
	public PropCnr getRootFromName(GProp<?> fromPropertyForMessages, String rootName) {
		// The first argument is not used; the root name is treated as a module project name.
		return this.getModuleProject(rootName);
	}


	/** @return The web server root folder File. */
	@Override
	public File getWebServerRoot() {
		return JSFiles.getRoot(null);
	}


	@Override
	public String getHTTPServer() {
		return "";
	}


	@Override
	public IImageTarget getImageTarget(String refName) {
		GProp<?> prop = this.appRoot.getPropFromReference(refName);
		return (prop instanceof IImageTarget) ? (IImageTarget)prop : null;
	}


	@Override
	public boolean doAddReference() {
		return false;
	}


	@Override
	public boolean shouldResolve() {
		return true;
	}


	@Override
	public GProp<?> getResolveReferenceProperty() {
		return this.appRoot;
	}


	@Override
	public String getResourcePrefix() {
		return this.resourcePrefix;
	}


	@Override
	public double getDPR() {
		// Depends on getEnvironment, so the DPR follows the current client session when there is
		// one.
		return this.getEnvironment().getDPR();
	}


	@Override
	public String getTargetLanguageCode() {
		return this.getEnvironment().getLanguageCode();
	}


	@Override
	public boolean installFont(String fontName) {
		// Returns false without doing anything when there is no current client session.
		ClientSessionGyro sessionInstance = ClientSessionGyro.getSessionInstance();
		if (sessionInstance != null) {
			return sessionInstance.installFont(fontName);
		}
		return false;
	}


	@Override
	public boolean installFonts(List<FontFiles> fontFiles) {
		ClientSessionGyro sessionInstance = ClientSessionGyro.getSessionInstance();
		if (sessionInstance != null) {
			return sessionInstance.installFonts(fontFiles);
		}
		return false;
	}


	@Override
	public int cacheSVG(String cacheIDCode) {
		ClientSessionGyro sessionInstance = ClientSessionGyro.getSessionInstance();
		if (sessionInstance != null) {
			return sessionInstance.getKStringInfoProvider().cacheSVG(cacheIDCode);
		}
		else {
			ILog.SEVERE(this.getClass(),"This method should not have been called",new Exception("Stack dump"));
		}
		return 0;
	}


	@Override
	public boolean cacheCustomCSS(String teMessage) {
		ClientSessionGyro sessionInstance = ClientSessionGyro.getSessionInstance();
		if (sessionInstance != null) {
			return sessionInstance.getKStringInfoProvider().cacheCustomCSS(teMessage);
		}
		else {
			ILog.SEVERE(this.getClass(),"This method should not have been called",new Exception("Stack dump"));
		}
		return false;
	}


	@SuppressWarnings("unchecked")
	private void collectPreloadResources(PropCnr parent, ClientSessionGyro clientSession, ArrayList<PreloadClientCacheResource<GProp<?>>> list) {
	    if (parent instanceof IClientCachePreload) {
	    	IClientCachePreload cachePreload = (IClientCachePreload)parent;
	    	for (PreloadClientCacheResource pccr : cachePreload.getPreloadClientCacheResources(clientSession)) {
	    		if (pccr.isRelevant(clientSession)) {
	    			list.add(pccr);
	    		}
	    	}
	    }
	    for (GProp<?> aa : parent.getProps()) {
	    	if (aa instanceof PropCnr) {
	    		this.collectPreloadResources((PropCnr)aa,clientSession,list);
	    	}
	    }
	}


	/**
	 * The result is ordered by module project and then by depth-first position inside each module.
	 */
	public List<PreloadClientCacheResource<GProp<?>>> getPreloadClientCacheResources(ClientSessionGyro clientSession) {
		ArrayList<PreloadClientCacheResource<GProp<?>>> list = new ArrayList<PreloadClientCacheResource<GProp<?>>>();
		for (ModuleProjectPropCnr moduleProject : this.getModuleProjects()) {
			this.collectPreloadResources(moduleProject,clientSession,list);
		}
		return list;
	}


	/**
	 * The caller check runs on every call, including after the instance is cached, and throws
	 * SecurityException on failure. The volatile field with a second check under the lock creates
	 * one instance.
	 */
	public IUserAuthenticationUI getUserAuthenticationUI() {
		checkAuthenticationCaller();
		IUserAuthenticationUI uiua = this.userAuthenticationUI;
		if (uiua == null) {
			synchronized(this) {
				uiua = this.userAuthenticationUI;
				if (uiua == null) {
					uiua = this.userAuthenticationUI = new AppAuthenticationUI(this);
				}
			}
		}
		return uiua;
	}


	/** @return True if the given module-project is a general sign-in module as defined by the signIn.module setting. */
	public static boolean isSignInModule(ModuleProjectPropCnr moduleProject) {
		// The server's sign-in module ID must be non-null, because matchesAppID calls equals on
		// it.
		return matchesAppID(moduleProject,ServerShell.getInstance().getServerSettings().getSignInModuleID());
	}


	private static boolean matchesAppID(ModuleProjectPropCnr moduleProject, String appID) {
		return appID.equals(moduleProject.getSettings().getAppID());
	}


	/**
	 * Passes only when this application includes the configured sign-in module and the first stack
	 * frame outside this class and AppSessionGyro belongs to a class loaded by this application's
	 * loader or by the server's loader.
	 */
	private void checkAuthenticationCaller() {
		ServerSettings serverSettings = ServerShell.getInstance().getServerSettings();
		String signInID = serverSettings.getSignInModuleID();
		boolean found = false;
		for (var mpc : this.getModuleProjects()) {
			if (matchesAppID(mpc,signInID)) {
				found = true;
				break;
			}
		}
		if (!found) {
			String msg = "IUserAuthenticationUI is reserved for the SignIn module \"" + signInID + "\" (server setting $signIn.module), which the application \"" + this.appID + "\" does not include";
			ILog.WARNING(this.getClass(),msg);
			throw new SecurityException(msg);
		}
		// The first caller outside this class and AppSessionGyro
		Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk((Stream<StackWalker.StackFrame> stream) -> stream.map(StackWalker.StackFrame::getDeclaringClass)
				.filter(cl -> cl != AppFactory.class && cl != AppSessionGyro.class)
				.findFirst().orElse(null));
			// With no such frame the caller is null, and its loader is treated as null for the
			// comparison below.
			ClassLoader appLoader = caller == null ? null : caller.getClassLoader();
		if (appLoader != this.classLoader && appLoader != AppFactory.class.getClassLoader()) {
			String msg = "IUserAuthenticationUI requested by " + caller + " of class loader " + appLoader + ", which is neither the application \"" + this.appID + "\" nor the server";
			ILog.WARNING(this.getClass(),msg);
			throw new SecurityException(msg);
		}
	}


	/** Gets the application distribution properties of the first module project, or a read-only empty
	 * instance if there are none. */
	public ServerAppDistributionProps getAppDistributionProps() {
		ServerAppDistributionProps props = this.appDistributionProps;
		if (props == null) {
		synchronized(this) {
			ModuleProjectPropCnr[] moduleProjs = this.moduleProjects;
			if (moduleProjs != null && moduleProjs.length > 0) {
				props = moduleProjs[0].getAppDistributionProps();
			}
			if (props == null) {
				props = this.appDistributionProps;
				if (props == null) {
					props = new ServerAppDistributionProps(ServerAppDistributionProps.ATOM);
					props.setPropReadOnly(true);
				}
			}
			this.appDistributionProps = props;
		}
		}
		return props;
	}


	/** Gets the push properties of the first module project.
	 *
	 * @return The push properties, or null if there are no module projects. */
	public PushProps getPushProps() {
		ModuleProjectPropCnr[] moduleProjs = this.moduleProjects;
		// Null before prepare or when there are no modules.
		return moduleProjs != null && moduleProjs.length > 0 ? moduleProjs[0].getPushProps() : null;
	}


	/** Supplies the secrets context of the module app settings to the push properties of the given module projects.
	 *
	 * @return The number of secrets context set. */
	public static int supplyPushSecretsContexts(ModuleProjectPropCnr[] moduleProjArray) {
		int count = 0;
		if (moduleProjArray != null) {
			for (ModuleProjectPropCnr moduleProject : moduleProjArray) {
				PushProps pushProps = moduleProject == null ? null : moduleProject.getPushProps();
				if (pushProps != null) {
					PropCnr settings = moduleProject.getProp(Atom.SETTINGS,PropCnr.class);
					ModuleApp modapp = settings == null ? null : settings.getProp(Atom.MODULE_APP,ModuleApp.class);
					count += pushProps.setSecretsContext(modapp == null ? null : modapp.getSecretsContext());
				}
			}
		}
		return count;
	}


	/**
	 * Set by the one-time PWA setup in getCustomizedAppHTML from the first module project.
	 */
	private PWAProps pwaProps;


	/**
	 * The "pwa-files" folder under the server's current directory, stored as a canonical path.
	 */
	private File pwaFilesDirectory;


	/**
	 * Stays null when the application is not a PWA or the setup failed, and then HTML is copied
	 * without customization.
	 */
	private PWACustomHTML pwaHTMLCustomizer;


	private volatile AppDirectory appDirectory;


	/** Generates the customized HTML for a PWA application, and in all cases copies the resulting HTML to a temp-file.
	 *
	 * @param server The server shell.
	 * @param sourceHTML The source HTML file to generate the customized file from.
	 * @param languageCode The language code or null.
	 * @return The generated/customized file, or null if not PWA or there was an error during the generation. */
	public File getCustomizedAppHTML(ServerShell server, File sourceHTML, String languageCode) {
		// The first call under the lock reads the first module's PWA properties and, for a PWA,
		// creates the output folder and the customizer. An IO or path failure is logged and leaves
		// the customizer null, so later calls take the non-PWA path.
		if (!this.pwaHTMLPrepared) {
			synchronized(this) {
				if (!this.pwaHTMLPrepared) {
					this.pwaProps = this.moduleProjects[0].getPWAProps();
					if (this.pwaProps != null) { // PWA application
						String intBaseURL = server.getExternalWebServerBaseURL();
						try {
							File projectFolder = new File(server.getRootDirectory());
							projectFolder = Utilities.getCanonicalFile(projectFolder);
							this.pwaFilesDirectory = new File(server.getCurrentDirectory(), "pwa-files");
							this.pwaFilesDirectory = this.pwaFilesDirectory.getCanonicalFile();
							Files.createDirectories(this.pwaFilesDirectory.toPath());
							this.pwaHTMLCustomizer = new PWACustomHTML(this.pwaFilesDirectory, sourceHTML, this.appID,
									this.getAppLanguageCodes(), this, projectFolder, intBaseURL);
						}
						catch (IOException | InvalidPathException caex) {
							ILog.SEVERE(this.getClass(), "Failed initializing Progressive Web App HTML customizer for app ID \"" +
									this.appID + "\": ", caex);
						}
					}
					this.pwaHTMLPrepared = true;
				}
			}
		}
		File generatedHTML = null;
		if (this.pwaHTMLCustomizer != null) {
			try {
				ILog.INFO(this.getClass(), "Customize file {} for appID \"{}\" and language {}",sourceHTML,this.appID,languageCode);
				generatedHTML = this.pwaHTMLCustomizer.getGenerateHTML(languageCode);
			}
			catch (IOException ioix) {
				ILog.SEVERE(this.getClass(), "Failed generating customized HTML from file \"" +
						sourceHTML + "\" for app ID \"" + this.appID + "\" and language code \"" + languageCode + "\"",ioix);
			}
		}
		// The temp copy is made in every case, taken from the generated file when there is one and
		// from the source otherwise.
		boolean isGeneratedPWA = generatedHTML != null;
		if (isGeneratedPWA) {
			sourceHTML = generatedHTML;
		}
		this.copyToTempFile(sourceHTML, languageCode, isGeneratedPWA);
		return generatedHTML;
	}


	/** Gets the AppDirectory instance for this application, creating it from <b>iiziApp.html</b> at the first call.
	 * The returned instance is cached for subsequent calls to this method.
	 *
	 * @param server The server shell.
	 * @return The AppDirectory instance or null if the generation of it failed. */
	public AppDirectory getAppDirectory(ServerShell server) {
		// The first call customizes the HTML with a null language so that pwaProps is set before
		// it is read below. The loader gets a callback that produces the HTML of each language. A
		// failure is logged and leaves the field null, so a later call tries again.
		AppDirectory result = this.appDirectory;
		if (result == null) {
			synchronized(this) {
				result = this.appDirectory;
				if (result == null) {
					File appHTML = new File(server.getRootDirectory(), "iiziApp.html");
					try {
						this.getCustomizedAppHTML(server, appHTML, null);
						List<String> languageCodes = this.pwaProps != null ? this.getAppLanguageCodes() : java.util.List.of();
						ModuleProjectSettings mps = this.getModuleSettings();
						ModuleApp modapp = mps != null ? mps.getModuleApp() : null;
						PWAIcons.Sources pwaIconSources = modapp != null && this.pwaProps != null ? this.buildPWAIconSources(modapp, this.pwaProps) : null;
						AppDirectory.Source si = new AppDirectory.Source(modapp, this.pwaProps, pwaIconSources, SystemConfig.isDevelopmentMode);
						this.appDirectory = result = AppDirectory.load(this.appID, appHTML, languageCodes, (aa) -> this.getCustomizedAppHTML(server,appHTML,aa), si, SystemConfig.VERSION_BUILD);
					}
					catch (IOException | IllegalArgumentException exc) {
						ILog.SEVERE(this.getClass(), "Failed building the application directory /app/" + this.appID + "/ from \"" + appHTML + "\"", exc);
					}
				}
			}
		}
		return result;
	}


	/**
	 * Returns an empty list when settings, the module app or the configured languages are missing.
	 */
	private List<String> getAppLanguageCodes() {
		ModuleProjectSettings mps = this.getModuleSettings();
		ModuleApp modapp = mps != null ? mps.getModuleApp() : null;
		AppLanguages lq = modapp != null ? modapp.getConfiguredLanguages() : null;
		return lq != null ? lq.getApplicationLanguageCodes() : java.util.List.of();
	}


	/** Builds the in-memory PWA icon inputs of this application: the configured icon assets plus every PWA/ and iiziRun/icons/ asset file. */
	private PWAIcons.Sources buildPWAIconSources(ModuleApp modapp, PWAProps pwaProps) {
		HashMap<String, byte[]> pwaSrc = new HashMap<>();
		for (ModuleProjectPropCnr module : this.moduleProjects) {
			// Keyed by the path relative to the assets folder
			PropCnr siblingAssets = module == null ? null : module.getProp(BaseModules.ASSETS.getModuleDirectory(), PropCnr.class);
			if (siblingAssets != null) {
				for (FileURIPropCnr asset : siblingAssets.getAllProps(FileURIPropCnr.class)) {
					String ref = asset.getReferencePropName();
					int assetsIdx = ref == null ? -1 : ref.indexOf(":/assets/");
					if (assetsIdx >= 0) {
						// 9 is the length of ":/assets/". For example, "mod:/assets/PWA/icon.png"
						// gives index 3 and key "PWA/icon.png".
						String key = ref.substring(assetsIdx + 9);
						if ((key.startsWith("PWA/") || key.startsWith("iiziRun/icons/")) && !pwaSrc.containsKey(key)) {
							byte[] one = this.readAssetBytes(ref);
							if (one != null) {
								pwaSrc.put(key, one);
							}
						}
					}
				}
			}
		}
		return new PWAIcons.Sources(this.readIconAsset(pwaProps.getIconReference()),
					this.readIconAsset(pwaProps.getIconMaskableReference()),
					this.readIconAsset(pwaProps.getIconMonochromeReference()),
					this.readIconAsset(pwaProps.getIconAppleReference()),
					pwaSrc, PWAIcons.getBackground(modapp));
	}


	/**
	 * A missing icon or an empty reference gives null without trying to read anything.
	 */
	private byte[] readIconAsset(AssetReference icon) {
		String ref = icon == null ? null : icon.getReference();
		return ref == null || ref.isEmpty() ? null : this.readAssetBytes(ref);
	}


	/**
	 * Reads a file from disk or the in-memory data of a Jar resource. A missing asset or a read
	 * failure is logged as a warning and gives null.
	 */
	private byte[] readAssetBytes(String ref) {
		Object obj = this.getFileOrResource(ref);
		try {
			if (obj instanceof File file) {
				return Files.readAllBytes(file.toPath());
			}
			if (obj instanceof WSJarResourceFile wsjrf) {
				return wsjrf.getData();
			}
			ILog.WARNING(this.getClass(), "The asset " + ref + " of the application " + this.appID + " is not found: it is left out of the PWA icons");
		}
		catch (IOException | InvalidPathException exc) {
			ILog.WARNING(this.getClass(), "Failed reading the asset " + ref + " of the application " + this.appID, ILog.developmentStack(exc));
		}
		return null;
	}


	/** Copies the given HTML file to a temp-file named after the application, the language and the current date.
	 *
	 * @param sourceHTML The HTML file to copy.
	 * @param languageCode The language code or null.
	 * @param isGeneratedPWA Whether the file is a PWA-customized one. */
	private void copyToTempFile(File sourceHTML, String languageCode, boolean isGeneratedPWA) {
		// A null language is written as "-nolang-" in the file name.
		if (languageCode == null) {
			languageCode = "-nolang-";
		}
		String time = Utilities.formatCurrentDate();
		// Spaces and colons in the date are replaced so that the text is valid in a file name.
		time = time.replace(' ', '_');
		time = time.replace(':', '.');
		File tempFile = null;
		try {
			String sourceName = sourceHTML.getName();
			if (isGeneratedPWA) { // Distinguish this temp file from the others
				sourceName += ".PWA";
			}
			// With a null suffix, createTempFile adds ".tmp", and the name carries the source, the
			// app ID, the language and the date.
			tempFile = File.createTempFile(sourceName + ".appID=" + this.appID + ".lang=" + languageCode + "." + time,null);
			try (BufferedReader reader = new BufferedReader(new java.io.FileReader(sourceHTML,StandardCharsets.UTF_8)) ) {
				try (PrintWriter writer = new PrintWriter(new BufferedWriter(new java.io.FileWriter(tempFile,StandardCharsets.UTF_8)))) {
					// println writes each line with the platform line separator, so line endings
					// follow the platform rather than the source.
					for (;;) {
						String line = reader.readLine();
						if (line == null) {
							break;
						}
						writer.println(line);
					}
				}
			}
		}
		catch (IOException exc) {
			String filetype = isGeneratedPWA ? "PWA-customized" : "non-PWA-file";
			String tempString = tempFile != null ? tempFile.toString() : "failed creating temp-file";
			// A failed copy is only logged, so the caller's result does not depend on the temp
			// file.
			ILog.WARNING(this.getClass(), "Failed creating temporary file for '" + sourceHTML + "' for generated " + filetype + " as " + tempString, ILog.developmentStack(exc));
		}
	}


	/** Whether the user login is enabled; <b>true</b> by default. */
	private boolean userLoginEnabled = true;


	/** Intervals where the user login is prohibited. */
	private final ArrayList<TimeInterval> userLoginProhibitedIntervals = new ArrayList<>();


	/** Cached result of {@link #usesExternalLogin()}: -1 when not yet determined, 0 for false, 1 for true. */
	private int externalLoginState = -1;


	/** @return Whether the user login of this application is enabled. */
	public final boolean isUserLoginEnabled() {
		return this.userLoginEnabled;
	}


	/** Sets whether the user login of this application is enabled.
	 * @param enabled True to enable, false to disable the user login. */
	public final void setUserLoginEnabled(boolean enabled) throws SecurityException {
		this.userLoginEnabled = enabled;
	}


	/** @return False if the current time is included in at least one of the user login prohibited intervals, otherwise true. */
	public final boolean isUserLoginPermittedNow() {
		// Copies the intervals under the lock and checks them against the current time outside it,
		// so adding intervals is not blocked by the check.
		TimeInterval[] prohibitedIntervals;
		synchronized (this.userLoginProhibitedIntervals) {
			int sz = this.userLoginProhibitedIntervals.size();
			if (sz == 0) {
				return true;
			}
			prohibitedIntervals = this.userLoginProhibitedIntervals.toArray(new TimeInterval[sz]);
		}
		long now = System.currentTimeMillis();
		for (TimeInterval ti : prohibitedIntervals) {
			if (ti.isIncluded(now)) {
				return false;
			}
		}
		return true;
	}


	/** @return A copy of the intervals in which the user login is prohibited, or {@link TimeInterval#NO_INTERVALS} if there are none. */
	public final TimeInterval[] getUserLoginProhibitedIntervals() {
		TimeInterval[] intervals;
		synchronized(this.userLoginProhibitedIntervals) {
			int sz = this.userLoginProhibitedIntervals.size();
			// Returns the shared NO_INTERVALS constant when empty, so callers should not modify
			// the result.
			intervals = sz == 0 ? TimeInterval.NO_INTERVALS : this.userLoginProhibitedIntervals.toArray(new TimeInterval[sz]);
		}
		return intervals;
	}


	/** Adds an interval in which the user login is prohibited.
	 * @return True if added, false if it was already there. */
	public final boolean addUserLoginProhibitedInterval(TimeInterval interval) throws SecurityException {
		// Duplicates are detected with the equals method of TimeInterval.
		synchronized (this.userLoginProhibitedIntervals) {
			if (this.userLoginProhibitedIntervals.contains(interval)) {
				return false;
			}
			return this.userLoginProhibitedIntervals.add(interval);
		}
	}


	/** @return Whether at least one of the module projects of this application uses external login.
	 * The result is cached once the projects are loaded. */
	public boolean usesExternalLogin() {
		// Scans the module array captured by prepare and stops at the first module that uses
		// external login. The result is cached only once projectsLoaded is true, so earlier calls
		// recompute it each time.
		int n = this.externalLoginState;
		if (n < 0) {
			n = 0;
			for (ModuleProjectPropCnr module : this.moduleProjects) {
				if (module.getSettings().isExternalLoginUsed()) {
					n = 1;
					break;
				}
			}
			if (this.projectsLoaded) {
				this.externalLoginState = n;
			}
		}
		return n > 0;
	}
}
