package com.galvedor.jetty;

/**
 * The directory of an application under /app/&lt;appID&gt;/: its page and the files generated for it.
 */
public interface IAppDirectory {

    /**
     * A generated file.
     *
     * @param mediaType The value of the "Content-Type" header.
     * @param data The content.
     * @param maxAge The "max-age" of the "Cache-Control" header in seconds, 0 or less for "no-cache".
     */
    record GeneratedFile(String mediaType, byte[] data, int maxAge) {
    }

    /**
     * @return The application ID.
     */
    String getAppID();

    /**
     * @param language The language code, or null.
     * @return The page of the application.
     */
    String getPage(String language);

    /**
     * @param path The path in the directory, without the leading slash.
     * @param language The language code, or null.
     * @return The generated file, or null.
     */
    GeneratedFile getFile(String path, String language);

    /**
     * @return The version stamp of the directory.
     */
    String getStamp();

    /**
     * @return The time of the version of the directory, in ms.
     */
    long getVersionTime();
}
