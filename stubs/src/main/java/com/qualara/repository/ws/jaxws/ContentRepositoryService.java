// Stand-in for the content repository web service's client (server program, not available here): 
// the service object that hands out clients of the repository port.
package com.qualara.repository.ws.jaxws;

/**
 * Hands out repository clients. Each client serves the repository folder (adv.repository.dir) and
 * needs an endpoint address on this machine.
 */
public class ContentRepositoryService
{
    /** A new client (no endpoint address, no security token yet). */
    public ContentRepository getContentRepository()
    {
        return new LocalContentRepository();
    }
}
