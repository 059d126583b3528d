/*
 * Represents one directory of the distribution at a relative path and expands it into operations.
 * addOperations lists the directory's resources for the destination. For each subdirectory it adds
 * a DirectoryOperation and then recurses into it, and for each file it adds a FileOperation, so a
 * directory always comes before its contents.
 */
package com.galvedor.app.builder;

import java.io.IOException;

class DirectoryOperation implements IOperation
{
    final IIDirectory directory;
    final String path;     // Relative path

    DirectoryOperation(String path)
    {
        this(null, path);
    }

    DirectoryOperation(IIDirectory directory, String path)
    {
        this.directory = directory;
        this.path = path;
    }

    void addOperations(ApplicationDistributor distribution, Object destinationDirectory) throws IOException
    {
        Iterable<IIResource> resources = directory.listDirectory(destinationDirectory);

        for (IIResource resource: resources)
        {
            // Child paths are joined with '/', e.g. path "img" and resource "logo.png" give
            // "img/logo.png".
            String relativePath = path + '/' + resource.getName();

            if (resource.isDirectory())
            {
                DirectoryOperation op = new DirectoryOperation((IIDirectory)resource, relativePath);

                distribution.addOperation(op);
                op.addOperations(distribution, destinationDirectory);
            }
            else
                distribution.addOperation(new FileOperation((IIFile)resource, relativePath));
        }
    }
}
