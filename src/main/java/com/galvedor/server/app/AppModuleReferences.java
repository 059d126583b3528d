package com.galvedor.server.app;

import com.galvedor.ILog;
import com.galvedor.prop.PropException;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.app.prop.ServerAppDistributionProps;
import com.galvedor.server.devel.ModuleProject;
import com.galvedor.server.prop.ServerApplicationSetupException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Resolution of the cross application Module project references: the
 * {@code otherModules} property of the <em>Application distribution props</em>
 * of a Module project names the Module projects of other applications, which
 * are loaded in addition of the own Module projects.<br>
 * Only the Module projects of an application loaded from its Module project
 * directories can be referenced: a compiled application is refused as a
 * reference.
 */
public final class AppModuleReferences {

	/**
	 * Static helpers only, so no instances.
	 */
	private AppModuleReferences() {
	}

	/**
	 * An unresolvable cross application Module project reference.
	 */
	public static final class ReferenceException
			extends ServerApplicationSetupException {
		private static final long serialVersionUID = 2986544571037713L;

		/**
		 * True for a circular reference, false for an unloaded, compiled, not found or ambiguous
		 * application.
		 */
		private final boolean circular;

		ReferenceException(String message, boolean circular) {
			super(message);
			this.circular = circular;
		}

		/**
		 * Whether the reference problem is a circular reference and not an
		 * invalid reference (an unloaded or ambiguously named application, which
		 * is refused).
		 */
		public boolean isCircular() {
			return circular;
		}
	}

	/**
	 * Get the names of the Module projects of other applications, which the
	 * ModuleProject is referencing, from the <em>Application distribution
	 * props</em> of that ModuleProject.
	 */
	public static List<String> getReferencedModuleNames(ModuleProjectPropCnr cnr) {
		final ServerAppDistributionProps props = cnr.getAppDistributionProps();
		// No distribution props gives an empty list that cannot be modified.
		return props != null ? extractModuleNames(props) : List.of();
	}

