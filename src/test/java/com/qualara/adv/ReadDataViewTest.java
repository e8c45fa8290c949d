/*
 * Checks how a data view is read: from a zip on disk or in memory through AnalyticObjectHelper,
 * parsed by the parser factory, listed by the builder, exported as a BOM archive, and refused when
 * the document is no data view. The zip and sample helpers build every input from the sample
 * dataview.xml, which is read by a path relative to the working directory, so the tests run from
 * the directory that holds example/.
 */
package com.qualara.adv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualara.adv.schema.jaxb.AccessPlan;
import com.qualara.adv.schema.jaxb.AccessPlanType;
import com.qualara.adv.schema.jaxb.AnalyticDataView;
import com.qualara.adv.schema.jaxb.BomClassType;
import com.qualara.adv.schema.jaxb.Filter;
import com.qualara.adv.schema.jaxb.FilterType;
import com.qualara.adv.schema.jaxb.PropertyType;
import com.qualara.adv.schema.jaxb.Relationship;
import com.qualara.adv.util.ZipFileHelper;
import com.qualara.repository.schema.jaxb.IdentificationSpecifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading a data view: a zip through AnalyticObjectHelper, the parser, the builder's lists, the
 * BOM archive, and documents that are no data view.
 */
public class ReadDataViewTest
{
    /** The sample users copy; the test keeps it readable. */
    private static final String SAMPLE = "example/data/view/dataview.xml";

    /**
     * A fresh directory per test, removed after it, so both tests can create their own view.zip.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Puts readme.txt ahead of the named entry, so a lookup must skip a non-matching entry to find
     * it.
     */
    private static byte[] zip(String entryName, byte[] content) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the ZipOutputStream finishes the archive; calling toByteArray before that would
        // give an incomplete zip.
        try (ZipOutputStream zip = new ZipOutputStream(out))
        {
            zip.putNextEntry(new ZipEntry("readme.txt"));
            zip.write("other entry".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(content);
        }
        return out.toByteArray();
    }

    private static byte[] sample() throws IOException
    {
        return Files.readAllBytes(Paths.get(SAMPLE));
    }

    @Test
    public void readsZipThroughHelperParserAndBuilder() throws Exception
    {
        File file = tmp.newFile("view.zip");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // The zip goes to a real file so that the path constructor of AnalyticObjectHelper is
            // the one exercised.
            out.write(zip("dataview.xml", sample()));
        }
        AnalyticDataView view = AnalyticDataViewParserFactory.newInstance()
            .parse(new AnalyticObjectHelper(file.getPath()).getDataview());

        BomClassType customer = view.getDataModel().getBomEntry().get(0).getBomClass().get(0);
        assertEquals("com.example", customer.getPackage());
        assertEquals(4, customer.getBaseMemberAttribute().size());
        assertTrue(customer.getBaseMemberAttribute().get(3).isCollection());
        assertEquals("R1", customer.getBaseMemberAttribute().get(3).getRelationshipId());
        assertTrue(customer.getDerivedMemberAttribute().get(0).getDefinition().contains("(#arg1 = 1)"));
        // Source and target attribute ids bind as lists, one id each in the sample.
        Relationship r = view.getDataModel().getRelationship().get(0);
        assertEquals(Arrays.asList("C1A1"), r.getSrcAttributeId());
        assertEquals(Arrays.asList("C2A2"), r.getTargetAttributeId());

        AccessPlan lookup = view.getAccessPlan().get(0);
        assertEquals(AccessPlanType.REAL_TIME, lookup.getType());
        assertEquals(AccessPlanType.BATCH, view.getAccessPlan().get(1).getType());
        assertEquals(60, lookup.getDataSource().get(0).getCacheTimeout());
        assertEquals(0, lookup.getDataSource().get(1).getCacheTimeout());
        // an override value as attribute and as element
        List<PropertyType> pairs = lookup.getDataSource().get(1).getDataBranch().getSourceNodeOverride().get(0).getOverrideKeyValuePairs();
        // The first pair carries its value only as an attribute, so getValue is null;
        // OverrideHelper falls back to that attribute in such a case.
        assertEquals("bankdb", pairs.get(0).getValueAttribute());
        assertNull(pairs.get(0).getValue());
        assertEquals("ACCOUNT", pairs.get(2).getValue());
        Filter ref = lookup.getDataSource().get(1).getDataBranch().getSourceNodeOverride().get(0).getFilter().get(1);
        assertEquals(FilterType.REFERENCE, ref.getType());
        assertEquals("customerTerminal", ref.getNodeId());

