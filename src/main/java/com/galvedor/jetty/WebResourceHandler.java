/*
 * Serves GET and HEAD requests from a home folder that must hold iiziApp.html and iz/css/dir.css.
 * It also resolves several special path forms: "name~/rel" redirected directories, "/$location$"
 * and "/$location$/target" locations, "/izc" and "-build-" names, and, in development mode, a
 * shared common folder. handle drops refused apps, applies CORS and delegates to Jetty's
 * ResourceHandler, which gets content through the chain built in newHttpContentFactory.
 * RedirectingContentFactory sits at the bottom of that chain. It decodes and screens the path, may
 * rewrite development paths, tries the redirected directories and then lookupRedirectedResource,
 * and finally swaps the file for its fileRedirects target.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;

import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.http.content.FileMappingHttpContentFactory;
import org.eclipse.jetty.http.content.HttpContent;
import org.eclipse.jetty.http.content.PreCompressedHttpContentFactory;
import org.eclipse.jetty.http.content.ResourceHttpContent;
import org.eclipse.jetty.http.content.ValidatingCachingHttpContentFactory;
import org.eclipse.jetty.http.content.VirtualHttpContentFactory;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.URIUtil;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.Resources;

class WebResourceHandler extends ResourceHandler {
	
	/**
	 * First path segments that, in development mode, are rewritten from a custom root onto the
	 * devel root.
	 */
	private static final Set<String> devDirNames = Set.of("D", "common", "jsc", "jsr", "css", "jquery");
	/**
	 * Location names for which resolveCommonFile may serve from the common folder.
	 */
	private static final Set<String> runConfigRoots = Set.of("iiziRunDevel.root", "iiziRunCustom.root", "iiziRunCustomized.root");
	
	/**
	 * Keyed by the text between the leading slash and '~'; never null after construction.
	 */
	private final Map<String, File> redirectDirs;
	/**
	 * Keyed by "$...$" location names, and also by "izc..." and "-build-" names without their
	 * leading slash.
	 */
	private final Map<String, File> locationDirs;
	/**
	 * Keyed by canonical file; a hit replaces the served file with the mapped one.
	 */
	private final Map<File, File> fileRedirects;
	private final IExternalBrowserPages externalPages;
	private final BiPredicate<String, String> accessCheck;
	private final IWSFileProviderServer fileProvider;
	private final ResourceHttpContent stylesheetContent; 
	private final boolean dirAllowed;
	private final File indexFile;
	/**
	 * Non-null only in development mode when the devel root location is known; it gates the path
	 * rewrite in getContent.
	 */
	private File develRoot;
	/**
	 * Non-null only in development mode.
	 */
	private final File commonDir;
	
	WebResourceHandler(String homeFolder, boolean dirAllowed, Map<String, File> redirectDirs, Map<String, File> locationDirs, Map<File, File> fileRedirects, IWSFileProviderServer fileProvider, IExternalBrowserPages externalPages) throws FileNotFoundException {
		this(homeFolder, dirAllowed, redirectDirs, locationDirs, fileRedirects, fileProvider, externalPages, SystemConfig.isDevelopmentMode);
	}

	WebResourceHandler(String homeFolder, boolean dirAllowed, Map<String, File> redirectDirs, Map<String, File> locationDirs, Map<File, File> fileRedirects, IWSFileProviderServer fileProvider, IExternalBrowserPages externalPages, boolean isDevel) throws FileNotFoundException {
		this(homeFolder, dirAllowed, redirectDirs, locationDirs, fileRedirects, fileProvider, externalPages, isDevel, CorsFilter.pagePredicate(externalPages));
	}

	/**
	 * Fails with FileNotFoundException unless the home folder holds iiziApp.html and then
	 * iz/css/dir.css, checked in that order. A null redirectDirs becomes an empty map, while
	 * locationDirs and fileRedirects are kept as given.
	 */
	WebResourceHandler(String homeFolder, boolean dirAllowed, Map<String, File> redirectDirs, Map<String, File> locationDirs, Map<File, File> fileRedirects, IWSFileProviderServer fileProvider, IExternalBrowserPages externalPages, boolean isDevel, BiPredicate<String, String> accessCheck) throws FileNotFoundException {
		this.externalPages = externalPages;
		this.accessCheck = accessCheck;
		this.redirectDirs = redirectDirs != null ? redirectDirs : Map.of();
		this.locationDirs = locationDirs;
		this.fileRedirects = fileRedirects;
		this.fileProvider = fileProvider;
		File home = new File(homeFolder);
		indexFile = new File(home, "iiziApp.html");
	    if (indexFile.isFile()) {
    		setBaseResource(WSHelper.toResource(home));
    		File stylesheetFile = new File(home, "iz/css/dir.css");
    	    if (stylesheetFile.isFile()) {
        		Resource stylesheet = WSHelper.toResource(stylesheetFile);
        		setStyleSheet(stylesheet);
        		stylesheetContent = new ResourceHttpContent(stylesheet, "text/css", ByteBufferPool.SIZED_NON_POOLING);
        		
        		this.dirAllowed = dirAllowed;
        		setDirAllowed(dirAllowed);
        		setEtags(true);
        		setCacheControl("no-cache");  // must confirm with server using ETags
        		
        		if (isDevel) {
        			// locationDirs is read here, so in development mode it must be supplied.
        			develRoot = locationDirs.get("iiziRunDevel.root");
        		}
        		commonDir = !isDevel ? null : new File(home, "common");
        	} else {
            	throw new FileNotFoundException("The iz/css/dir.css stylesheet file is not found");
        	}
	    } else {
	    	throw new FileNotFoundException("The iiziApp.html file is not found");
	    }
	}
	
	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {
		String method = request.getMethod();
		// Other methods return false, so this handler leaves them to others.
		if (HttpMethod.GET.is(method) || HttpMethod.HEAD.is(method)) {
			String redirectName = extractRedirectName(request.getHttpURI().getCanonicalPath());
			// An app refused on this request's port configuration is reported as not handled
			// before any CORS headers or file lookup.
			if (redirectName != null && externalPages != null && externalPages.isAppRefusedOn(redirectName, WSHelper.getPortConfig(request))) {
				return false;
			}
			if (WSHelper.DEBUG) {
				ILog.INFO(getClass(), "> Handle  request: \"{}\"", request.getHttpURI());
			}
			
			CorsFilter.applyJettyCors(request, response, accessCheck);
			
			boolean handled = super.handle(request, response, callback);
			if (WSHelper.DEBUG) {
				ILog.INFO(getClass(), "< Handled request = \"{}\": \"{}\"", handled, request.getHttpURI());
			}
			return handled;
		} else {
			return false;
		}
	}
	

	/**
	 * Returns the first segment of a location name that itself contains a slash. For example,
	 * "/$app/sub$/x" has its second '$' at index 9 followed by '/', giving location "app/sub" and
	 * result "app". "/$app$/x" gives null, because "app" has no slash, and so does any path
	 * without "$/" after the name.
	 */
	static String extractRedirectName(String path) {
		if (path != null && path.startsWith("/$")) {
			int ix = path.indexOf('$', 2);
			if (ix > 0 && ix + 1 < path.length() && path.charAt(ix + 1)== '/') {
				String location = path.substring(2, ix);
				int slash = location.indexOf('/');
				if (slash > 0) {
					location = location.substring(0, slash);
				} else {
					location = null;
				}
				return location;
			}
		}
		return null;
	}
	
	/**
	 * Tries, in order, the file provider, "/$loc$" single files, "/$loc$/target" through the
	 * common folder, location directories or external pages, then "/izc" keys and single-segment
	 * "-build-" names. It returns null if none matches.
	 */
	Resource lookupRedirectedResource(String pathInContext) {
		if (WSHelper.DEBUG) {
			ILog.INFO(getClass(), "lookupRedirectedResource: path = {}", pathInContext);
		}
		
		// Drive or scheme separators and parent references are refused before any lookup.
		if (pathInContext.indexOf(':') >= 0 || pathInContext.contains("..")) {
			return null;
		}
		
		// A loop is needed because one replace leaves "//" from "///", for example "a///b" becomes
		// "a//b" and then "a/b".
		while (pathInContext.contains("//")) {
			pathInContext = pathInContext.replace("//", "/");
		}
		if (fileProvider != null) {
			File file = fileProvider.getFileResourceFromExternalURL(pathInContext); 
			if (file != null) {
				return WSHelper.toResource(file);
			}
		}
		if (pathInContext.startsWith("/$")) {
			int ix = pathInContext.indexOf('$', 2);
			if (ix > 0) {
				String location = pathInContext.substring(2, ix);
				// "/$loc$" with nothing after it maps only to a location entry that is a regular
				// file.
				if (ix + 1 == pathInContext.length()) {
					File file = locationDirs.get(location);
					if (file != null && file.isFile()) {
						return WSHelper.toResource(file);
					} 
				} else if (pathInContext.charAt(ix + 1)== '/') {
					File locationFile = locationDirs.get(location);
					String target = pathInContext.substring(ix + 2);
					// The common folder takes precedence over both the location directory and
					// external pages.
					File common = resolveCommonFile(location, target);
					if (common != null) {
						return WSHelper.toResource(common);
					}
					Object urlOrFile = target.isEmpty() || externalPages == null ? null : externalPages.getFileOrResource(location, target);
					String ref = location + ":/" + target;
					if (locationFile != null) {
						File file = locationFile;
						if (!target.isEmpty()) {
							file = new File(file, target);
							// With target "../x" already refused above, the canonical comparison
							// still catches symbolic links leading out of the location directory.
							if (!isWithinDirectory(locationFile, file)) {
								ILog.WARNING(getClass(), "Redirected resource \"{}\" at location \"{}\" is outside its directory: refused", target, location);
								return null;
							}
						}
						return WSHelper.toResource(file);
					}
					else if (urlOrFile != null) {
						if (urlOrFile instanceof WSJarResourceFile jrf) {
							ILog.INFO(getClass(), "getFileOrResource(location=" + location + ", target=" + target + ") --> ref = " + ref + ": FOUND " + jrf);
							return jrf.newResource();
						}
						if (urlOrFile instanceof File file) {
							ILog.INFO(getClass(), "getFileOrResource(location=" + location + ", target=" + target + ") --> ref = " + ref + ": FOUND " + file);
							return WSHelper.toResource(file);
						}
						ILog.WARNING(getClass(), "Resource \"{}\" at location \"{}\" is not URL or File", target, location, urlOrFile);
						return null;
					}
				} 
			}
		} 
		// The key is the whole path without its leading slash, e.g. "/izc/a" looks up "izc/a".
		if (pathInContext.startsWith("/izc")) {
			File file = locationDirs.get(pathInContext.substring(1));
			if (file != null) {
				ILog.INFO(getClass(), "getFileOrResource(path=" + pathInContext + ": FOUND " + file);
				return WSHelper.toResource(file);
			}
		}
		int sl = pathInContext.indexOf('/', 1);
		// Only single-segment paths qualify, e.g. "/app-build-1.js", and the entry must be a
		// regular file.
		if (sl < 0 && pathInContext.contains("-build-")) {
			File file = locationDirs.get(pathInContext.substring(1));
			if (file != null && file.isFile()) {
				return WSHelper.toResource(file);
			}
		}
		return null;
	}
	
	/**
	 * Maps target "common" to the folder itself and "common/rest" to a file inside it. It returns
	 * null outside development mode, for other locations, or when the result escapes the folder.
	 */
	File resolveCommonFile(String location, String target) {
		if (commonDir == null || !runConfigRoots.contains(location)) {
			return null;
		}
		if (target.equals("common")) {
			return commonDir;
		}
		String prefix = "common/";
		if (!target.startsWith(prefix)) {
			return null;
		}
		File result = new File(commonDir, target.substring(prefix.length()));
		return isWithinDirectory(commonDir, result) ? result : null;
	}
	
	static boolean isWithinDirectory(File parent, File child) {
		try {
			String parentPath = parent.getCanonicalPath();
			String childPath = child.getCanonicalPath();
			// The separator is appended so that "/a/bc" is not taken as inside "/a/b". Canonical
			// paths resolve links, and any failure to obtain them counts as outside.
			return childPath.equals(parentPath) || childPath.startsWith(parentPath.endsWith(File.separator) ? parentPath : parentPath + File.separator);
		} catch (IOException | SecurityException e) {
			return false;
		}
	}
	
	/**
	 * Builds, from the bottom up, redirect resolution, optional memory mapping (skipped when the
	 * minimum size is 0), the virtual directory stylesheet, precompressed variants, and a cache
	 * that revalidates after 1000 ms.
	 */
	protected HttpContent.Factory newHttpContentFactory(ByteBufferPool.Sized pool) {
		HttpContent.Factory contentFactory = new RedirectingContentFactory(getBaseResource(), getMimeTypes(), pool);
		int minMappedFileSize = getMinMappedFileSize();
		if (minMappedFileSize != 0 ) {
			contentFactory = new FileMappingHttpContentFactory(contentFactory, minMappedFileSize, getMaxMappedFileSize());
		}
		HttpContent.Factory styleSheetFactory = new VirtualHttpContentFactory(contentFactory, getStyleSheet(), "text/css", pool);
		HttpContent.Factory precompressedFactory = new PreCompressedHttpContentFactory(styleSheetFactory, getPrecompressedFormats());
		HttpContent.Factory validatingFactory = new ValidatingCachingHttpContentFactory(precompressedFactory, Duration.ofSeconds(1).toMillis(), pool);

		// Paths carrying the "/$$" marker (see isBypassPath) skip the caching layer
		// and are served by the precompressed factory directly.
		return new BypassingContentFactory(validatingFactory, precompressedFactory);
	}

	/**
	 * True if the path, decoded when it contains percent escapes, starts with the
	 * {@code /$$} marker and must therefore bypass the caching content factory.
	 * Paths that cannot be decoded return false.
	 */
	static boolean isBypassPath(String pathInContext) {
		if (pathInContext == null) {
			return false;
		}
		String decoded = pathInContext;
		// Decoding only when '%' is present lets "/%24%24x" bypass the cache just as "/$$x" does.
		if (decoded.indexOf('%') >= 0) {
			try {
				decoded = URIUtil.decodePath(decoded);
			} catch (RuntimeException e) {
				return false; // invalid encodings are handled by the normal path
			}
		}
		return decoded.startsWith("/$$");
	}

	// Sends bypass paths to the non-caching factory and all others to the caching one.
	private static final class BypassingContentFactory implements HttpContent.Factory {
		private final HttpContent.Factory cachingFactory;
		private final HttpContent.Factory bypassFactory;

		private BypassingContentFactory(HttpContent.Factory cachingFactory, HttpContent.Factory bypassFactory) {
			this.cachingFactory = cachingFactory;
			this.bypassFactory = bypassFactory;
		}

		@Override
		public HttpContent getContent(String pathInContext) throws IOException {
			return (isBypassPath(pathInContext) ? bypassFactory : cachingFactory).getContent(pathInContext);
		}

		@Override
		public String toString() {
			return "ProviderBypassingHttpContentFactory[" + cachingFactory + "]";
		}
	}

	private class RedirectingContentFactory implements HttpContent.Factory {
		private final MimeTypes mimeTypes;
		private final ByteBufferPool.Sized bufferPool;

		private RedirectingContentFactory(Resource baseResource, MimeTypes mimeTypes, ByteBufferPool.Sized bufferPool) {
			this.mimeTypes = Objects.requireNonNull(mimeTypes, "mimeTypes cannot be null");
			this.bufferPool = bufferPool;
		}

		/**
		 * Returns null for not found. Any failure, including errors, is rethrown as
		 * InvalidPathException with the original as cause.
		 */
		@Override
		public HttpContent getContent(String pathInContext) throws IOException {
			if (pathInContext == null) {
				return null;
			}

			try {
				String pathInfo = URIUtil.decodePath(pathInContext);
				for (int i = 0; i < pathInfo.length(); i++) {
					char c = pathInfo.charAt(i);
					// Decoded control characters make the path not found rather than reaching file
					// lookups.
					if (c < 0x20) {
						return null;
					}
				} 
				if (develRoot != null) {
					// pos is an offset into the path taken from RunConfigurationWebServer for the
					// two custom root prefixes. Without either prefix pos stays 0, and since the
					// decoded path starts with '/', the slash search finds index 0 and no rewrite
					// happens. With a prefix, a first segment from pos that is in devDirNames is
					// re-rooted under "/$iiziRunDevel.root$/", keeping the text from the slash
					// just before pos.
					int pos = 0;
		  			if (pathInfo.startsWith("/$iiziRunCustom.root$/")) {
		  				pos = RunConfigurationWebServer.CUSTOM_ROOT_OFFSET;
		  			} else if (pathInfo.startsWith("/$iiziRunCustomized.root$/")) {
		  				pos = RunConfigurationWebServer.CUSTOMIZED_ROOT_OFFSET;
		  			} 
		  			int slash = pathInfo.indexOf('/', pos);
		  			if (slash > 0) {
			  			if (devDirNames.contains(pathInfo.substring(pos, slash))) {
			  				pathInfo = "/$iiziRunDevel.root$/" + pathInfo.substring(pos - 1);
			  			}
		  			}
				}
				
	  			// Any path with this suffix gets the prebuilt stylesheet when directory listing is
	  			// on, wherever it lives.
	  			if (dirAllowed && pathInfo.endsWith("/iz/css/dir.css")) {
	  				return stylesheetContent;
	  			}

				if (WSHelper.DEBUG) {
					ILog.INFO(getClass(), "WSResourceHttpContentFactory.getContent: pathInContext = {}, decoded path = {}", pathInContext, pathInfo);
				}
				Resource redirectedDir = getRedirectedDirectoryResource(pathInfo);
	 			// Resources.missing covers both null and nonexistent, so "~" redirects win and
	 			// lookupRedirectedResource is consulted only when they fail.
	 			if (Resources.missing(redirectedDir)) { 
		 			redirectedDir = lookupRedirectedResource(pathInfo);
					if (Resources.missing(redirectedDir)) {
						return null;
		 			}
	 			}
				Resource resource = canonicalizeResource(redirectedDir);
				// The MIME type comes from the decoded, possibly rewritten, request path, not from
				// a fileRedirects target, so a mapped file keeps the requested extension's type.
				return new ResourceHttpContent(resource, mimeTypes.getMimeByExtension(pathInfo), bufferPool);
			} catch (Throwable x) {
				InvalidPathException ipe = new InvalidPathException(pathInContext, "Invalid PathInContext");
				ipe.initCause(x);
				throw ipe;
			}
		}

		/**
		 * Splits "/name~/rel" into root "name" and relative "/rel", with backslashes turned into
		 * slashes. It rejects unknown, missing, non-directory or unreadable roots, and returns the
		 * root itself for an empty or "/" remainder.
		 */
		private Resource getRedirectedDirectoryResource(String path) {
			if (WSHelper.DEBUG) {
				ILog.INFO(getClass(), "getRedirectedDirectoryResource: path = {}", path);
			}
			int tilde = path.indexOf('~');
			if (tilde < 0) {
				return null;
			}
			String rootName = path.substring(1, tilde).replace('\\', '/');
			File root = redirectDirs.get(rootName);
			if (root == null) {
				return null;
			}
			if (!root.exists()) {
				ILog.WARNING(getClass(), "Redirected directory \"{}\" not found: \"{}\"", rootName, root);
				return null;
			}
			if (!root.isDirectory()) {
				ILog.WARNING(getClass(), "Redirected directory \"{}\" is not a directory: \"{}\"", rootName, root);
				return null;
			}
			if(!root.canRead()) {
				return null;
			}
			String relativePath = path.substring(tilde + 1).replace('\\', '/');
			if (relativePath.isEmpty() || relativePath.equals("/")) {
				return WSHelper.toResource(root);
			}
			if (relativePath.charAt(0) != '/') {
				return null;
			}
		    // ".." segments are collapsed here. For root "/srv/r", "/a/../../x" becomes "/srv/x",
		    // which then fails the parent walk below.
		    File file = root.toPath().normalize().resolve(relativePath.substring(1)).normalize().toFile();

			if (!file.exists()) {
				ILog.INFO(getClass(), "Redirected resource \"{}\" not found in directory \"{}\" from root path \"{}\"", relativePath, root, rootName);
				return null;
			}
			// Walks up the parents until reaching root; running out of parents means the file lies
			// outside root and is refused.
			File parent = file;
			boolean ok = parent.equals(root);
			while (!ok) {
				File parentFile = parent.getParentFile();
				if (parentFile == null) {
					ILog.WARNING(getClass(), "Redirected resource \"{}\" not found in directory \"{}\" from root path \"{}\": cannot get the parent file of \"{}\"", relativePath, root, rootName, parent);
					return null;
				}
				ok = parentFile.equals(root);
				parent = parentFile;
			}
			if (!ok) {
				ILog.WARNING(getClass(), "Redirected resource \"{}\" not found in directory \"{}\" from root path \"{}\": NOT A CHILD OF DIRECTORY!", relativePath, root, rootName);
				return null;
			}
			return WSHelper.toResource(file);
		}

		@Override
		public String toString() {
			return "WSResourceHttpContentFactory@" + hashCode(); 
		}
		
		/**
		 * Returns the fileRedirects target for the resource's canonical file when that target
		 * exists, and otherwise the resource unchanged. Canonicalization failures are ignored.
		 */
		private Resource canonicalizeResource(Resource resource) {
			if (resource == null)
				return null;

			Path path = resource.getPath();
			if (path == null)
				return resource;

			try {
				File file = path.toFile();
				File link = fileRedirects.get(file.getCanonicalFile());
				if (link != null) {
					if (resource instanceof Closeable) {
						try {
							((Closeable) resource).close();
						} catch (IOException ignored) {
						}
					}
					Resource linked = WSHelper.toResource(link);
					return Resources.missing(linked) ? resource : linked;
				}
			} catch (IOException | InvalidPathException e) {
				// cannot canonicalize
			}

			return resource;
		}
		
	}
	
}
