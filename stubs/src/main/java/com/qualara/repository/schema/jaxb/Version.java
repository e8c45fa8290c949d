// Stand-in for the content repository web service's schema types (server program, not available here): 
// which version of a resource a request means: a marker, version labels, or the latest one.
package com.qualara.repository.schema.jaxb;

import java.util.ArrayList;
import java.util.List;

/**
 * Which version of a resource: a marker, labels, or the latest version.
 */
public class Version
{
    /** A version marker; the repository folder keeps one version per resource, so none is read. */
    private String marker;
    private boolean latest;
    private final List<String> label = new ArrayList<String>();

    public void setMarker(String marker)
    {
        this.marker = marker;
    }

    public boolean isLatest()
    {
        return latest;
    }

    public void setLatest(boolean latest)
    {
        this.latest = latest;
    }

    /** The version labels (live list). */
    public List<String> getLabel()
    {
        return label;
    }
}
