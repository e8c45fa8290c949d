// Stand-in for the content repository server's type-adapter host (server program, not available here): 
// finds the repository's objects, here the resources of the repository folder (LocalRepository).
package com.qualara.cmor.generation;

import com.qualara.cmor.Identifier;
import com.qualara.metamodels.hierarchicalcontent.FileVersion;
import com.qualara.repository.store.LocalRepository;

import java.io.FileNotFoundException;
import java.util.Properties;

/**
 * The repository's objects, read from the repository folder.
 */
public class ModeledObjectManager
{
    private final LocalRepository repository;

    public ModeledObjectManager(LocalRepository repository)
    {
        this.repository = repository;
    }

    /** The object with the id, or null when the repository holds none. */
    public ModeledObject findObject(Identifier id)
    {
        Properties info = repository.getInfo(id.getValue());
        return info == null ? null : new CommonModeledObject(id.getValue(), info);
    }

    /** A stored version of a file (label null, empty or LATEST for the newest). */
    public FileVersion getFileVersion(String id, String label) throws FileNotFoundException
    {
        byte[] content = repository.getContent(id, label);
        return new FileVersion(repository.getInfo(id).getProperty("name", id), content);
    }
}
