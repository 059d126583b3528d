package com.galvedor.server.app;

import com.galvedor.AutoLock;
import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.Utilities;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ModuleApp;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.app.prop.ServerAppDistributionProps;
import com.galvedor.server.devel.ModuleProject;
import com.galvedor.server.prop.ServerAppConfig;
import com.galvedor.server.prop.ServerApplicationSetupException;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.wsfile.WSFileProvider;
import com.galvedor.urn.URNResourceType;
import com.galvedor.user.StrongAuthPolicy;
import com.galvedor.util.IJarFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Definition of one application, loaded from a jar file, an .iiziApp file or Module project
 * directories. It holds the current AppFactory and the optional HotDeploy, and reloads the
 * application when it or a referenced application changes.
 */
public class AppDefinition {
	
	/**
	 * The application ID.
	 */
	public final String id;
	
	/**
	 * The alias names of the application.
	 */
	private final Set<String> appAliases;
	
	/**
	 * The name of the application's server environment.
	 */
	private final String environmentName;

	/**
	 * The File for the .iiziApp file, or null.
	 */
	private final File iiziAppFile;
	
	/**
	 * The jar file of the application, or null.
	 */
	private final IJarFile jarFile;
	
	/**
	 * The Module project directories, or null for a compiled iiziApp.
	 */
	private final LinkedHashSet<File> moduleDirectories;
	
	/**
	 * The AppFactory, or null if not yet loaded from the {@link #jarFile} or {@link #iiziAppFile} by {@link #loadApplication(ServerShell)}.
	 */
	private AppFactory factory;
	
	/**
	 * The hot deploy, or null if hot deploy is not enabled or has been disposed.
	 */
	private HotDeploy hotDeploy;

	/**
	 * Whether the application has been loaded successfully at least once; until then, {@link #reload} loads
	 * the application even when no change has been detected.
	 */
	private boolean previouslyLoaded;
	
	/**
	 * The guarding lock of interior state of this instance.
	 */
	private final AutoLock stateLock = new AutoLock();
	
	/**
	 * Set to the ServerShell object by {@link #loadApplication(ServerShell)}, null before that and after {@link #dispose()}.
	 */
	private ServerShell serverShell;

	/**
	 * Listeners on app state.
	 */
	private final GenericListener<IAppChangedListener> appChangedListeners = new GenericListener<IAppChangedListener>(IAppChangedListener.class);

	/**
	 * << AppDefinition
	 *
	 * Created from database definitions of applications.
	 * 
	 * @param dbApp
	 * @param hotDeploy
	 */
	public AppDefinition(DBApp dbApp, boolean hotDeploy) {
		// Database definitions have no aliases and no Module directories. Hot deploy is created
		// only when requested and there is no jar file, because reload never reloads jar
		// applications.
		this.id = dbApp.appID;
		this.appAliases = Collections.emptySet();
		this.environmentName=dbApp.environment;
		this.iiziAppFile = Utilities.getCanonicalFile(new File(dbApp.path));
		this.jarFile = dbApp.jar;
		this.moduleDirectories = null;
		this.hotDeploy = (!hotDeploy || this.jarFile!=null) ? null : new HotDeploy(this);
	}
	
	/**
	 * << AppDefinition
	 * 
	 * Creates the definition from an .iiziApp file, or, when the file is null, from Module project directories
	 * added with {@link #addModuleDirectory(File)}.
	 * 
	 * @param id
	 * @param appAliases
	 * @param environmentName
	 * @param iiziAppFile
	 * @param hotDeploy
	 */
	public AppDefinition(String id, Set<String> appAliases, String environmentName, File iiziAppFile, boolean hotDeploy) {
		this.id = id;
		this.appAliases = appAliases;
		this.environmentName = environmentName;
		this.iiziAppFile = iiziAppFile;
		this.jarFile = null;
		// Module directories exist only without an .iiziApp file; addModuleDirectory throws when
		// this set is null.
		this.moduleDirectories =  (iiziAppFile!=null) ? null : new LinkedHashSet<>(); 
		this.hotDeploy = hotDeploy ? new HotDeploy(this) : null;
	}
	
