package com.galvedor.translate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The automatic translation of the text tables of an application, one engine per class loader of
 * an application: its translations are kept while the application is loaded.
 */
public final class TranslationEngine {

	private static final Map<ClassLoader, TranslationEngine> engines = new ConcurrentHashMap<>();

	private TranslationEngine() {
	}

	/**
	 * Releases the engine of an application's class loader, if it has one.
	 */
	public static void releaseEngine(ClassLoader classLoader) {
		if (classLoader != null) {
			engines.remove(classLoader);
		}
	}
}
