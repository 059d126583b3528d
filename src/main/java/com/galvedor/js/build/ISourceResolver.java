package com.galvedor.js.build;

import java.io.File;

/**
 * Resolves the path of a dependency named in an HTML source, such as "iz/a.js" or "$dojo.root$/dojo.js",
 * to its file.
 */
public interface ISourceResolver {

    /**
     * @param path the dependency path as the HTML source names it
     * @return the file of the dependency
     */
    File resolveSourcePath(String path);
}