	/**
	 * @return	The alias names of the application.
	 */
	public Set<String> getAppAliases() {
		return this.appAliases;
	}


	/*
	 * Strong authentication management.
	 */
	private volatile StrongAuthPolicy.Source strongSource = StrongAuthPolicy.Source.NONE;
	
	/**
	 * @return		The strong authentication source of the application, or {@link StrongAuthPolicy.Source#NONE} if not set.
	 */
	public StrongAuthPolicy.Source getStrongSource() {
		return this.strongSource;
	}

	public void setStrongSource(StrongAuthPolicy.Source strongSource) {
		// Null maps to NONE, so getStrongSource never returns null.
		this.strongSource = strongSource!=null ? strongSource: StrongAuthPolicy.Source.NONE;
	}

	/**
	 * @return	The .iiziApp file, or null.
	 */
	public File getIiziAppFile() {
		return this.iiziAppFile;
	}
	
	public boolean isJarApplication() {
		return this.iiziAppFile!=null;
	}
	
	public boolean isModuleDirectories() {
		return this.moduleDirectories!=null;
	}
	
	public List<File> getModuleDirectories() {
		// Returns a copy, so callers cannot change the definition's set; without Module
		// directories the list is empty.
		return this.moduleDirectories!=null ? new ArrayList<>(this.moduleDirectories) : List.of();
	}
	
	public List<ModuleProjectPropCnr> getOwnModuleProjects() {
		// The factory is read once into a local, because reload can swap it concurrently.
		final AppFactory f = this.factory;
		final ArrayList<ModuleProjectPropCnr> list = new ArrayList<>();
		if (f!=null && this.moduleDirectories!=null) {
			for (ModuleProjectPropCnr moduleProjectPropCnr : f.getModuleProjects()) {
				final File devDir = moduleProjectPropCnr.getDevelopmentDirectory();
				// Only Module projects whose development directory belongs to this definition are
				// returned; other Module projects in the factory are left out.
				if (devDir!=null && this.moduleDirectories.contains(devDir)) {
					list.add(moduleProjectPropCnr);
				}
			}
		}
		return list;
	}
	
	/*
	 * Loading and reloading
	 */
	
	/**
	 * The application generation number, incremented by 1 with every successful load; initially 0.
	 */
	private volatile long loadGeneration;
	
	/**
	 * The load generation of each referenced application, as it was when the references were resolved.
	 */
	private final LinkedHashMap<AppDefinition, Long> referencedApps = new LinkedHashMap<>();

	/**
	 * @return The loading generation
	 */
	public long getLoadGeneration() {
		return this.loadGeneration;
	}
	
	public Set<String> getReferencedApplicationIDs() {
		try (AutoLock l = this.stateLock.lock()) {
			final LinkedHashSet<String> appIDs = new LinkedHashSet<>();
			for (AppDefinition appDef : this.referencedApps.keySet()) {
				appIDs.add(appDef.id);
			}
			return appIDs;
		}
	}
	
	/**
	 * Listens to each newly referenced application once and stops listening to those no longer
	 * referenced, then stores the new generations. An empty map detaches from all of them.
	 */
	private void updateReferencedApps(Map<AppDefinition, Long> apps) {
		try (AutoLock l = this.stateLock.lock()) {
			final Iterator<AppDefinition> rmIter = this.referencedApps.keySet().iterator();
			while (rmIter.hasNext()) {
				final AppDefinition appDef = rmIter.next();
				if (!apps.containsKey(appDef)) {
					appDef.removeListener(this.referencedAppListener);
				}
			}
			for (AppDefinition appDef : apps.keySet()) {
				if (!this.referencedApps.containsKey(appDef)) {
					appDef.addListener(this.referencedAppListener);
				}
			}
			this.referencedApps.clear();
			this.referencedApps.putAll(apps);
		}
	}
	
