// Stand-in for the content repository server's type-adapter host (server program, not available here): 
// one stored version of a file, with its content.
package com.qualara.metamodels.hierarchicalcontent;

/**
 * One stored version of a file.
 */
public class FileVersion
{
    private final String id;
    private final String label;
    private final String name;
    private final byte[] content;

    public FileVersion(String id, String label, String name, byte[] content)
    {
        this.id = id;
        this.label = label;
        this.name = name;
        this.content = content;
    }

    public String getId()
    {
        return id;
    }

    public String getLabel()
    {
        return label;
    }

    public String getName()
    {
        return name;
    }

    public byte[] getContent()
    {
        return content;
    }
}
