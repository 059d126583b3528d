/*
 * Pairs a file to distribute with its relative path in the distribution.
 */
package com.galvedor.app.builder;

class FileOperation implements IOperation
{
    final IIFile file;
    final String path;     // Relative path
    
    FileOperation(IIFile file, String path)
    {
        this.file = file;
        this.path = path;
    }
}