	/**
	 * Copies the keys so the referenced applications can be reloaded without holding stateLock.
	 */
	private List<AppDefinition> copyReferencedApps() {
		// Concurrently modifiable.
		try (AutoLock l = this.stateLock.lock()) {
			return new ArrayList<>(this.referencedApps.keySet());
		}
	}
	
	/*
	 * Hot deploy monitoring and reloading.
	 */
	/**
	 * Set while the referenced applications are checked for changes, to stop recursive checks.
	 */
	private volatile boolean resolvingChanges;
	
	private final IAppChangedListener referencedAppListener = (appDef, prevAppFactory, nextAppFactory) -> {
		onReferencedAppLoaded(appDef, nextAppFactory);
	};
	/**
	 * @return	Whether a referenced application has been reloaded or has changed since the references were resolved
	 */
	private boolean hasReferencedAppChanged() {
		// The flag stops the recursion when referenced applications lead back to this one. The map
		// is copied so the referenced applications are asked outside this lock. A referenced
		// application counts as changed when its generation differs from the one recorded, for
		// example recorded 3 and now 4, or when it reports changes itself.
		final Map<AppDefinition, Long> appsWithGen;
		try (AutoLock l = this.stateLock.lock()) {
			if (this.referencedApps.isEmpty()) {
				return false;
			} else if (this.resolvingChanges) {
				// Nothing can be concluded yet.
				return false;
			}
			this.resolvingChanges = true;
			appsWithGen = new HashMap<>(this.referencedApps);;
		}
		try {
			for (Map.Entry<AppDefinition, Long> apptupel : appsWithGen.entrySet()) {
				if (apptupel.getKey().getLoadGeneration()!=apptupel.getValue() || apptupel.getKey().hasAppChanged()) {
					return true;
				}
			}
			return false;
		} finally {
			this.resolvingChanges = false;
		}
	}
	
	private void onReferencedAppLoaded(AppDefinition moduleApp, AppFactory modulePropApp) {
		// Calls made while this application is reloading come from its own step A, which reloads
		// the referenced applications, so they are ignored.
		if (modulePropApp==null || this.reloading) {
			return;
		}
		final ServerShell serverShell = this.serverShell;
		// Null before loadApplication and after dispose, so no reload happens then.
		if (serverShell==null) {
			return;
		}
		try {
			// A referenced application was reloaded, so reload this one too
			this.reload(serverShell, false);
		} catch (PropException | IOException | ServerApplicationSetupException | IllegalStateException e) {
			ILog.SEVERE(getClass(), "Failed reload of application "+this.id+" after the reload of application "+moduleApp.id+", whose Module projects it includes", e);
		}
	}
	
	/**
	 * Disposes the application definition: disposes the hot deploy, stops listening to the referenced
	 * applications, notifies the {@link IAppChangedListener}'s with onAppDisposed and disposes the
	 * application's session file provider.
	 */
	public void dispose() {
		// Hot deploy is removed first so no reload starts during teardown. Listeners get the last
		// factory, which is not disposed here.
		disposeHotDeploy();
		// Stop listening to the referenced apps.
		updateReferencedApps(Collections.emptyMap());
		final AppFactory fac = factory;
		this.appChangedListeners.forEach((appChangedListener) -> {
			appChangedListener.onAppDisposed(this, fac);
		});
		this.serverShell = null;
		WSFileProvider fp = this.appSessionFileProvider;
		if (fp!=null) {
			fp.disposeNoThrow(true);
		}
	}
	
	/*
	 * AppFactory containment
	 */
	
	/**
	 * Adds a listener
	 * 
	 * @param listener
	 * @return Whether the listener was added
	 */
	public boolean addListener(IAppChangedListener listener) {
		return this.appChangedListeners.addListener(listener);
	}
	
