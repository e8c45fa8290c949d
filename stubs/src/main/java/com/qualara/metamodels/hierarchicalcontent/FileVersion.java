// Stand-in for the content repository server's type-adapter host (server program, not available here):
// one stored version of a file, with its content.
package com.qualara.metamodels.hierarchicalcontent;

/**
 * One stored version of a file: its name and content.
 */
public class FileVersion
{
    private final String name;
    private final byte[] content;

    public FileVersion(String name, byte[] content)
    {
        this.name = name;
        this.content = content;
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
