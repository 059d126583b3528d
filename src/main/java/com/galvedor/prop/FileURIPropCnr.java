package com.galvedor.prop;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * A file of a module, such as an asset: where it is, when it was last changed, its size, and the
 * name the web server serves it by. The file is known at run time only and is not written to XML.
 */
public class FileURIPropCnr extends PropCnr {

	private volatile URL url;
	private volatile long lastModified;
	private volatile long size;
	private volatile String serverName;

	public FileURIPropCnr() {
	}

	public FileURIPropCnr(Atom atom) {
		super(atom);
	}

	/**
	 * A file of the file system.
	 */
	public FileURIPropCnr(Atom atom, File file) {
		super(atom);
		try {
			this.url = file.toURI().toURL();
		}
		catch(final MalformedURLException e) {
			throw new IllegalArgumentException("File " + file + " has no URL", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		this.lastModified = file.lastModified();
		this.size = file.length();
	}

	/**
	 * A file of a URL, such as an entry of an application Jar.
	 */
	public FileURIPropCnr(Atom atom, URL url, long lastModified, long size) {
		super(atom);
		this.url = url;
		this.lastModified = lastModified;
		this.size = size;
	}

	/**
	 * Sets where the file is found now and the name the web server serves it by.
	 */
	public void setResolvedURL(URL newURL, long newLastModified, long newSize, String newServerName) {
		this.url = newURL;
		this.lastModified = newLastModified;
		this.size = newSize;
		this.serverName = newServerName;
	}

	/**
	 * @return whether the property names a file, not only a place for one
	 */
	public boolean isAssetFile() {
		return url != null;
	}

	/**
	 * @return the file in the file system, or null for a file of another kind of URL
	 */
	public File getFile() {
		final URL u = url;
		if(u == null || !"file".equals(u.getProtocol())) //$NON-NLS-1$
			return null;
		try {
			return new File(u.toURI());
		}
		catch(final URISyntaxException | IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	protected boolean shouldSerializeToXML(int flags) {
		return false;
	}

	@Override
	public FileURIPropCnr clone() throws CloneNotSupportedException {
		return (FileURIPropCnr)super.clone();
	}
}