	/**
	 * Removes a listener
	 * @param appChangedListener
	 * 
	 * @return	Whether the listener was removed
	 */
	public boolean removeListener(IAppChangedListener appChangedListener) {
		return this.appChangedListeners.removeListener(appChangedListener);
	}
	
	/**
	 * @return AppFactory or null if not yet loaded
	 */
	public AppFactory getFactory() {
		return this.factory;
	}
	
	/**
	 * Adds another Module project directory to the application definition.
	 * 
	 * @param moduleProjectDir
	 * @throws IOException If a) the application definition has no Module project directories ({@link #isModuleDirectories()} is false),
	 * or b) the Module project directory is already defined
	 */
	public void addModuleDirectory(File moduleProjectDir) throws IOException {
		// Duplicates are rejected by the set's add.
		if (this.moduleDirectories==null) {
			throw new IOException("Application definition '"+this.id+"' is a compiled iiziApp and cannot accept Module project directory '"+moduleProjectDir+"'");
		} else if (!this.moduleDirectories.add(moduleProjectDir)) {
			throw new IOException("Module project directory '"+moduleProjectDir+"' is already specified");
		}

	}

	/**
	 * A) The .iiziApp jar file has changed; or
	 * B) the hot deploy has settled changes, or a referenced application has changed
	 * 
	 * @return whether the application has changed
	 */
	public boolean hasAppChanged() {
		// A.
		if (this.iiziAppFile!=null) {
			// hasAppChanged is also called from reload while stateLock is held, so this relies on
			// the lock being re-entrant.
			try (AutoLock l = this.stateLock.lock()) {
				if (this.factory.getJarFile().hasChanged()) {
					return true;
				}
			}
		}
		
		// B.
		final HotDeploy hd = this.hotDeploy;
		if (hd!=null && hd.isSettled()) {
			return true;
		}
		return this.hasReferencedAppChanged();
	}
	
	/**
	 * @return	The name of the application's server environment.
	 */
	public String getServerEnvironmentName() {
		return this.environmentName;
	}
	
	/**
	 * Loads application for the first time: creates the {@link AppFactory}, registers the application
	 * in the server shell and starts the {@link #hotDeploy} watch, if enabled.
	 * 
	 * @param serverShell
	 * @throws PropException
	 * @throws IOException
	 * @throws ServerApplicationSetupException
	 * @throws IllegalStateException
	 */
	public void loadApplication(ServerShell serverShell) throws PropException, IOException, ServerApplicationSetupException, IllegalStateException {
		// The factory is created before registration, so a failed load registers nothing.
		// serverShell is set only after success, which enables reloads triggered by referenced
		// applications.
		HotDeploy hd = this.hotDeploy;
		this.factory = this.createFactory(serverShell, hd, /*prevReloadedFactory*/null);
		serverShell.registerApplication(this.id, this);
		this.serverShell = serverShell;

		if (hd!=null) {
			// Start watching the files added during loading.
			hd.startWatch();
		}
	}


	/*
	 * Information
	 */
	
	/**
	 * @return	Whether hot deploy functionality has been enabled in this {@link AppDefinition}
	 */
	public boolean isHotDeployEnabled() {
		return this.hotDeploy!=null;
	}
	
	/*
	 * Reloading
	 */
	
	/**
	 * Currently {@link #reload(ServerShell, boolean)}?
	 */
	private volatile boolean reloading;

