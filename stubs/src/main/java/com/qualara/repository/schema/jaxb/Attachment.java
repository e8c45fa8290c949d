// Stand-in for the content repository web service's schema types (server program, not available here): 
// a reference (href) to a message attachment that carries content.
package com.qualara.repository.schema.jaxb;

/**
 * A reference to the message attachment that carries content.
 */
public class Attachment
{
    private String href;

    public String getHref()
    {
        return href;
    }

    public void setHref(String href)
    {
        this.href = href;
    }
}
