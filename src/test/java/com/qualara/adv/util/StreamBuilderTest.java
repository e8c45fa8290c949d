/*
 * Generates processing streams from the first data source of the test view's first access plan and
 * inspects the resulting nodes by type and name. REPOSITORY serves view resources from the
 * /stream/ classpath folder. setUp parses the view and opens a session. One test uses the generate
 * overload that returns saved bytes and fills a node mapping, then reopens the stream through
 * NodeHelper. The generate helper instead writes into a diagram created by the session and
 * reparses the view first. names and find select nodes by type name, and the mapper test checks
 * how clashing attribute names become unique field names.
 */
package com.qualara.adv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualara.adv.AnalyticDataViewParserFactory;
import com.qualara.adv.derivedattr.DerivedAttrException;
import com.qualara.adv.schema.jaxb.AnalyticDataView;
import com.qualara.adv.schema.jaxb.DataSource;
import com.qualara.psapi.ra.SessionFactory;
import com.qualara.psapi.session.Session;
import com.qualara.psapi.transform.InitialProcessor;
import com.qualara.psapi.transform.Processor;
import com.qualara.psapi.transform.ProcessorDiagram;
import com.qualara.psapi.transform.ProcessorFilter;
import com.qualara.repository.schema.jaxb.Resource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Stream generation over the test view (Customer 1-* Account 1-* Txn, a BATCH plan).
 */
public class StreamBuilderTest
{
    /**
     * Resource ids starting with "s" load /stream/<id>.str and all others load /stream/<id>.
     * getResource throws, so any generation path that needs it would fail these tests.
     */
    private static final IContentRetriever REPOSITORY = new IContentRetriever()
    {
        public InputStream getResourceStream(String id, String marker, String label)
        {
            return StreamBuilderTest.class.getResourceAsStream("/stream/" + id + (id.startsWith("s") ? ".str" : ""));
        }

        public Resource getResource(String id, String marker, String label)
        {
            throw new UnsupportedOperationException();
        }
    };

    private AnalyticDataView m_view;
    private Session m_session;

    @Before
    public void setUp() throws Exception
    {
        m_view = AnalyticDataViewParserFactory.newInstance().parse(getClass().getResourceAsStream("/stream/dataview.xml"));
        // The session uses the default locale and is shared by the builder and the NodeHelper that
        // reopens the saved stream.
        m_session = new SessionFactory().create(Locale.getDefault());
    }

    @Test
    public void generatesStreamForDataSource() throws Exception
    {
        DataSource customers = m_view.getAccessPlan().get(0).getDataSource().get(0);
        Map<String, Map<String, String>> nodeMapping = new HashMap<String, Map<String, String>>();
        // nodeMapping starts empty and is filled by generate; it is read below to find each
        // branch's copied source node.
        InputStream saved = new StreamBuilder(REPOSITORY, m_session, m_view)
            .generate(customers, Arrays.asList("id", "later", "next", "total"), nodeMapping, false, new HashMap<String, String>());
        // Reopening the saved stream shows that the ids recorded in nodeMapping survive the save.
        ProcessorDiagram stream = new NodeHelper(m_session, saved).getStream();

        // the branch's source node is copied under a new id, which survives the save and the open
        Processor source = stream.findByID(nodeMapping.get("C1").get("src"));
        // The branch source must be an initial processor, the start of the stream.
        assertTrue(source instanceof InitialProcessor);
        // BATCH override on the node; the analytic-server user goes to the session only
        assertEquals("CUST", source.getPropertyValue("tablename"));
        assertNull(source.getPropertyValue("username"));
        // The analytic-server user name is "as" on the session.
        assertEquals("as", m_session.getASCredentialDescriptor().getUserName());
        // data-source fields renamed to attribute names
        Processor rename = stream.successorAt(source, 0);
        // new_name is keyed by the data-source field, so AGE maps to the attribute name age.
        assertEquals("age", rename.getKeyedPropertyValue("new_name", "AGE"));
        // The C2 branch gets the same renaming: its source's first successor maps OWNER to owner.
        assertEquals("owner", stream.successorAt(stream.findByID(nodeMapping.get("C2").get("src")), 0).getKeyedPropertyValue("new_name", "OWNER"));

        // record number, relationship merge, aggregate with its conversion, the merge on record number
        assertEquals(Arrays.asList("record_num", "mergeField", "mergeField", "total", "next", "later"), names(stream, "derive"));
        // The custAcc relationship merge joins on mergeField, which the two mergeField derive
        // nodes produce.
        Processor relation = find(stream, "merge", "custAcc");
        assertEquals(Arrays.asList("mergeField"), relation.getPropertyValue("key_fields"));
        Processor aggregate = find(stream, "aggregate", "variable");
        // Grouping the aggregate by record_num gives one balance sum per customer record.
        assertEquals(Arrays.asList("record_num"), aggregate.getPropertyValue("keys"));
        assertEquals(Arrays.asList("Sum"), aggregate.getKeyedPropertyValue("aggregates", "balance"));
        // The summed field balance_Sum is converted to real for total.
        assertEquals("to_real('balance_Sum')", find(stream, "derive", "total").getPropertyValue("formula_expr"));
        assertEquals(Arrays.asList("record_num"), find(stream, "merge", "variables").getPropertyValue("key_fields"));
        // later is next plus 9 converted to integer, derived after next as the derive order above
        // shows.
        assertEquals("to_integer(('next' + 9))", find(stream, "derive", "later").getPropertyValue("formula_expr"));
    }