	/**
	 * Reloads the application: first the referenced applications, then a new {@link AppFactory} that replaces
	 * the running one, with a new hot deploy if hot deploy is enabled. Jar applications are not reloaded.
	 * Unless forced, an application that has been loaded is only reloaded when it has changed.
	 * 
	 * @param serverShell
	 * @param forceReload		Always do reloading
	 * @return	Whether performed or not
	 */
	public boolean reload(ServerShell serverShell, boolean forceReload) throws PropException, IOException, ServerApplicationSetupException, IllegalStateException {
		// Jar applications are never reloaded.
		if (this.jarFile!=null) {
			return false;
		}
		final long startTime = System.currentTimeMillis();
		final HotDeploy hd;
		// Checking and setting the flag under the lock allows only one reload at a time; a
		// concurrent caller returns false without waiting.
		try (AutoLock l = this.stateLock.lock()) {
			if (this.reloading) {
				return false;
			} else if (this.previouslyLoaded && !forceReload && !this.hasAppChanged()) {
				return false;
			}
			hd = this.hotDeploy;
			this.reloading = true;
		}
		final AppFactory prevReloadedFactory;
		final HotDeploy hdNext;
		final AppFactory appFactory;
		try {
			ILog.INFO(getClass(), forceReload ? "Forced reload of application ID "+this.id : (this.previouslyLoaded ? "Hot deploy reloading application ID "+this.id : "Attempting reload of previous failed loading of application ID "+this.id)+"");

			/*
			 * A.: Reload referenced apps first
			 */
			for (AppDefinition appDef : this.copyReferencedApps()) {
				try {
					appDef.reload(serverShell, /*forceReload*/false);
				} catch (PropException | IOException | ServerApplicationSetupException | IllegalStateException e) {
					ILog.SEVERE(getClass(), "Failed hot deploy reload of application "+appDef.id+", whose Module projects application "+this.id+" includes", e);
				}
			}
			
			/*
			 * B: Create the new factory, with a new hot deploy if hot deploy is enabled
			 */
			hdNext = hd!=null ? new HotDeploy(this) : null;
			try {
				appFactory = this.createFactory(serverShell, hdNext, /*prevReloadedFactory*/this.factory);
			} catch (PropException | IOException | ServerApplicationSetupException | IllegalStateException e) {
				// Clearing the settled changes stops the same change from triggering a reload
				// again; the next file change tries once more.
				if (hd!=null) {
					hd.clearChanged();
				}
				throw e;
			}
			
			if (appFactory!=null) {
				// The new factory and hot deploy replace the previous ones.
				try (AutoLock l = this.stateLock.lock()) {
					// The swap is done under the lock, and the old hot deploy is reset only after
					// the new one has replaced it.
					if (hd!=null) {
						this.hotDeploy = hdNext;
						hd.reset();
					}
					prevReloadedFactory = this.factory;
					this.factory = appFactory;
				}
			} else {
				// Incomplete reload: the running application is kept
				if (hd!=null) {
					hd.clearChanged();
				}
				return false;
			}
		} finally {
			this.reloading = false;
		}
		// Success: start the new hot deploy, if applicable
		if (hdNext!=null) {
			// The watch starts only after success; on failure createFactory has already reset
			// hdNext.
			hdNext.startWatch();
		}
		
		/*
		 * Registration to server settings and listeners, after unlocking ...
		 */
		final ServerSettings serverSettings = serverShell.getServerProperties().getServerSettings();
		// The old factory is disposed and unloaded from the server settings only after the new one
		// is in place, and before the new one is loaded.
		if (prevReloadedFactory!=null) {
			prevReloadedFactory.dispose();
			serverSettings.onApplicationUnload(prevReloadedFactory);
		}
		serverSettings.onApplicationLoad(appFactory);
		
		ILog.INFO(getClass(),"Application ID "+this.id+" has been hot deploy reloaded from "+this.factory.getAppFileSystemLocation()+
				"\n\n***"+
				"\n***"+
				"\n*** APPLICATION HOT DEPLOY AUTOMATICALLY RELOADED: APP ID = "+this.id+"  @"+(System.currentTimeMillis()-startTime)+" ms ***"+
				"\n***"+
				"\n***\n");
		// Listeners run last; dependent applications reload themselves from onReferencedAppLoaded.
		this.appChangedListeners.forEach((appChangedListener) -> {
			appChangedListener.onAppLoaded(this, prevReloadedFactory, appFactory);
		});
		return true;
	}
	