        // the batch plan reads the customer stream at another label: a dependency of its own
        String text = new String(sample(), StandardCharsets.UTF_8);
        // lastIndexOf finds the batch plan's fileLabel, the last one in the sample, and 18 is the
        // length of fileLabel="LATEST", so only that text becomes fileLabel="NIGHT"; without such
        // text lastIndexOf gives -1 and substring throws.
        int batch = text.lastIndexOf("fileLabel=\"LATEST\"");
        byte[] twoLabels = (text.substring(0, batch) + "fileLabel=\"NIGHT\"" + text.substring(batch + 18)).getBytes(StandardCharsets.UTF_8);
        // The entry is named DataView.XML, so the case-insensitive entry lookup is checked too,
        // and the builder is made straight from the helper's stream.
        AnalyticDataViewBuilder builder = AnalyticDataViewBuilderFactory.newInstance(
            new AnalyticObjectHelper(new ByteArrayInputStream(zip("DataView.XML", twoLabels))).getDataview());
        assertEquals(Arrays.asList("customers.str", "accounts.str"), builder.getStreamNames());
        assertEquals(Arrays.asList("Customer", "Account"), builder.getBomClassNames());
        assertEquals(Arrays.asList("Bank"), builder.getBomEntryNames());
        assertEquals(Arrays.asList("CustomerLookup", "CustomerBatch"), builder.getAccessPlanNames());
        List<String> ids = new ArrayList<String>();
        for (IdentificationSpecifier id : builder.getDependencyIds())
        {
            ids.add(id.getIdentifier().getValue() + " " + id.getVersion().getLabel());
        }
        // customer-stream appears twice, at LATEST for the lookup and at NIGHT for the batch plan,
        // so one id at two labels gives two dependencies, while bankdb and bankcred have empty
        // labels.
        assertEquals(Arrays.asList("customer-stream [LATEST]", "bankdb []", "account-stream [LATEST]", "customer-stream [NIGHT]", "bankcred []"), ids);
    }

    @Test
    public void exportsBomAndVocabularyPerEntry() throws Exception
    {
        // Parsed straight from the XML bytes, with no zip, and exported into memory.
        AnalyticDataView view = AnalyticDataViewParserFactory.newInstance().parse(new ByteArrayInputStream(sample()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AnalyticDataViewParserFactory.newInstance().exportILogBomArchive(view, out);

        // One .bom entry per BOM entry, named after it; the byte[] form of getEntry reads it.
        String bom = new String(ZipFileHelper.getEntry(out.toByteArray(), "Bank.bom"), StandardCharsets.UTF_8);
        // Passing the whole text as the message shows it on failure; each check fixes the order of
        // adjacent lines, not just their presence.
        assertTrue(bom, bom.contains("class com.example.Customer\nattribute java.lang.String customerId\n"));
        assertTrue(bom, bom.contains("collection com.example.Account accounts\nderived int ageNextYear\n"));
        assertTrue(bom, bom.contains("derived double balanceInThousands\nend\n"));
        // the vocalization has no locale: it is the default locale's
        String voc = new String(ZipFileHelper.getEntry(out.toByteArray(), "Bank_" + Locale.getDefault() + ".voc"), StandardCharsets.UTF_8);
        assertTrue(voc, voc.contains("com.example.Account.balance = balance"));
        try
        {
            // No entry Bank_xx.voc exists, so getEntry reads to the end of the zip and throws
            // FileNotFoundException naming the entry.
            ZipFileHelper.getEntry(out.toByteArray(), "Bank_xx.voc");
            fail();
        }
        catch (FileNotFoundException e)
        {
            assertEquals("The zip holds no entry Bank_xx.voc", e.getMessage());
        }
    }

    @Test
    public void refusesDocumentsThatAreNoDataView() throws Exception
    {
        // a zip without dataview.xml: the helper finds nothing
        AnalyticObjectHelper none = new AnalyticObjectHelper(new ByteArrayInputStream(zip("view.xml", sample())));
        // getDataview returns null rather than throwing when the zip holds only view.xml; the same
        // holds when the zip is read from a file path.
        assertNull(none.getDataview());
        File file = tmp.newFile("view.zip");
        Files.write(file.toPath(), zip("view.xml", sample()));
        assertNull(new AnalyticObjectHelper(file.getPath()).getDataview());
        // null stands for parsing the null stream from none; every other text is zipped as
        // dataview.xml, so the helper finds it and the parser has to reject it.
        String[] notViews = { null, "<dataView/>", "no xml", "<analyticDataView><accessPlan/></analyticDataView>" };
        for (String doc : notViews)
        {
            try
            {
                // Each parse must throw UnserializeException with a non-empty message; fail(doc)
                // names the document that was accepted.
                AnalyticDataViewParserFactory.newInstance().parse(doc == null ? none.getDataview()
                    : new AnalyticObjectHelper(new ByteArrayInputStream(zip("dataview.xml", doc.getBytes(StandardCharsets.UTF_8)))).getDataview());
                fail(doc);
            }
            catch (UnserializeException e)
            {
                assertFalse(e.getMessage().isEmpty());
            }
        }
        // a data view that does not bind: unknown element, number that is none
        String[] badViews = { "<analyticDataView><dataModel><bomClass/></dataModel></analyticDataView>",
            "<analyticDataView><dataModel/><accessPlan><dataSource cacheTimeout=\"soon\"/></accessPlan></analyticDataView>" };
        for (String doc : badViews)
        {
            try
            {
                // These go to the builder factory as plain XML, with no zip, and must fail there
                // with JAXBException.
                AnalyticDataViewBuilderFactory.newInstance(new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8)));
                fail(doc);
            }
            catch (JAXBException e)
            {
                // expected
            }
        }
    }
}
