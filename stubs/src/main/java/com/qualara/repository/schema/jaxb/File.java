// Stand-in for the content repository web service's schema types (server program, not available here): 
// a file resource: its MIME type and its content, carried as attachments named by href.
package com.qualara.repository.schema.jaxb;

/**
 * A file: MIME type and binary content (attachments named by href).
 */
public class File extends Resource
{
    private String mimeType;
    private final BinaryContent binaryContent = new BinaryContent();

    public String getMimeType()
    {
        return mimeType;
    }

    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public BinaryContent getBinaryContent()
    {
        return binaryContent;
    }
}
