// Stand-in for the content repository server's type-adapter host (server program, not available here): 
// a file being stored, as the server names it.
package com.qualara.repository.schema;

/**
 * A file being stored: name and MIME type.
 */
public class File
{
    private final String name;
    private final String mimeType;

    public File(String name, String mimeType)
    {
        this.name = name;
        this.mimeType = mimeType;
    }

    public String getName()
    {
        return name;
    }

    public String getMimeType()
    {
        return mimeType;
    }
}
