// Stand-in for the content repository server's type-adapter host (server program, not available here): 
// what the repository records about a file version being stored.
package com.qualara.metamodels.hierarchicalcontent;

/**
 * What the repository records about a file version being stored.
 */
public class FileVersionMetadata
{
    private final String name;
    private final String mimeType;
    private final long size;

    public FileVersionMetadata(String name, String mimeType, long size)
    {
        this.name = name;
        this.mimeType = mimeType;
        this.size = size;
    }

    @Override
    public String toString()
    {
        return name + " (" + mimeType + ", " + size + " bytes)";
    }
}