    @Test
    public void joinsDeepestRelationshipFirst() throws Exception
    {
        ProcessorDiagram stream = generate("txns");
        assertEquals(Arrays.asList("accTxn", "custAcc", "variables"), names(stream, "merge"));
        // Counting id_2 uses the field name the mapper gives the third class's id, as the mapper
        // test shows.
        assertEquals(Arrays.asList("Count"), find(stream, "aggregate", "variable").getKeyedPropertyValue("aggregates", "id_2"));
    }

    @Test
    public void laterRelationshipBuildsOnTheLocalVariablesOfAnEarlierOne() throws Exception
    {
        // Txn's local doubled, merged by accTxn, feeds Account's txnSum, merged by custAcc
        ProcessorDiagram stream = generate("txnAmounts");
        assertEquals(Arrays.asList("accTxn", "custAcc", "variables"), names(stream, "merge"));
        // The doubled derive node has exactly one successor in the stream.
        assertEquals(1, stream.successorCount(find(stream, "derive", "doubled")));
    }

    @Test
    public void ordersLocalVariablesByDependency() throws Exception
    {
        // Requesting only later still derives next first, since later depends on it.
        assertEquals(Arrays.asList("next", "later"), names(generate("later"), "derive"));
        try
        {
            // cycleA is part of a dependency cycle, which is reported as AttributeDependency
            // instead of ordered.
            generate("cycleA");
            fail();
        }
        catch (DerivedAttrException e)
        {
            assertEquals("$$analyticdataview/AttributeDependency", e.getMessage());
        }
    }

    @Test
    public void mapsAttributesToUniqueFieldNames()
    {
        // The first class to claim a name keeps it; each later class gets the next suffix in order
        // of its first request, and a repeated request returns the name it got before.
        NameMapperImpl mapper = new NameMapperImpl();
        assertEquals("id", mapper.getFieldName("C1", "id"));
        assertEquals("id_1", mapper.getFieldName("C2", "id"));
        assertEquals("id_2", mapper.getFieldName("C3", "id"));
        assertEquals("id_1", mapper.getFieldName("C2", "id"));
        assertEquals("age", mapper.getFieldName("C1", "age"));
    }

    private ProcessorDiagram generate(String... attributes) throws Exception
    {
        // this overload rewrites the plan's node ids to the generated ones, so each run reads the view anew
        setUp();
        // The stream is created by the session's task runner and filled in place, so no node
        // mapping or save is involved.
        ProcessorDiagram stream = m_session.getTaskRunner().createStream("test", false, false);
        DataSource customers = m_view.getAccessPlan().get(0).getDataSource().get(0);
        new StreamBuilder(REPOSITORY, m_session, m_view).generate(stream, customers, Arrays.asList(attributes), false, new HashMap<String, String>());
        return stream;
    }

    private static List<String> names(ProcessorDiagram stream, final String type)
    {
        // Names are collected in the order findAll returns the nodes, and the assertions depend on
        // that order.
        List<String> names = new ArrayList<String>();
        for (Processor p : stream.findAll(new ProcessorFilter()
        {
            public boolean accept(Processor p)
            {
                return p.getTypeName().equals(type);
            }
        }, false))
            names.add(p.getName());
        return names;
    }

    private static Processor find(ProcessorDiagram stream, String type, String name)
    {
        // Returns the first match, and fails with an AssertionError naming the missing node when
        // there is none.
        for (Processor p : stream.findAll(q -> q.getTypeName().equals(type) && q.getName().equals(name), false))
            return p;
        throw new AssertionError("no " + type + " node " + name);
    }
}
