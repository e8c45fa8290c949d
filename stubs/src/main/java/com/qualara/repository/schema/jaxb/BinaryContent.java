// Stand-in for the content repository web service's schema types (server program, not available here): 
// a file's content as a list of attachment references.
package com.qualara.repository.schema.jaxb;

import java.util.ArrayList;
import java.util.List;

/**
 * A file's content: the attachments that carry it.
 */
public class BinaryContent
{
    private final List<Attachment> attachment = new ArrayList<Attachment>();

    /** The attachments (live list). */
    public List<Attachment> getAttachment()
    {
        return attachment;
    }
}