	/**
	 * Describes where the application's Google Maps key was collected from, for the server log.
	 * Constructed from the raw key values and the environment name, so that every place an admin
	 * could have set it is shown, in the order serverAppConfig, Distribution, environment.
	 * 
	 * @param fromServerAppConfig	The serverAppConfig of the application in the environment, or null
	 * @param fromDistribution		The application's Distribution's Google Maps key, or null
	 * @param fromEnvironment		The environment's Google Maps key, or null
	 * @param environmentName		For the message
	 * @return	The one source chosen, or a description of the absence - never null
	 */
	static String describeGoogleMapsKeySource(final String fromServerAppConfig, final String fromDistribution, final String fromEnvironment, final String environmentName) {
		// A non-null serverAppConfig key wins even when empty. The Distribution's key must be
		// non-empty, and the environment's key only non-null. For example, serverAppConfig ""
		// still beats Distribution "abc".
		if (fromServerAppConfig!=null) {
			return "its definition in the environment \""+environmentName+"\" (serverAppConfig keyGoogleMaps)";
		} else if (fromDistribution!=null && !fromDistribution.isEmpty()) {
			return "its distribution (the App Distribution's Google Maps key)";
		} else if (fromEnvironment!=null) {
			return "the environment \""+environmentName+"\" (keyGoogleMaps)";
		} else {
			return "nowhere: no key is configured, a Browser shows \"Google Maps key not configured\" in a map (set it in ServerAdmin's environment or application page)";
		}
	}
	
	/**
	 * Collects the reasons a freshly prepared AppFactory must not replace a working one:
	 * class/method errors and an initial Component lost in a Module project.
	 * 
	 * @param classErrors		{@link AppFactory#getPrepareClassErrors()} of the freshly prepared factory
	 * @param moduleProjects	The freshly loaded Module project(s)
	 * @param previousFactory	The factory in production
	 * @return	Null when the reload is good, otherwise a readable description of the problems
	 */
	static String describePrepareProblems(
			final List<String> classErrors, final ModuleProjectPropCnr[] moduleProjects, final AppFactory previousFactory) {
		final StringBuilder problems = new StringBuilder();
		// Builds text like "2 class/method errors: [a, b]; Module project 'm' lost its initial
		// focus".
		if (!classErrors.isEmpty()) {
			problems.append(classErrors.size()).append(" class/method error")
					.append(classErrors.size()>1 ? "s" : "").append(": ").append(classErrors);
		}
		for (ModuleProjectPropCnr moduleProjectPropCnr : moduleProjects) {
			final String moduleProjectID = moduleProjectPropCnr.getPropName();
			final ModuleProjectPropCnr previous = previousFactory.getModuleProject(moduleProjectID);
			// Only a lost focus counts: a new Module project, or one that had no initial focus
			// before, is no problem.
			if (previous!=null && initialFocusOf(previous)!=null && initialFocusOf(moduleProjectPropCnr)==null) {
				problems.append(problems.length()>0 ? "; " : "").append("Module project '")
						.append(moduleProjectID).append("' lost its initial focus");
			}
		}
		return problems.length()>0 ? problems.toString() : null;
	}
	
	/**
	 * @return	The initial VS component of the module's moduleApp, or null when it has none
	 */
	private static VSComponent initialFocusOf(final ModuleProjectPropCnr moduleProjectPropCnr) {
		final ModuleProjectSettings settings = moduleProjectPropCnr.getSettings();
		final ModuleApp moduleApp = settings!=null ? settings.getModuleApp() : null;
		return moduleApp!=null ? moduleApp.getInitialVSComponent() : null;
	}
	
