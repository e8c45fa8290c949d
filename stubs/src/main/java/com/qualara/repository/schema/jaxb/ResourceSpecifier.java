// Stand-in for the content repository web service's schema types (server program, not available here): 
// a resource with the version labels it carries.
package com.qualara.repository.schema.jaxb;

/**
 * A resource and its version (labels) in a request or an answer.
 */
public class ResourceSpecifier
{
    private Resource resource;
    private Version version;

    public Resource getResource()
    {
        return resource;
    }

    public void setResource(Resource resource)
    {
        this.resource = resource;
    }

    public Version getVersion()
    {
        return version;
    }

    public void setVersion(Version version)
    {
        this.version = version;
    }
}