	/**
	 * Names are trimmed; empty and repeated names are dropped, and first occurrence order is kept.
	 * Example: " a", "b", "a ", "" gives "a", "b".
	 */
	private static List<String> extractModuleNames(ServerAppDistributionProps props) {
		final ArrayList<String> names = new ArrayList<>();
		for (String name : props.getOtherModules()) {
			name = name.trim();
			if (!name.isEmpty() && !names.contains(name)) {
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * Resolve the cross application Module project references of an application
	 * factory: for each Module project name, which the Module projects of the
	 * application reference transitively, a copy of the referenced Module
	 * project is added to the factory. <br>
	 * Two or more Module projects of the application referencing the same
	 * Module project name use the same copy. A name which is already the name of
	 * an own Module project of the application is ignored: the own Module project
	 * is used.
	 * <p>
	 * The referenced applications are returned with the load generation, on
	 * which their copied Module projects are based on.
	 * 
	 * @param shell the server shell owning the applications
	 * @param app the application definition of the factory
	 * @param factory the factory of the application, with its own Module
	 *            projects loaded
	 * @param forHotDeploy whether the application is hot deploy reloaded: the
	 *            circular reference error does not mention a server start then
	 * @throws ReferenceException on an ambiguous, unloaded or circularly
	 *             referenced other application
	 * @throws IOException as {@link ModuleProject#loadModuleProject} up
	 * @throws PropException as {@link ModuleProject#loadModuleProject} up
	 */
	public static Map<AppDefinition, Long> resolve(ServerShell shell,
			AppDefinition app, AppFactory factory, boolean forHotDeploy)
			throws ReferenceException, IOException, PropException {
		final ModuleProjectPropCnr[] ownProjects = factory.getAppRoot()
				.getModuleProjects();
		final LinkedHashMap<AppDefinition, Long> loadedGenerations = new LinkedHashMap<>();
		// module project name -> ID of the loading application (or of an application
		// reached through a referenced application)
		final HashMap<String, String> moduleLoaders = new HashMap<>();
		// The own Module projects are registered before any reference is resolved, so a reference
		// to an own name is never copied from another application.
		for (final ModuleProjectPropCnr cnr : ownProjects) {
			moduleLoaders.put(cnr.getPropName(), app.id);
		}
		final ArrayList<String> chain = new ArrayList<>();
		// The chain is the path of application IDs being expanded, starting with this application;
		// it detects cycles.
		chain.add(app.id);
		for (final ModuleProjectPropCnr cnr : ownProjects) {
			resolveReferences(shell, app, factory, cnr, chain, loadedGenerations, moduleLoaders, forHotDeploy);
		}
		return loadedGenerations;
	}

	/**
	 * Resolve the cross application Module project references of a Module project
	 * of an application or of a copy of a Module project of a referenced
	 * application: recursively for the Module projects referenced by the copied
	 * Module projects.
	 */
	private static void resolveReferences(ServerShell shell, AppDefinition app,
			AppFactory factory, ModuleProjectPropCnr cnr, List<String> chain,
			Map<AppDefinition, Long> loadedAppGenerations,
			Map<String, String> moduleLoaders, boolean forHotDeploy)
			throws ReferenceException, IOException, PropException {
		for (final String name : getReferencedModuleNames(cnr)) {
			final String loader = moduleLoaders.get(name);
			if (loader != null) {
				// same name as an own Module project of the application, or repeatedly
				// referenced: the already resolved copy
				final int loaderIndex = chain.indexOf(loader);
				if (loaderIndex >= 0 && loaderIndex < chain.size() - 1) {
					throw circularError(app, chain, loader, forHotDeploy);
				}
				continue;
			}
			final AppDefinition refApp = findReferencedApp(shell, app, cnr, name);
			// This also catches a reference back to the application itself, because its ID is the
			// first chain entry.
			if (chain.indexOf(refApp.id) >= 0) {
				throw circularError(app, chain, refApp.id, forHotDeploy);
			}
			// The application was already expanded in another branch. The name must be one of its
			// copied Module projects, else the reference is refused.
			if (loadedAppGenerations.containsKey(refApp)) {
				// the copies of the Module projects of that application are already added
				if (!moduleLoaders.containsKey(name)) {
					throw notLoadedError(app, cnr, name, refApp);
				}
				continue;
			}
			final AppFactory refFactory = refApp.getFactory();
			if (refFactory == null) {
				throw new ReferenceException("Application \"" + app.id + "\": the "
						+ "Module project \"" + cnr.getPropName()
						+ "\" references the Module project \"" + name
						+ "\" of application \"" + refApp.id
						+ "\", which is not loaded: the application is refused",
						false);
			}
			if (!refApp.isModuleDirectories()) {
				throw new ReferenceException("Application \"" + app.id + "\": the "
						+ "Module project \"" + cnr.getPropName()
						+ "\" references the Module project \"" + name
						+ "\" of application \"" + refApp.id
						+ "\", which is a compiled iiziApp Jar"
						+ (refApp.isJarApplication() ? "" : " of the database")
						+ ": a project application cannot include the Module "
						+ "projects of a compiled application, the application is "
						+ "refused",
						false);
			}
			// Read before the copies are loaded; this is the generation returned for the
			// referenced application.
			final long refGeneration = refApp.getLoadGeneration();
			// add the copies of the Module projects of the referenced application to
			// this factory, loaded from their development directories
			final ArrayList<ModuleProjectPropCnr> moduleCopies = new ArrayList<>();
			final StringBuilder addedDirs = new StringBuilder();
			for (final ModuleProjectPropCnr refCnr : refApp.getOwnModuleProjects()) {
				final File dir = refCnr.getDevelopmentDirectory();
				// Module projects without a development directory are not copied. Names already
				// loaded, by this application or another, are skipped, so the first loader of a
				// name keeps it.
				if (dir != null && !moduleLoaders.containsKey(refCnr.getPropName())) {
					final ModuleProjectPropCnr copy = ModuleProject
							.loadModuleProject(shell, dir, null, false);
					factory.addModuleProject(copy);
					// Registered at once, so later names in this loop and the recursion below see
					// the copy.
					moduleLoaders.put(copy.getPropName(), refApp.id);
					moduleCopies.add(copy);
					if (addedDirs.length() > 0) {
						addedDirs.append(", ");
					}
					addedDirs.append('"').append(copy.getPropName())
							.append("\" from ").append(dir.getPath());
				}
			}
			// Recorded before the recursion, so a later reference to the same application takes
			// the branch above instead of copying again.
			loadedAppGenerations.put(refApp, refGeneration);
			// Only a copy added just above can satisfy the name here, since an already loaded name
			// left through the earlier branch. A name that is only an application ID, with no
			// Module project of that name, is therefore refused.
			if (!moduleLoaders.containsKey(name)) {
				throw notLoadedError(app, cnr, name, refApp);
			}
			ILog.INFO(AppModuleReferences.class,
					"Application \"" + app.id
							+ "\" includes the Module project"
							+ (moduleCopies.size() > 1 ? "s " : " ")
							+ addedDirs + " of application \"" + refApp.id
							+ "\" as " + (moduleCopies.size() > 1 ? "copies"
									: "a copy")
							+ ": referenced as \"" + name
							+ "\" by its Module project \"" + cnr.getPropName()
							+ "\"");
			// The referenced application stays on the chain while its copies are resolved, so a
			// reference back to it or to an earlier application is a cycle. It is popped
			// afterwards so sibling branches do not see it.
			chain.add(refApp.id);
			for (final ModuleProjectPropCnr copy : moduleCopies) {
				resolveReferences(shell, app, factory, copy, chain,
						loadedAppGenerations, moduleLoaders, forHotDeploy);
			}
			chain.remove(chain.size() - 1);
		}
	}

	/**
	 * Find the application of a name referenced by a Module project: by its
	 * application ID, else by the name of an own Module project of another
	 * loaded application with Module project directories.<br>
	 * A name found as a Module project of two different applications is
	 * ambiguous and the application is refused.
	 * 
	 * @return the application, which the reference is referring to
	 * @throws ReferenceException on a name of an unloaded application or an
	 *             ambiguous name
	 */
	private static AppDefinition findReferencedApp(ServerShell shell,
			AppDefinition app, ModuleProjectPropCnr cnr, String name)
			throws ReferenceException {
		// An application ID takes precedence over a Module project name.
		AppDefinition refApp = shell.getAppDefinition(name);
		if (refApp == null) {
			for (final AppDefinition definition : shell.getAppDefinitions()) {
				// The application itself and compiled applications are never alias candidates.
				if (definition == app || !definition.isModuleDirectories()) {
					continue;
				}
				for (final ModuleProjectPropCnr aliasCnr : definition
						.getOwnModuleProjects()) {
					if (aliasCnr.getPropName().equals(name)) {
						// The same name twice within one application is not ambiguous; only two
						// different applications are.
						if (refApp != null && refApp != definition) {
							throw new ReferenceException("Application \"" + app.id
									+ "\": the Module project \"" + cnr.getPropName()
									+ "\" references the Module project \"" + name
									+ "\", loaded by the applications \"" + refApp.id
									+ "\" and \"" + definition.id
									+ "\": the reference is ambiguous (name the "
									+ "application ID in the -app option), the "
									+ "application is refused",
									false);
						}
						refApp = definition;
					}
				}
			}
		}
		if (refApp == null) {
			throw new ReferenceException("Application \"" + app.id
					+ "\": the Module project \"" + cnr.getPropName()
					+ "\" references the Module project \"" + name
					+ "\", which is not loaded as an application: the application is "
					+ "refused (start the server with -app " + name
					+ " -project <its directory> beside it)",
					false);
		}
		return refApp;
	}

	private static ReferenceException notLoadedError(AppDefinition app,
			ModuleProjectPropCnr cnr, String name, AppDefinition refApp) {
		return new ReferenceException(
				"Application \"" + app.id + "\": the Module project \""
						+ cnr.getPropName()
						+ "\" references the Module project \"" + name
						+ "\", but application \"" + refApp.id
						+ "\" (found by that ID or alias) loads no Module project of "
						+ "that name: the application is refused",
				false);
	}

	private static ReferenceException circularError(AppDefinition app,
			List<String> chain, String referenced, boolean forHotDeploy) {
		final StringBuilder cycle = new StringBuilder();
		// The cycle runs from the first occurrence of the referenced ID to the end of the chain,
		// closed by that ID. Example: chain A, B, C and referenced B gives "B -> C -> B".
		for (final String id : chain.subList(chain.indexOf(referenced), chain.size())) {
			cycle.append(id).append(" -> ");
		}
		cycle.append(referenced);
		return new ReferenceException(forHotDeploy
				? "Application \"" + app.id
						+ "\" is not accepted for hot deploy because of the circular "
						+ "Module project reference " + cycle
						+ ": the application loaded before stays"
				: "Application \"" + app.id
						+ "\" has a circular Module project reference: " + cycle
						+ ": the server does not start",
				true);
	}

	/**
	 * Order the applications for the start time loading: every application after
	 * the applications which its Module projects reference (depth first
	 * topological ordering of the referenced applications).<br>
	 * A circular reference is found too by this ordering (the server does not
	 * start). An unresolvable reference is left for the factory loading to find.
	 */
	public static List<AppDefinition> orderForLoad(ServerShell shell,
			List<AppDefinition> apps)
			throws ReferenceException, IOException, PropException {
		// map the module project names to applications: only the first occurrence of
		// a name
		final HashMap<String, AppDefinition> moduleMap = new HashMap<>();
		final HashMap<AppDefinition, List<String>> referenceMap = new HashMap<>();
		for (final AppDefinition app : apps) {
			final ArrayList<String> referenced = new ArrayList<>();
			for (final File moduleDirectory : app.getModuleDirectories()) {
				moduleMap.putIfAbsent(ModuleProject.readProjectName(moduleDirectory),
						app);
				final ServerAppDistributionProps props = ModuleProject
						.loadAppDistributionProps(shell, moduleDirectory);
				if (props != null) {
					// The references of all Module project directories of an application are
					// merged into one list without repeats.
					for (final String name : extractModuleNames(props)) {
						if (!referenced.contains(name)) {
							referenced.add(name);
						}
					}
				}
			}
			referenceMap.put(app, referenced);
		}
		// IDs are looked up before Module project names, in the same precedence as
		// findReferencedApp.
		final HashMap<String, AppDefinition> idMap = new HashMap<>();
		for (final AppDefinition app : apps) {
			idMap.put(app.id, app);
		}
		final ArrayList<AppDefinition> ordered = new ArrayList<>(apps.size());
		// Insertion order of the path is kept, so the cycle message lists the applications in the
		// order of the visit.
		final LinkedHashSet<AppDefinition> path = new LinkedHashSet<>();
		for (final AppDefinition app : apps) {
			visitApp(app, idMap, moduleMap, referenceMap, path, ordered);
		}
		return ordered;
	}

	private static void visitApp(AppDefinition app, Map<String, AppDefinition> idMap,
			Map<String, AppDefinition> moduleMap,
			Map<AppDefinition, List<String>> referenceMap,
			LinkedHashSet<AppDefinition> path, List<AppDefinition> ordered)
			throws ReferenceException {
		// Already placed, so it is visited only once even when referenced by several applications.
		if (ordered.contains(app)) {
			return;
		}
		// The application is already on the current path: a cycle. Example: path A, B, C and app B
		// gives "B -> C -> B".
		if (!path.add(app)) {
			final StringBuilder cycle = new StringBuilder();
			boolean phase = false;
			for (final AppDefinition definition : path) {
				phase = phase || definition == app;
				if (phase) {
					cycle.append(definition.id).append(" -> ");
				}
			}
			cycle.append(app.id);
			throw new ReferenceException("Application \"" + app.id
					+ "\" has a circular Module project reference: " + cycle
					+ ": the server does not start", true);
		}
		for (final String name : referenceMap.get(app)) {
			AppDefinition referenced = idMap.get(name);
			if (referenced == null) {
				referenced = moduleMap.get(name);
			}
			// Names matching no loaded application and references to itself are skipped; the
			// factory loading reports unresolvable ones.
			if (referenced != null && referenced != app) {
				visitApp(referenced, idMap, moduleMap, referenceMap, path, ordered);
			}
		}
		path.remove(app);
		// Added after all its references, so referenced applications always come earlier in the
		// list.
		ordered.add(app);
	}
}