	/**
	 * Creates a new AppFactory instance
	 * 
	 * @param serverShell
	 * @param hotDeploy Not null if the application shall include automatic hot deploy functionality
	 * @param preReloadedFactory The AppFactory being hot-deploy reloaded, or null if none existing (the application is being loaded for the first time)
	 * @return New AppFactory instance, or null if the hot deploy reload is incomplete - when the new version carries class errors and/or dropped the initial focus of a Module project - and the previous application must be kept running instead
	 * @throws PropException
	 * @throws IOException
	 * @throws ServerApplicationSetupException
	 * @throws IllegalStateException
	 */
	private AppFactory createFactory(ServerShell serverShell, HotDeploy hotDeploy, AppFactory preReloadedFactory) throws PropException, IOException, ServerApplicationSetupException, IllegalStateException {
		// While success is false, the finally block resets the hot deploy and disposes the
		// factory. That covers exceptions and the null return for an incomplete reload.
		AppFactory appFactory = null;
		boolean success = false;
		Map<AppDefinition, Long> appsWithGen = Collections.emptyMap();
		try {
			if (this.jarFile!=null) {
				appFactory = new AppFactory(this.id, this.appAliases, this.environmentName, serverShell, this.jarFile, this);
				appFactory.initialize(serverShell);
			} else { // jarFile==null
				// Check that application Module project(s) is/are defined prior instantiation
				if (this.iiziAppFile==null && this.moduleDirectories!=null && this.moduleDirectories.isEmpty()) {
					throw new IOException("Application Module(s) not defined");
				}
				appFactory = new AppFactory(this.id, this.appAliases, this.environmentName, serverShell, this.iiziAppFile, this);
				appFactory.initialize(serverShell);
				if (this.iiziAppFile!=null && hotDeploy!=null) {
					hotDeploy.addFile(this.iiziAppFile);
				}
				if (this.moduleDirectories!=null) {
					// Add from development directories
					for (File moduleDir : this.moduleDirectories) {
						// Load a Modules project for the setup
						appFactory.addModuleProject(ModuleProject.loadModuleProject(serverShell, moduleDir, hotDeploy, /*isInApp*/true));
					}
				}
				if (this.moduleDirectories!=null) {
					// References are resolved only for Module directories; otherwise the map stays
					// empty, so updateReferencedApps detaches from any referenced application.
					appsWithGen = AppModuleReferences.resolve(serverShell, this, appFactory, this.previouslyLoaded);
				}
			}
			LinkedHashSet<File> classFiles = new LinkedHashSet<>();
			// prepare fills classFiles, which are watched further on.
			appFactory.prepare(serverShell.getClass().getClassLoader(), classFiles);
			
			// Loading successful, check policy matters
			final ModuleProjectSettings appModuleSettings = appFactory.getModuleSettings();
			// A strong authentication problem refuses the application, on first load as well as on
			// reload.
			final String strongAuthPolicyProblem = appModuleSettings!=null && appModuleSettings.getModuleApp()!=null ? StrongAuthPolicy.checkSource("signIn.strong.", StrongAuthPolicy.reader(appModuleSettings.getModuleApp())) : null;
			if (strongAuthPolicyProblem!=null) {
				throw new PropException(appModuleSettings.getModuleApp(), "Application ID "+this.id+" is refused, strong authentication in its module settings: "+strongAuthPolicyProblem);
			}

			// Only reloads are checked: a first load is accepted with class errors, since nothing
			// else is running.
			if (preReloadedFactory!=null) {
				// A hot deploy reload of an already running application: a new version with program class errors, or
				// that has lost its initial focus, must not replace the working application.
				final String problems = describePrepareProblems(appFactory.getPrepareClassErrors(),
						appFactory.getModuleProjects(), preReloadedFactory);
				if (problems!=null) {
					ILog.WARNING(getClass(), "Hot deploy reload of application ID "+this.id+
							" is incomplete and does not replace the running application: "+problems+
							" - tried again at the next settled change of its files");
					return null;
				}
			}
			
			// Watch the prepared files for hot deploy.
			if (hotDeploy!=null && this.jarFile==null) {
				hotDeploy.watchFiles(classFiles);
			}

			final ServerAppDistributionProps appDistributionProps = appFactory.getAppDistributionProps();

			// Set Google Maps key
			final ServerConfigEnvProps serverConfigEnvProps = serverShell.getServerSettings().getServerConfigEnvironment(this.environmentName);
			// A missing environment falls back to default environment properties.
			final ServerConfigEnvProps effServerConfigEnvProps = serverConfigEnvProps!=null ?
					serverConfigEnvProps : new ServerConfigEnvProps(Atom.DEFAULT);
			final ServerAppConfig appConfig = ServerAppConfig.find(effServerConfigEnvProps, this.id);
			final String googleMapsKeyOverride = appConfig!=null ? appConfig.getKeyGoogleMaps() : null;
			// The Distribution's own key is read before the server key is set, so the log can tell
			// the two apart.
			final String googleMapsKeyInDistribution = appDistributionProps.getString("keyGoogleMaps");
			// The application's serverAppConfig key in the environment, or null, is set as the server key.
			appDistributionProps.setServerKeyGoogleMaps(googleMapsKeyOverride);
			// Record which source actually supplies the key to the Browser(s), so its origin is never ambiguous
			if (!RunMode.isServerRunDevelopmentMode()) {
				ILog.INFO(getClass(), "Application ID "+this.id+": the Google Maps key of its Browser clients comes from "+
						describeGoogleMapsKeySource(googleMapsKeyOverride, googleMapsKeyInDistribution,
								effServerConfigEnvProps.getKeyGoogleMaps(), effServerConfigEnvProps.getPropName()));
			}
			
			// Initialize the property tree with the distribution and environment properties.
			appFactory.getAppRoot().initializePropTree(appDistributionProps, effServerConfigEnvProps);
			
			// Loaded successfully.
			this.previouslyLoaded = true;
			// Successful load generation counting
			this.loadGeneration++;
			this.updateReferencedApps(appsWithGen);
			success = true;
			return appFactory;
		} finally {
			if (!success) {
				if (hotDeploy!=null) {
					hotDeploy.reset();
				}
				if (appFactory!=null) {
					appFactory.dispose();
				}
			}
		}
	}

