/*
 * Repository type adapter for stored analytic data view archives. Indexing reads the
 * "dataview.xml" entry from the stored zip and parses it with a builder. It adds the stream names,
 * BOM class names, BOM entry names and access plan names as keyword fields, then calls the
 * superclass. addMetaObjects first adds the superclass contributions. For OBJECT scope it then
 * adds the latest object's meta object. For VERSION scope it adds meta references to the
 * dependencies the data view lists, and any other scope throws.
 */
package com.qualara.adv.repository.adapter;

import com.qualara.adv.AnalyticDataViewBuilder;
import com.qualara.adv.AnalyticDataViewBuilderFactory;
import com.qualara.adv.Copyright;
import com.qualara.adv.util.ZipFileHelper;
import com.qualara.cmor.Identifier;
import com.qualara.cmor.MetaObject;
import com.qualara.cmor.generation.CommonModeledObject;
import com.qualara.cmor.generation.ModeledObject;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.metamodels.core.ModelElement;
import com.qualara.metamodels.hierarchicalcontent.FileVersion;
import com.qualara.metamodels.hierarchicalcontent.FileVersionMetadata;
import com.qualara.repository.RepositoryException;
import com.qualara.repository.VersionScopedField;
import com.qualara.repository.adapter.extensions.TypeAdapter;
import com.qualara.repository.adapter.transfer.MetaObjectCollector;
import com.qualara.repository.adapter.transfer.MetaReference;
import com.qualara.repository.adapter.transfer.MetaScope;
import com.qualara.repository.internal.CmorTypeRegistry;
import com.qualara.repository.internal.RepositoryObjectFinderJAX;
import com.qualara.repository.internal.indexing.IndexManager25;
import com.qualara.repository.schema.Convert;
import com.qualara.repository.schema.File;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.uri.SPSSCRURIHelperJAX;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@Copyright()
public final class AnalyticObjectAdapter extends TypeAdapter {
	/**
	 * Only delegates, so content metadata is synchronized exactly as in the superclass.
	 */
	@Override
	public FileVersionMetadata synchronizeContentMetadata(
			ModeledObjectManager manager, final File requestedFile,
			InputStream fileContent, Map parameters) throws RepositoryException {

		return super.synchronizeContentMetadata(manager, requestedFile,
				fileContent, parameters);
	}

	@Override
	public void postProcessContentMetadata(
			final ModeledObjectManager manager,
			final FileVersionMetadata fileVersionMetadata, final Map parameters)
			throws RepositoryException {
		super.postProcessContentMetadata(manager, fileVersionMetadata,
				parameters);
	}

