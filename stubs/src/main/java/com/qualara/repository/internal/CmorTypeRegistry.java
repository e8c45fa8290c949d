// Stand-in for the content repository server's type-adapter host (server program, not available here): 
// the content type of each repository object.
package com.qualara.repository.internal;

import com.qualara.cmor.generation.ModeledObject;
import com.qualara.metamodels.core.ModelElement;

/**
 * Content types of repository objects.
 */
public final class CmorTypeRegistry
{
    private CmorTypeRegistry()
    {
    }

    /** The MIME type stored for the object (null when none). */
    public static String getMimeType(ModelElement element)
    {
        return element instanceof ModeledObject ? ((ModeledObject) element).getProperty("mimeType") : null;
    }
}
