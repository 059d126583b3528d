package com.galvedor.server.wsfile;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.jetty.IWSFileProviderServer;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.urn.URNResourceType;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WSFileProviderEngine implements IWSFileProviderServer {
    private final File root;
    private final Path rootPath;

    // one provider per type that is not subject based
    private final Map<URNResourceType, WSFileProvider> singleProviders = new HashMap<>();

    // per subject based files
    private final Map<URNResourceType, Map<String, WSFileProvider>> subjectProviders = new HashMap<>();

    private volatile boolean disposed;

    public WSFileProviderEngine(ServerSettings serverSettings) throws IOException {
        String dir = serverSettings.getFileProviderRoot();
        try {
            // Canonical root, so provider directories derived from it are canonical too.
            // InvalidPathException from toPath is rethrown as IOException.
            root = new File(dir).getCanonicalFile();
            rootPath = root.toPath();
        } catch (InvalidPathException e) {
            throw new IOException("Invalid root path \"" + dir + "\": " + e.getMessage());
        }
        // A missing root is created here, unlike the File constructor, which requires it to exist.
        if (!root.isDirectory()) {
            Files.createDirectories(rootPath);
        }
    }

    public WSFileProviderEngine(File root) throws IOException {
        // The parameter is replaced by its canonical form before the existence check.
        root = root.getCanonicalFile();
        if (!root.isDirectory()) {
            throw new IOException("WSFileProviderEngine root directory " + root + " does not exist");
        }
        this.root = root;
        try {
            rootPath = root.toPath();
        } catch (InvalidPathException e) {
            throw new IOException("Invalid root path \"" + root + "\": " + e.getMessage());
        }
    }

    /**
     * Return the wsFileProvider for the specified type and subject. This method creates the wsFileProvider if it
     * does not exist already.
     *
     * @param type              the type of wsFileProvider
     * @param descr             the description of the wsFileProvider
     * @param secondaryKey      the user specific identifier of this provider. For example the username of the user
     *                          that will be accessing the files.
     * @param id                the id of the parent resource the file belongs to or null
     * @param doPersistFileNames if true, the encoded secondaryKey is used as subject directory in place of a unique
     *                          directory
     *
     * @return the existing or newly created wsFileProvider
     *
     * @throws IOException if wsFileProvider cannot be created
     */
    public WSFileProvider getCreateFileProvider(
            URNResourceType type, String descr, String secondaryKey, Object id, boolean doPersistFileNames, ServerSettings settings
    ) throws IOException {
        if (disposed) throw new IllegalStateException("Engine is disposed");
        if (type.idClass != null) {
            if (id == null) {
                throw new NullPointerException("id must be specified but is null");
            }
            Class<?> clazz = id.getClass();
            // Exact class match: subclasses of idClass are rejected.
            if (!clazz.equals(type.idClass))  {
                throw new IllegalArgumentException(
                        "id class must be " + type.idClass.getCanonicalName() + " but is " + clazz.getCanonicalName()
                );
            }
        }
        WSFileProvider wsFileProvider;
        if (type.isSubjectBased) {
            // per subject based wsfileproviders
            if (secondaryKey == null) {
                throw new NullPointerException("Subject is null, type = " + type);
            }
            Map<String, WSFileProvider> fp;
            synchronized (subjectProviders) {
                fp = subjectProviders.get(type);
                if (fp == null) {
                    fp = new HashMap<>();
                    subjectProviders.put(type, fp);
                }
            }
            // Each type's map has its own lock, so providers of different types are created
            // without blocking each other. The outer lock is held only while fetching or creating
            // this map.
            synchronized (fp) {
                if (disposed) throw new IllegalStateException("Engine is disposed");
                String subject;
                if (doPersistFileNames) {
                    // url encode the characters of the secondary key that are unsafe in a file path
                    char[] c = new char[1];
                    StringBuilder sb = new StringBuilder();
                    for (char ch : secondaryKey.toCharArray()) {
                        // separators and non printable ASCII characters are encoded since the subject
                        // is used below in constructing the file path
                        if (ch == '/' || ch == '\\' || ch < 32 || ch >= 127) {
                            c[0] = ch;
                            sb.append(URLEncoder.encode(new String(c), StandardCharsets.UTF_8));
                        }
                        else {
                            sb.append(ch);
                        }
                    }
                    subject = sb.toString();
                    // An empty secondary key would give an empty subject and point the provider at
                    // the type directory itself, so a unique directory is used instead.
                    if (subject.isEmpty()) {
                        subject = type.getUniqueDirectory(); // fall back to a unique directory
                    }
                    // This also fires when the unique directory fallback was taken.
                    if (!subject.equals(secondaryKey)) {
                        ILog.WARNING(
                             getClass(),
                             "Subject based file provider with doPersistFileNames cannot find unique name from " +
                             "subject \"" + secondaryKey + "\", assigning new subject \"" + subject  + "\": file type = " + type.name()
                        );
                    }
                }
                else {
                    subject = type.getUniqueDirectory();
                }
                // user database files are keyed by the user id
                String key = type == URNResourceType.USER_DATABASE_FILES ? UserFilesKey.subject((Long)id, settings) : subject;
                String encodedKey = Utilities.encodeURIComponent(key);
                wsFileProvider = fp.get(key);
                if (wsFileProvider == null) {
                    File file = new File(root, type.internalSubDirectory + File.separatorChar + subject);
                    file = Utilities.getCanonicalFile(file);
                    // With external start path "files" and key "bob" this gives "/$$files/bob/".
                    String startPath = "/$$" + type.externalStartPath + "/" + encodedKey + '/';
                    wsFileProvider = new WSFileProvider(file, startPath, type, descr, secondaryKey, doPersistFileNames, settings);
                    fp.put(key, wsFileProvider);
                }
            }
        }
        else {
            // use one wsfileprovider for all resources of the specified type
            synchronized (singleProviders) {
                if (disposed) throw new IllegalStateException("Engine is disposed");
                wsFileProvider = singleProviders.get(type);
                if (wsFileProvider == null) {
                    String subDir = type.internalSubDirectory;
                    File root = new File(this.root, subDir);
                    root = Utilities.getCanonicalFile(root);
                    String startPath = "/$$" + type.externalStartPath + '/';
                    wsFileProvider = new WSFileProvider(root, startPath, type, type.descr, null, doPersistFileNames, settings);
                    singleProviders.put(type, wsFileProvider);
                }
            }
        }
        return wsFileProvider;
    }

    /**
     * Implementation of IWSFileProviderServer interface. Returns corresponding file for a path of form:
     * /$$startPath/subject/relPath/to?/actual/file
     *
     * @param externalURL      url sent by client.
     * @return the File object corresponding to the requested external url or null
     */
    @Override
    public File getFileResourceFromExternalURL(String externalURL) {
        // After dispose every lookup yields null.
        if (disposed || !externalURL.startsWith("/$$")) return null;
        // The start path runs from index 3 to the next slash. An index below 4 means the start
        // path is empty or the slash is missing. For "/$$files/bob/a.txt", i is 8 and the start
        // path is "files"; i++ then points at the subject.
        int i = externalURL.indexOf('/', 3);
        if (i < 4) return null;
        URNResourceType type = URNResourceType.ofExternalStartPath(externalURL.substring(3, i++));
        if (type == null) return null;
        File res = null;
        WSFileProvider fp = null;
        String path = null;
        if (type.isSubjectBased) {
            // the subject follows the start path
            int j = externalURL.indexOf('/', i);
            // A result of -1 (no slash after the subject) or j == i (an empty subject) is
            // rejected.
            if (j <= i) return null;
            Map<String, WSFileProvider> map;
            synchronized (subjectProviders) {
                map = subjectProviders.get(type);
            }
            if (map != null) {
                String subject = externalURL.substring(i, j);
                path = externalURL.substring(j + 1);
                synchronized (map) {
                    // The subject is looked up exactly as it appears in the URL, which is the form
                    // written into startPath by getCreateFileProvider.
                    fp = map.get(subject);
                }
            }
        }
        else {
            // For types that are not subject based, the whole remainder after the start path is
            // the relative path.
            path = externalURL.substring(i);
            synchronized (singleProviders) {
                fp = singleProviders.get(type);
            }
        }
        if (fp != null) {
            res = fp.findPublishedFile(path);
        }
        return res;
    }

    /**
     * Disposes all file providers, deleting their files where their type requires it.
     */
    public void dispose() {
        ArrayList<WSFileProvider> fps;
        synchronized (subjectProviders) {
            // The flag is tested and set under the subjectProviders lock, so only the first caller
            // collects and disposes providers.
            if (disposed) return;
            disposed = true;
            fps = new ArrayList<>();
            for (Map<String, WSFileProvider> fp : subjectProviders.values()) {
                synchronized (fp) {
                    fps.addAll(fp.values());
                }
            }
        }
        synchronized (singleProviders) {
            fps.addAll(singleProviders.values());
        }
        // Providers are disposed outside the locks, so file deletion does not block lookups. A
        // failure is logged and the remaining providers are still disposed.
        for (WSFileProvider fp : fps) {
            try {
                fp.dispose(fp.getType().doDeleteFiles, false);
            } catch (IOException e) {
                ILog.WARNING(getClass(), "Failed disposing file provider: " + fp, ILog.developmentStack(e));
            }
        }
    }
}
