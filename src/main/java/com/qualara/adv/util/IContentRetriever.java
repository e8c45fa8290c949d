package com.qualara.adv.util;

import com.qualara.adv.Copyright;
import com.qualara.repository.schema.jaxb.Resource;

import java.io.InputStream;

/**
 * Reads resources of the content repository for the stream builder: the stream files of data
 * branches and the documents that source node overrides name. Each host supplies its own way of
 * reading them.
 */
@Copyright
public interface IContentRetriever
{
    /**
     * @param id the repository id of the resource
     * @param marker the version marker, or null
     * @param label the version label, or null for the latest version
     * @return the content of the resource
     */
    InputStream getResourceStream(String id, String marker, String label);

    /**
     * @param id the repository id of the resource
     * @param marker the version marker, or null
     * @param label the version label, or null for the latest version
     * @return the repository's description of the resource
     */
    Resource getResource(String id, String marker, String label);
}
