package com.galvedor.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

/**
 * Loads the classes of a module from its class path: directories of jar files, which may be held in
 * memory, and directories on disk. Classes it does not hold are looked up in the class loaders of
 * the modules it depends on, after its parent.
 */
public class JarClassLoader extends URLClassLoader {

	private final List<ClassLoader> providers;

	/** The class path, held so that the entries of its jars in memory stay readable through their URLs. */
	private final List<JarFilePath> paths;

	/**
	 * @param name The name of the class loader, for the messages.
	 * @param paths The class path, in search order.
	 * @param parent The parent class loader.
	 * @param providers The class loaders of the modules this one depends on.
	 * @throws IOException if a path gives no valid URL.
	 */
	public JarClassLoader(String name, List<JarFilePath> paths, ClassLoader parent, List<ClassLoader> providers) throws IOException {
		super(name, toURLs(paths), parent);
		this.providers = List.copyOf(providers);
		this.paths = List.copyOf(paths);
	}

	private static URL[] toURLs(List<JarFilePath> paths) throws IOException {
		URL[] urls = new URL[paths.size()];
		for (int i = 0; i < urls.length; i++) {
			urls[i] = paths.get(i).getURL();
		}
		return urls;
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		try {
			return super.findClass(name);
		} catch (ClassNotFoundException e) {
			for (ClassLoader provider : providers) {
				try {
					return provider.loadClass(name);
				} catch (ClassNotFoundException e1) {
					// next one
				}
			}
			throw e;
		}
	}

	@Override
	public URL findResource(String name) {
		URL url = super.findResource(name);
		for (int i = 0; url == null && i < providers.size(); i++) {
			url = providers.get(i).getResource(name);
		}
		return url;
	}
}