	/**
	 * Removes the Hot Deploy functionality, if existing.
	 */
	public void disposeHotDeploy() {
		// Runs under the lock so it does not overlap reload's swap of the hot deploy.
		try (AutoLock l = this.stateLock.lock()) {
			HotDeploy hd_ = this.hotDeploy;
			this.hotDeploy = null;
			if (hd_!=null) {
				hd_.reset();
			}
		}
	}
	
	/**
	 * The application's volatile session file provider, or null if not yet created.
	 */
	private WSFileProvider appSessionFileProvider;

	/**
	 * Returns the application's volatile session file provider, created on the first call.
	 * 
	 * @return WSFileProvider object of the application.
	 * @throws IOException
	 * @throws IllegalStateException If the application is not yet loaded
	 */
	public WSFileProvider getAppSessionFileProvider() throws IOException {
		// Also throws after dispose, which clears serverShell.
		final ServerShell serverShell_ = this.serverShell;
		if (serverShell_==null) {
			throw new IllegalStateException("Application is not yet loaded");
		}

		try (AutoLock l = this.stateLock.lock()) {
			// Created once under the lock; later calls return the same instance.
			if (this.appSessionFileProvider==null) {
				String resourceName   = "Application ID "+this.id;
				String storageKey     = this.id;
				this.appSessionFileProvider = serverShell_.getFileProviderEngine().getCreateFileProvider(
						/*logicalDomain*/URNResourceType.APPLICATION_VOLATILE,
						/*resourceName*/ resourceName,
						/*resourcePath*/ this.id,
						/*storageKey*/storageKey,
						/*isFileSystem*/true,
						serverShell_.getServerSettings());
			}
			return this.appSessionFileProvider;
		}
	}
}
