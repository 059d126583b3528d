package com.galvedor.server.app;

import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.util.JarClassLoader;
import com.galvedor.util.JarFilePath;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The class loader of an application: it loads the classes of its module projects, each module's
 * from its own class loader, which sees the classes of the modules it depends on. The modules'
 * loaders are made from their class paths, providers first, and assigned to them.
 */
public class AppClassLoader extends ClassLoader implements Closeable {

	private final List<JarClassLoader> moduleLoaders = new ArrayList<>();

	/**
	 * @param factory The application, whose module projects are added.
	 * @param parent The parent class loader, the server's.
	 * @param libs Receives the files and directories of the class paths, to watch for changes.
	 * @throws IOException if a class path is invalid or the module projects depend on each other in a cycle.
	 */
	public AppClassLoader(AppFactory factory, ClassLoader parent, Set<File> libs) throws IOException {
		super("app:" + factory.getAppID(), parent);
		ModuleProjectPropCnr[] modules = factory.getModuleProjects();
		Set<String> names = new LinkedHashSet<>();
		for (ModuleProjectPropCnr module : modules) {
			names.add(module.getPropName());
		}
		Map<String, ModuleProjectPropCnr> byName = new LinkedHashMap<>();
		Map<String, List<JarFilePath>> paths = new HashMap<>();
		Map<String, Set<String>> providers = new HashMap<>();
		for (ModuleProjectPropCnr module : modules) {
			LinkedHashSet<JarFilePath> jarPaths = new LinkedHashSet<>();
			LinkedHashSet<String> providerNames = new LinkedHashSet<>();
			JarFilePath own = module.getClassPathInfo(factory.getJarFile(), names, jarPaths, libs, providerNames);
			List<JarFilePath> path = new ArrayList<>();
			path.add(own);
			path.addAll(jarPaths);
			byName.put(module.getPropName(), module);
			paths.put(module.getPropName(), path);
			providers.put(module.getPropName(), providerNames);
		}
		Map<String, JarClassLoader> loaders = new HashMap<>();
		try {
			for (String name : byName.keySet()) {
				createLoader(name, byName, paths, providers, loaders, new LinkedHashSet<>());
			}
		} catch (IOException e) {
			try {
				close();
			} catch (IOException closeFailure) {
				e.addSuppressed(closeFailure);
			}
			throw e;
		}
	}

	private JarClassLoader createLoader(String name, Map<String, ModuleProjectPropCnr> byName, Map<String, List<JarFilePath>> paths,
			Map<String, Set<String>> providers, Map<String, JarClassLoader> loaders, Set<String> path) throws IOException {
		JarClassLoader loader = loaders.get(name);
		if (loader != null) {
			return loader;
		}
		if (!path.add(name)) {
			throw new IOException("Module projects " + String.join(", ", path) + " depend on each other in a cycle");
		}
		List<ClassLoader> providerLoaders = new ArrayList<>();
		for (String provider : providers.get(name)) {
			providerLoaders.add(createLoader(provider, byName, paths, providers, loaders, path));
		}
		path.remove(name);
		loader = new JarClassLoader("module:" + name, paths.get(name), getParent(), providerLoaders);
		byName.get(name).assignClassLoader(loader);
		loaders.put(name, loader);
		moduleLoaders.add(loader);
		return loader;
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		for (JarClassLoader loader : moduleLoaders) {
			try {
				return loader.loadClass(name);
			} catch (ClassNotFoundException e) {
				// next module
			}
		}
		throw new ClassNotFoundException(name);
	}

	@Override
	protected URL findResource(String name) {
		for (JarClassLoader loader : moduleLoaders) {
			URL url = loader.findResource(name);
			if (url != null) {
				return url;
			}
		}
		return null;
	}

	/**
	 * Closes the class loaders of the modules.
	 */
	@Override
	public void close() throws IOException {
		IOException failure = null;
		for (JarClassLoader loader : moduleLoaders) {
			try {
				loader.close();
			} catch (IOException e) {
				failure = e;
			}
		}
		if (failure != null) {
			throw failure;
		}
	}
}
