/*
 * Serves one file's bytes from memory as a Jetty resource, so no file or archive handle stays
 * open. Each call to getInputStream wraps the same array in a new stream. The resource reports
 * that it exists, is not a directory and has no children, and it refuses delete and rename. equals
 * and hashCode go by whether two instances share the same array object. The URI is built from the
 * URL on first request and then cached.
 */
package com.galvedor.server.app;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;

import org.eclipse.jetty.util.resource.Resource;

/**
 * Read-only {@link org.eclipse.jetty.util.resource.Resource} whose content is held
 * in memory as a byte array, so no {@link java.util.jar.JarFile} is kept open.
 *
 * @see org.eclipse.jetty.util.resource.Resource
 */
public class XJarFileResource extends Resource {
    private final URL url;
    private final long lastModified;
    private final byte[] data;
    private String name;
    /**
     * Left null until the first getURI call fills it.
     */
    private URI uri;
    public XJarFileResource(final URL url, final byte[] data, final long lastModified) {

        this.name = url.toExternalForm();
        this.url = url;
        this.data = data;
        this.lastModified = lastModified;
    }

    protected void finalize() { }

    public boolean isContainedIn(Resource r) {
        return false;
    }

    public void close() { }

    public boolean exists() {
        return true;
    }

    public boolean isDirectory() {
        return false;
    }

    public long lastModified() {
        return lastModified;
    }

    public long length() {
        return data.length;
    }

    public URI getURI() {
        if (uri == null) {
            try {
                // toURI rejects URLs that are not valid URIs, such as one with an unescaped space;
                // that checked error is rethrown unchecked with the URL in the message.
                uri = url.toURI();
            } catch (final Exception e) {
                throw new RuntimeException("Exception URL = \"" + url + '"', e);
            }
        }
        return uri;
    }

    public File getFile() {
        return null;
    }

    public String getName() {
        return name;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(data);
    }

    public ReadableByteChannel getReadableByteChannel() {
        return null;
    }

    public boolean delete() throws SecurityException {
        throw new SecurityException("Delete not supported");
    }

    public boolean renameTo(Resource dest) throws SecurityException {
        throw new SecurityException("RenameTo not supported");
    }

    public String[] list() {
        return null;
    }

    public Resource addPath(String subUrl) throws IOException {
        // A null path yields null; any other path, even an empty one, throws because nothing is
        // nested here.
        if (subUrl == null)
            return null;
        else
            throw new IOException("No resources inside XJarFileResource: " + getName());
    }


    public int hashCode() {
        // Uses the array's identity hash, matching equals, so two copies of the same bytes in
        // separate arrays differ.
        return (int)(data.hashCode());
    }


    public boolean equals(Object obj) {

        if (obj instanceof XJarFileResource) {
            final XJarFileResource o = (XJarFileResource)obj;
            if (data == o.data)
                return true;
            else
                return false;
        } else
            return false;
    }
}
