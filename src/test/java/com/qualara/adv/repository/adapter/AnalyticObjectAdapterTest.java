/*
 * Tests the repository adapter for data-view objects against a LocalRepository rooted in a
 * temporary folder. setUp points the repository at that folder through a system property and
 * stores four objects: a zipped view with dataview.xml as its single entry, a stream and a JDBC
 * resource the view refers to, and a plain text object. It then builds the ModeledObjectManager
 * the adapter reads through, and tearDown clears the property. The tests cover indexing of
 * keywords and name, refusal of a non-view, and meta-object collection under OBJECT and VERSION
 * scope, plus a scope the adapter does not accept.
 */
package com.qualara.adv.repository.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualara.cmor.MetaObject;
import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.repository.RepositoryException;
import com.qualara.repository.VersionScopedField;
import com.qualara.repository.adapter.transfer.MetaObjectCollector;
import com.qualara.repository.adapter.transfer.MetaReference;
import com.qualara.repository.adapter.transfer.MetaScope;
import com.qualara.repository.internal.indexing.IndexManager25;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.store.LocalRepository;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data-view type adapter: keywords, the refusal of a stored object that is no view, and the
 * meta objects and references of an export.
 */
public class AnalyticObjectAdapterTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ModeledObjectManager manager;
    /**
     * JUnit creates a new test instance, and so a new adapter, for each test method.
     */
    private final AnalyticObjectAdapter adapter = new AnalyticObjectAdapter();

    @Before
    public void setUp() throws Exception
    {
        // The property must be set before LocalRepository.get() so that the repository opens in
        // the temporary folder.
        System.setProperty(LocalRepository.DIR_PROPERTY, folder.getRoot().getPath());
        LocalRepository repo = LocalRepository.get();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // try-with-resources closes the ZipOutputStream before toByteArray is read, which writes
        // the zip's central directory; without closing, the stored archive would be incomplete.
        try (ZipOutputStream out = new ZipOutputStream(zip);
            InputStream in = getClass().getResourceAsStream("/repository/dataview.xml"))
        {
            out.putNextEntry(new ZipEntry("dataview.xml"));
            out.write(in.readAllBytes());
        }
        repo.put("view", "view.zip", "application/zip", "/shop/view.zip", "PROD", zip.toByteArray());
        // The stream keeps the view's PROD label while shopdb is stored with an empty one; the
        // VERSION test relies on this difference.
        repo.put("order-stream", "orders.str", "application/x-stream", "/shop/orders.str", "PROD", new byte[0]);
        repo.put("shopdb", "shopdb", "application/x-jdbc", "/ds/shopdb", "", new byte[0]);
        // This object holds plain text rather than a zipped view and is used to check the refusal.
        repo.put("plain", "plain.txt", "text/plain", "/plain.txt", "", "not a view".getBytes());
        manager = new ModeledObjectManager(repo);
    }

    @After
    public void tearDown()
    {
        System.clearProperty(LocalRepository.DIR_PROPERTY);
    }

    @Test
    public void indexesTheViewsNamesAsKeywordsThenTheHostsFields() throws Exception
    {
        IndexManager25.IndexVersionData index = new IndexManager25.IndexVersionData();
        // The view is read with a null label; the assertion compares lists, so the order of
        // keywords matters: the stream file name first, then Order, Shop and OrderLookup.
        adapter.indexContentMetadata(manager, index, manager.getFileVersion("view", null));
        assertEquals(Arrays.asList("orders.str", "Order", "Shop", "OrderLookup"), index.getValues(VersionScopedField.KEYWORD));
        assertEquals(Collections.singletonList("view.zip"), index.getValues(VersionScopedField.NAME));
    }

    @Test
    public void aStoredObjectThatIsNoViewIsNotIndexed() throws Exception
    {
        IndexManager25.IndexVersionData index = new IndexManager25.IndexVersionData();
        try
        {
            adapter.indexContentMetadata(manager, index, manager.getFileVersion("plain", null));
            fail();
        }
        catch (RepositoryException e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("The stored object cannot be indexed"));
        }
        // After the failure the index holds no NAME value, so nothing is recorded for the refused
        // object.
        assertEquals(0, index.getValues(VersionScopedField.NAME).size());
    }

    @Test
    public void objectScopeCollectsTheLatestObjectWithoutSupplierDependencies() throws Exception
    {
        // OBJECT scope yields only the view itself, and the excluded-types set removes supplier
        // dependencies from the export.
        MetaObjectCollector collector = new MetaObjectCollector(MetaScope.OBJECT, manager);
        adapter.addMetaObjects(new IdentificationSpecifier("view", null), collector);
        assertEquals("view", collector.getMetaObjects().iterator().next().getId());
        assertEquals(1, collector.getMetaObjects().size());
        assertEquals(Collections.singleton("Core.DependencySupplier.supplierDependency"), collector.getExcludedTypes());
    }

    @Test
    public void versionScopeReferencesOnlyTheDependenciesTheRepositoryHolds() throws Exception
    {
        MetaObjectCollector collector = new MetaObjectCollector(MetaScope.VERSION, manager);
        adapter.addMetaObjects(new IdentificationSpecifier("view", "PROD"), collector);
        Set<String> refs = new HashSet<String>();
        // The references of all source objects are flattened into their string forms so they can
        // be compared as one set.
        for (Set<MetaReference> set : collector.getMetaReferences().values())
        {
            for (MetaReference r : set)
            {
                refs.add(r.toString());
            }
        }
        // shopcred is named by the view but absent from the repository
        assertEquals(new HashSet<String>(Arrays.asList("cr:/?id=order-stream#PROD (application/x-stream)",
            "cr:/?id=shopdb#LATEST (application/x-jdbc)")), refs);
        // The first key of the reference map is checked to be the view, the object that holds the
        // references.
        MetaObject from = collector.getMetaReferences().keySet().iterator().next();
        assertEquals("view", from.getId());
    }

    @Test(expected = IllegalStateException.class)
    public void anotherScopeIsRefused() throws Exception
    {
        // FOLDER scope is not handled by addMetaObjects and must raise IllegalStateException.
        adapter.addMetaObjects(new IdentificationSpecifier("view", null), new MetaObjectCollector(MetaScope.FOLDER, manager));
    }
}
