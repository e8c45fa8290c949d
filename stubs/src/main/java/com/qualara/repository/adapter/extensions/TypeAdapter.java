// Stand-in for the content repository server's type-adapter host (server program, not available
// here): the base of the adapters the repository loads per content type. Its own parts do what a
// plain file needs: the file's name is indexed, the stored size recorded, nothing more exported.
package com.qualara.repository.adapter.extensions;

import com.qualara.cmor.Identifier;
import com.qualara.cmor.generation.ModeledObject;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.metamodels.core.ModelElement;
import com.qualara.metamodels.hierarchicalcontent.FileVersion;
import com.qualara.metamodels.hierarchicalcontent.FileVersionMetadata;
import com.qualara.repository.RepositoryException;
import com.qualara.repository.VersionScopedField;
import com.qualara.repository.adapter.transfer.MetaObjectCollector;
import com.qualara.repository.internal.indexing.IndexManager25;
import com.qualara.repository.schema.File;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.scoring.context.ThreadContextHelper;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Base of the repository's type adapters.
 */
public abstract class TypeAdapter
{
    /** Records a file version being stored: its name, type and size. */
    public FileVersionMetadata synchronizeContentMetadata(ModeledObjectManager manager, File requestedFile,
        InputStream fileContent, Map parameters) throws RepositoryException
    {
        try
        {
            return new FileVersionMetadata(requestedFile.getName(), requestedFile.getMimeType(),
                fileContent.readAllBytes().length);
        }
        catch (IOException e)
        {
            throw new RepositoryException(e, "Cannot read " + requestedFile.getName());
        }
    }

    /** After storing: a plain file needs nothing more. */
    public void postProcessContentMetadata(ModeledObjectManager manager, FileVersionMetadata fileVersionMetadata,
        Map parameters) throws RepositoryException
    {
    }

    /** Indexes the file version's name. */
    public void indexContentMetadata(ModeledObjectManager manager, IndexManager25.IndexVersionData indexVersionData,
        FileVersion fileVersion) throws RepositoryException
    {
        indexVersionData.addField(VersionScopedField.NAME, fileVersion.getName());
    }

    /** A plain file adds no meta objects of its own. */
    public void addMetaObjects(IdentificationSpecifier identificationSpecifier, MetaObjectCollector collector)
        throws Exception
    {
    }

    /** The text of a $$repository/... message key with its arguments. */
    public String getLocalizedMessage(String key, Object[] args)
    {
        return ThreadContextHelper.getLocalizedMessage(key, args);
    }

    /** The object of the specified version. */
    protected ModelElement getModelElement(ModeledObjectManager manager, IdentificationSpecifier spec)
        throws RepositoryException
    {
        ModeledObject found = manager.findObject(Identifier.getIdentifier(spec.getId()));
        if (found == null)
        {
            throw new RepositoryException(null, "No object " + spec.getId());
        }
        getContent(manager, spec);
        return found;
    }

    /** The content of the specified version. */
    protected InputStream getContentStream(ModeledObjectManager manager, IdentificationSpecifier spec)
        throws RepositoryException
    {
        return new ByteArrayInputStream(getContent(manager, spec));
    }

    private static byte[] getContent(ModeledObjectManager manager, IdentificationSpecifier spec)
        throws RepositoryException
    {
        try
        {
            return manager.getFileVersion(spec.getId(), spec.getLabel()).getContent();
        }
        catch (FileNotFoundException e)
        {
            throw new RepositoryException(e, e.getMessage());
        }
    }
}