	/**
	 * Archive entry holding the data view, read by both indexing and the VERSION export.
	 */
	private final String DATAVIEW_FILE_NAME = "dataview.xml";
	@Override
	public void indexContentMetadata(ModeledObjectManager manager,
			IndexManager25.IndexVersionData indexVersionData, FileVersion fileVersion)
			throws RepositoryException {
		try {
			// The whole stored content is held in memory before the single entry is extracted.
			final byte[] fileBytes = fileVersion.getContent();
			ByteArrayInputStream aoStream = new ByteArrayInputStream(fileBytes);
			byte[] aoBytes = ZipFileHelper.getEntry(aoStream, DATAVIEW_FILE_NAME);
	    	final AnalyticDataViewBuilder adsb = AnalyticDataViewBuilderFactory.newInstance(new ByteArrayInputStream(aoBytes));
	        List<String> streamNames = adsb.getStreamNames();
	        // Each list is checked for null separately, so a missing list skips only its own
	        // names; repeated names are added once per occurrence.
	        if (streamNames != null)
	        {
	        	for (String name : streamNames)
	        		indexVersionData.addField(VersionScopedField.KEYWORD, name);
	        }
	        List<String> classNames = adsb.getBomClassNames();
	        if (classNames != null)
	        {
	        	for (String name : classNames)
	        		indexVersionData.addField(VersionScopedField.KEYWORD, name);
	        }

	        List<String> bomEntryNames = adsb.getBomEntryNames();
	        if (bomEntryNames != null)
	        {
	        	for (String name : bomEntryNames)
	        		indexVersionData.addField(VersionScopedField.KEYWORD, name);
	        }
	        List<String> dapNames = adsb.getAccessPlanNames();
	        if (dapNames != null)
	        {
	        	for (String name : dapNames)
	        		indexVersionData.addField(VersionScopedField.KEYWORD, name);
	        }
		} catch (Exception e) {
			// Any failure while reading or parsing is rethrown as a RepositoryException carrying
			// only the original's localized message, and superclass indexing is then skipped.
			throw new RepositoryException(null, getLocalizedMessage("$$repository/e_cant_index", new Object[] {e.getLocalizedMessage()}) );
		}
		// Runs only after all keyword fields were added without error.
		super.indexContentMetadata(manager, indexVersionData, fileVersion);
	}
	@Override
	public void addMetaObjects(
			final IdentificationSpecifier identificationSpecifier,
			final MetaObjectCollector collector) throws Exception {
		// Superclass meta objects are collected before the scope-specific ones.
		super.addMetaObjects(identificationSpecifier, collector);

		final MetaScope scope = collector.getMetaScope();
		final ModeledObjectManager manager = collector
				.getModeledObjectManager();

		switch (scope) {
		case OBJECT: {
			Collection<MetaObject> metaObjects = new HashSet<MetaObject>();
			Collection<String> excludeCollection = new HashSet<String>();
			
			// The cast requires the latest object found for the specifier to be a
			// CommonModeledObject.
			CommonModeledObject modeledObject = (CommonModeledObject) RepositoryObjectFinderJAX
					.findLatestObject(manager, Convert
							.convert(identificationSpecifier));
			metaObjects.add(modeledObject.getMetaObject());
			
			/*
			 * specify the type to exclude
			 */
			excludeCollection.add("Core.DependencySupplier.supplierDependency");
	        // The exclusion name is passed to the collector together with the object.
	        collector.addMetaObjects(metaObjects, excludeCollection);
			break;
		}

		case VERSION: {
			ModelElement modelElement = getModelElement(manager,
					identificationSpecifier);
			Collection<MetaReference> metaReferences = new HashSet<MetaReference>();
			// The version's stored content is read through the manager for the same specifier.
			final InputStream aoStream = getContentStream(manager, identificationSpecifier);
	        final byte[] aoBytes = ZipFileHelper.getEntry(aoStream, DATAVIEW_FILE_NAME);
	        final AnalyticDataViewBuilder adsb = AnalyticDataViewBuilderFactory.newInstance(new ByteArrayInputStream(aoBytes));
	        List<com.qualara.repository.schema.jaxb.IdentificationSpecifier> ids = adsb.getDependencyIds();
	        if (ids != null)
	        {
	        	for (com.qualara.repository.schema.jaxb.IdentificationSpecifier id : ids)
	        	{
	        		// Each dependency's identifier value is converted to a repository Identifier
	        		// so the manager can look it up.
	        		Identifier cmorId = Identifier.getIdentifier(id.getIdentifier().getValue());
	        		ModeledObject mo = (ModeledObject)manager.findObject(cmorId);
	        		// Dependencies the manager cannot find are skipped without error, so there can
	        		// be fewer references than listed ids.
	        		if (mo != null)
	        		{
		        		// The MIME type comes from the found object's registered type and travels
		        		// with the reference.
		        		String contentType = CmorTypeRegistry.getMimeType((ModelElement) mo);
			        	URI uri = SPSSCRURIHelperJAX.getUriWithNoAuthority(id);
			        	MetaReference metaReference = collector.createMetaReference(uri, contentType);
			        	metaReferences.add(metaReference);
	        		}
	        	}
	        }
			// References are attached to the version's meta object even when the set is empty.
			collector.addMetaReferences(
					((CommonModeledObject) modelElement).getMetaObject(),
					metaReferences);
			break;
		}

		default:
			// Any scope other than OBJECT or VERSION is rejected.
			throw new IllegalStateException();
		}
	}
}
