/*
 * Reads each named resource's stored version from the local repository. The data-view adapter
 * fills an index record from it, and the name and keyword values are printed. The adapter's export
 * collection then runs twice, in OBJECT and VERSION scope, and once in FOLDER scope to show the
 * refusal. Between the two collections it lists the dependency ids that the stored dataview.xml
 * names and whether each id exists. One ModeledObjectManager and one adapter serve all arguments,
 * and a resource whose indexing fails is skipped.
 */
package com.qualara.adv.example;

import com.qualara.adv.AnalyticDataViewBuilder;
import com.qualara.adv.AnalyticDataViewBuilderFactory;
import com.qualara.adv.repository.adapter.AnalyticObjectAdapter;
import com.qualara.adv.util.ZipFileHelper;
import com.qualara.cmor.MetaObject;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.metamodels.hierarchicalcontent.FileVersion;
import com.qualara.repository.VersionScopedField;
import com.qualara.repository.adapter.transfer.MetaObjectCollector;
import com.qualara.repository.adapter.transfer.MetaReference;
import com.qualara.repository.adapter.transfer.MetaScope;
import com.qualara.repository.internal.indexing.IndexManager25;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.store.LocalRepository;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.Set;

/**
 * Plays the content repository for the data-view type adapter: for each resource named, indexes
 * the stored version and prints its index fields, then prints the meta objects (OBJECT scope) and
 * the references (VERSION scope) an export collects, and shows that another scope is refused.
 * <p>
 * Arguments: <code>&lt;repository folder&gt; &lt;resource id&gt;[@label] ...</code>
 */
public class RepositoryIndex
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("Usage: RepositoryIndex <repository folder> <resource id>[@label] ...");
            System.exit(2);
        }
        // The folder property is set before LocalRepository.get(), so the repository is opened
        // with the folder given as the first argument.
        System.setProperty(LocalRepository.DIR_PROPERTY, args[0]);
        LocalRepository repository = LocalRepository.get();
        ModeledObjectManager manager = new ModeledObjectManager(repository);
        AnalyticObjectAdapter adapter = new AnalyticObjectAdapter();
        // Arguments from the second on are resources, and each runs the whole sequence below on
        // its own.
        for (int i = 1; i < args.length; i++)
        {
            String id = args[i];
            String label = null;
            // Splits at the first @: abc@v2 gives id abc and label v2, and a@b@c gives id a and
            // label b@c; without @ the label stays null.
            if (id.contains("@"))
            {
                label = id.substring(id.indexOf('@') + 1);
                id = id.substring(0, id.indexOf('@'));
            }
            System.out.println("== Resource " + id + (label == null ? "" : " label " + label));
            try
            {
                // A resource that cannot be read or indexed prints the message, and the loop moves
                // to the next argument without the export steps.
                FileVersion version = manager.getFileVersion(id, label);
                IndexManager25.IndexVersionData index = new IndexManager25.IndexVersionData();
                adapter.indexContentMetadata(manager, index, version);
                System.out.println("Indexed name:     " + index.getValues(VersionScopedField.NAME));
                System.out.println("Indexed keywords: " + index.getValues(VersionScopedField.KEYWORD));
            }
            catch (Exception e)
            {
                System.out.println("Indexing failed: " + e.getMessage());
                continue;
            }
            // This repository-schema specifier, built from the id and label, is what all three
            // collections below take.
            IdentificationSpecifier spec = new IdentificationSpecifier(id, label);

            MetaObjectCollector objects = new MetaObjectCollector(MetaScope.OBJECT, manager);
            adapter.addMetaObjects(spec, objects);
            System.out.println("OBJECT scope: meta objects");
            for (MetaObject o : objects.getMetaObjects())
            {
                System.out.println("  " + o);
            }
            System.out.println("  excluded relation types: " + objects.getExcludedTypes());

            System.out.println("VERSION scope: the view's dependencies");
            // The dataview.xml entry is read out of the stored zip content for the same id and
            // label; the dependency loop uses the JAXB IdentificationSpecifier, fully qualified
            // because the other one is imported.
            byte[] xml = ZipFileHelper.getEntry(repository.getContent(id, label), "dataview.xml");
            AnalyticDataViewBuilder builder = AnalyticDataViewBuilderFactory.newInstance(new ByteArrayInputStream(xml));
            for (com.qualara.repository.schema.jaxb.IdentificationSpecifier dep : builder.getDependencyIds())
            {
                String depId = dep.getIdentifier().getValue();
                // A dependency specifier either marks the latest version or carries a label list,
                // which is printed as a list.
                String depLabel = dep.getVersion().isLatest() ? "latest" : "label " + dep.getVersion().getLabel();
                // Existence is tested by id alone, without the label.
                System.out.println("  " + depId + " (" + depLabel + ")" + (repository.exists(depId) ? ": in the repository" : ": NOT in the repository"));
            }
            MetaObjectCollector references = new MetaObjectCollector(MetaScope.VERSION, manager);
            adapter.addMetaObjects(spec, references);
            System.out.println("VERSION scope: references");
            for (Map.Entry<MetaObject, Set<MetaReference>> e : references.getMetaReferences().entrySet())
            {
                System.out.println("  from " + e.getKey().getId());
                for (MetaReference r : e.getValue())
                {
                    System.out.println("    -> " + r);
                }
            }

            // Only IllegalStateException counts as the refusal; any other exception leaves main,
            // and the remaining arguments are not processed.
            try
            {
                adapter.addMetaObjects(spec, new MetaObjectCollector(MetaScope.FOLDER, manager));
                System.out.println("FOLDER scope: accepted");
            }
            catch (IllegalStateException e)
            {
                System.out.println("FOLDER scope: refused (" + e.getClass().getSimpleName() + ")");
            }
        }
    }
}
