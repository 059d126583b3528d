package com.galvedor.jetty;

import java.io.File;

/**
 * Serves the files published for download.
 */
public interface IWSFileProviderServer {

    /**
     * @param externalURL The path of the request.
     * @return The file published at the path, or null.
     */
    File getFileResourceFromExternalURL(String externalURL);
}
