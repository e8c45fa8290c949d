/*
 * Builds a temporary repository for the class: three stream definitions, a JDBC data source and a
 * credential, all aimed at one in-memory H2 database filled with CUSTOMER, ACCOUNT and BAND rows.
 * Each test creates a DataPreviewer in one of two ways: from a parsed data view with a plan, a
 * class and attribute names, or from a single source-node override built from XML by `override()`.
 * It then feeds one-column input tables from `inputs()` and flattens the returned rows to strings
 * with `rows()`. The repository directory property and the JNDI binding are process-wide, so
 * `setUp` keeps the earlier property value for `tearDown` to put back.
 */
package com.qualara.adv.internal.dataService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.qualara.adv.AnalyticDataViewParserFactory;
import com.qualara.adv.schema.jaxb.AnalyticDataView;
import com.qualara.adv.schema.jaxb.Filter;
import com.qualara.adv.schema.jaxb.Input;
import com.qualara.adv.schema.jaxb.RequestInputRow;
import com.qualara.adv.schema.jaxb.RequestInputTable;
import com.qualara.adv.schema.jaxb.SourceNodeOverride;
import com.qualara.data.service.multipleinput.IDataRow;
import com.qualara.data.service.multipleinput.IDataRowIterator;
import com.qualara.psapi.ra.SessionFactory;
import com.qualara.repository.store.LocalRepository;
import com.qualara.security.core.Subject;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.xml.bind.JAXB;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Both previews of DataPreviewer over a repository folder and an H2 database, then the filter
 * rules they rest on.
 */
public class DataPreviewerTest
{
    /**
     * A single folder serves the whole class and is deleted after its last test.
     */
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    /**
     * The second argument is false here; the restricted-subject test passes true and gets no rows.
     */
    private static final Subject USER = new Subject("alice", false);
    /**
     * H2 drops an in-memory database when its last connection closes, so this connection stays
     * open to keep the tables available to the previewer's own connections.
     */
    private static Connection database;
    /**
     * The property value from before this class ran, or null if it was unset.
     */
    private static String repositoryDir;

    @BeforeClass
    public static void setUp() throws Exception
    {
        // `System.setProperty` returns the previous value, which is what `tearDown` restores.
        repositoryDir = System.setProperty(LocalRepository.DIR_PROPERTY, FOLDER.getRoot().getPath());
        // An in-memory JNDI factory is installed only when none is configured, so a factory chosen
        // elsewhere is kept; the shared flag lets later contexts see the binding made below.
        if (System.getProperty("java.naming.factory.initial") == null)
        {
            System.setProperty("java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory");
            System.setProperty("org.osjava.sj.jndi.shared", "true");
        }
        try
        {
            // The binding can outlive this test class within the JVM, so an existing one is simply
            // reused.
            new InitialContext().bind("PSAPI_SessionFactory", new SessionFactory());
        }
        catch (NameAlreadyBoundException e)
        {
            // bound by another test
        }
        LocalRepository repository = LocalRepository.get();
        // Each entry is stored with an id, a file name, a MIME type, a path and the label
        // "LATEST". Each stream body declares database source nodes with typed key columns, a
        // terminal table node and links; the third stream merges two source nodes before the
        // terminal.
        repository.put("customer-stream", "customers.str", "application/x-vnd.spss-clementine-stream", "/preview/customers.str", "LATEST",
                bytes("node customerSource database \"CUSTOMER\"\n keyed custom_storage \"CUST_ID\" = \"STRING\"\n"
                        + " keyed custom_storage \"CUST_NAME\" = \"STRING\"\n keyed custom_storage \"CUST_AGE\" = \"INTEGER\"\n"
                        + "node customerTerminal table \"customers\"\nlink customerSource customerTerminal\n"));
        repository.put("account-stream", "accounts.str", "application/x-vnd.spss-clementine-stream", "/preview/accounts.str", "LATEST",
                bytes("node accountSource database \"ACCOUNT\"\n keyed custom_storage \"ACC_ID\" = \"STRING\"\n keyed custom_storage \"CUST_ID\" = \"STRING\"\n"
                        + " keyed custom_storage \"BALANCE\" = \"REAL\"\n keyed custom_storage \"STATUS\" = \"STRING\"\n"
                        + "node accountTerminal table \"accounts\"\nlink accountSource accountTerminal\n"));
        repository.put("customer-band-stream", "customer-bands.str", "application/x-vnd.spss-clementine-stream", "/preview/customer-bands.str", "LATEST",
                bytes("node customerSource database \"CUSTOMER\"\n property tablename = \"CUSTOMER\"\n keyed custom_storage \"CUST_ID\" = \"STRING\"\n"
                        + " keyed custom_storage \"CUST_NAME\" = \"STRING\"\n keyed custom_storage \"CUST_AGE\" = \"INTEGER\"\n"
                        + "node bandSource database \"BAND\"\n property tablename = \"BAND\"\n keyed custom_storage \"BAND\" = \"STRING\"\n"
                        + "node bands merge \"bands\"\nnode customerTerminal table \"customers\"\n"
                        + "link customerSource bands\nlink bandSource bands\nlink bands customerTerminal\n"));
        // Uses the same in-memory URL that `setUp` connects to below, so the previewer reads the
        // tables created here.
        repository.put("bankdb", "bankdb.xml", "application/x-vnd.spss-jdbc-connection", "/datasources/bankdb.xml", "LATEST",
                bytes("driver=org.h2.Driver\nurl=jdbc:h2:mem:previewtest\n"));
        // Names the database user created below.
        repository.put("bankcred", "bankcred", "application/x-vnd.spss-credentials", "/credentials/bankcred", "LATEST",
                bytes("username=PREVIEW\npassword=secret\n"));
        database = DriverManager.getConnection("jdbc:h2:mem:previewtest", "sa", "");
        try (Statement statement = database.createStatement())
        {
            // The user is created by the first connection and given admin rights, so a login with
            // the stored credential can read every table.
            statement.execute("CREATE USER PREVIEW PASSWORD 'secret' ADMIN");
            statement.execute("CREATE TABLE CUSTOMER (CUST_ID VARCHAR(10), CUST_NAME VARCHAR(40), CUST_AGE INT)");
            statement.execute("CREATE TABLE ACCOUNT (ACC_ID VARCHAR(10), CUST_ID VARCHAR(10), BALANCE DOUBLE, STATUS VARCHAR(10))");
            statement.execute("CREATE TABLE BAND (BAND VARCHAR(10))");
            statement.execute("INSERT INTO BAND VALUES ('young'), ('old')");
            statement.execute("INSERT INTO CUSTOMER VALUES ('C001', 'Ann', 34), ('C002', 'Bob', 51), ('C003', 'Cem', 28)");
            // Worked data: the open accounts of C001 and C002 are A10, A20 and A21; A11 is the
            // only CLOSED one; A30 belongs to C003.
            statement.execute("INSERT INTO ACCOUNT VALUES ('A10', 'C001', 1250.5, 'OPEN'), ('A11', 'C001', 80, 'CLOSED'),"
                    + " ('A20', 'C002', 30000, 'OPEN'), ('A21', 'C002', 12.25, 'OPEN'), ('A30', 'C003', 700, 'OPEN')");
        }
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        database.close();
        // Clears the property when it was unset before, rather than leaving this class's temporary
        // path behind.
        if (repositoryDir == null)
        {
            System.clearProperty(LocalRepository.DIR_PROPERTY);
        }
        else
        {
            System.setProperty(LocalRepository.DIR_PROPERTY, repositoryDir);
        }
    }

    @Test
    public void previewOutputGivesTheClassRowsThroughThePlan() throws Exception
    {
        AnalyticDataView view = AnalyticDataViewParserFactory.newInstance().parse(getClass().getResourceAsStream("/preview/dataview.xml"));
        // Previews class C2 under plan AccountPreview with four attributes, the last of them
        // derived.
        DataPreviewer previewer = new DataPreviewer(view, "AccountPreview", "C2", Arrays.asList("accountId", "customerId", "balance", "balanceInThousands"));
        // Only customerSource needs input, and its row format asks for a single "name" column.
        assertEquals("[name]", names(previewer.getRequestDataFormat().get("customerSource").getRowFormat()));
        assertEquals(Collections.singleton("customerSource"), previewer.getTableDescriptions().keySet());

        // Customer's source node selects by name (PARAMETER); Account's by Customer's CUST_ID
        // (REFERENCE) and STATUS = OPEN (CONSTANT); the plain engine leaves a derived attribute nil
        IDataRowIterator rows = previewer.previewOutput(USER, inputs("customerSource", "name", "Ann", "Bob"));
        // Trace: the names pick C001 and C002, whose OPEN accounts are A10, A20 and A21. Balance
        // is a real number, so 30000 prints as 30000.0.
        assertEquals("[A10 C001 1250.5 nil, A20 C002 30000.0 nil, A21 C002 12.25 nil]", rows(rows, "accountId", "customerId", "balance", "balanceInThousands"));

        // a second filter on the same Customer node is no dependency cycle
        Filter again = JAXB.unmarshal(new StringReader("<filter type='REFERENCE' name='CUST_ID' value='CUST_ID' classId='C1' nodeId='customerSource'/>"), Filter.class);
        // Edits the parsed view in place by adding the filter to the first override of the second
        // data source in the first plan; only previewers built afterwards are checked against it.
        view.getAccessPlan().get(0).getDataSource().get(1).getDataBranch().getSourceNodeOverride().get(0).getFilter().add(again);
        previewer = new DataPreviewer(view, "AccountPreview", "C2", Arrays.asList("accountId"));
        // The extra filter leaves a single table description, still keyed by customerSource.
        assertEquals("{customerSource=Customer: Customer table}", previewer.getTableDescriptions().toString());
        assertEquals("[A10, A20, A21]", rows(previewer.previewOutput(USER, inputs("customerSource", "name", "Ann", "Bob")), "accountId"));
    }

    @Test
    public void previewsRepeatedOnOneViewGiveTheSameRows() throws Exception
    {
        // branches with one source node (AccountPreview) and with two, the PARAMETER-filtered one
        // merged with another (CustomerBands): previews leave the view as it was parsed
        AnalyticDataView view = AnalyticDataViewParserFactory.newInstance().parse(getClass().getResourceAsStream("/preview/dataview.xml"));
        // Four previews per plan run on the same view object (two previewers, two calls each), so
        // any change a preview left in the view would show up as different rows in a later round.
        for (String plan : Arrays.asList("AccountPreview", "CustomerBands"))
        {
            for (int previewer = 0; previewer < 2; previewer++)
            {
                DataPreviewer preview = new DataPreviewer(view, plan, "C1", Arrays.asList("customerId", "age"));
                assertEquals(Collections.singleton("customerSource"), preview.getRequestDataFormat().keySet());
                for (int call = 0; call < 2; call++)
                {
                    IDataRowIterator rows = preview.previewOutput(USER, inputs("customerSource", "name", "Cem", "Ann"));
                    // The plan name is the assertion message, so a failure names its plan. The
                    // input order "Cem", "Ann" still gives C001 before C003.
                    assertEquals(plan, "[C001 34, C003 28]", rows(rows, "customerId", "age"));
                }
            }
        }
    }

    @Test
    public void previewSourceFollowsConstantAndReferenceFilters() throws Exception
    {
        // This previewer has only an override and no view: a constant STATUS filter plus a
        // reference from CUST_ID to customerSource's CUST_ID.
        DataPreviewer previewer = new DataPreviewer(override("accountSource",
                "<filter type='CONSTANT' name='STATUS' value='OPEN'/><filter type='REFERENCE' name='CUST_ID' value='CUST_ID' nodeId='customerSource'/>"));
        // The reference filter makes customerSource an input table whose single column is the
        // filter's value, CUST_ID.
        assertEquals("[CUST_ID]", names(previewer.getRequestDataFormat().get("customerSource").getRowFormat()));

        // the referenced node's rows come from the input table named by it
        IDataRowIterator rows = previewer.previewSource(USER, "accountSource", Arrays.asList("ACC_ID", "STATUS"),
                inputs("customerSource", "CUST_ID", "C001", "C003"));
        // Trace: C001 has A10 open and A11 closed, and C003 has A30 open, so two rows remain.
        assertEquals("[A10 OPEN, A30 OPEN]", rows(rows, "ACC_ID", "STATUS"));
    }

    @Test
    public void parameterFilterTakesTheColumnOfTheNamedInputTable() throws Exception
    {
        // A PARAMETER filter reads its input table by nodeId ("request") and its column by value
        // ("who"), and matches that column against CUST_NAME.
        DataPreviewer previewer = new DataPreviewer(override("customerSource", "<filter type='PARAMETER' name='CUST_NAME' value='who' nodeId='request'/>"));
        assertEquals("[who]", names(previewer.getRequestDataFormat().get("request").getRowFormat()));
        IDataRowIterator rows = previewer.previewSource(USER, "customerSource", Arrays.asList("CUST_ID", "CUST_NAME"), inputs("request", "who", "Cem", "Bob"));
        // Sorted because this assertion does not depend on row order; Bob is C002 and Cem is C003.
        assertEquals("[C002 Bob, C003 Cem]", sorted(rows(rows, "CUST_ID", "CUST_NAME")));
    }

    @Test
    public void constantFilterAloneNeedsNoInput() throws Exception
    {
        DataPreviewer previewer = new DataPreviewer(override("accountSource", "<filter type='CONSTANT' name='STATUS' value='CLOSED'/>"));
        // With only a constant filter, no input table is requested and an empty list is enough.
        assertEquals(Collections.emptyMap(), previewer.getRequestDataFormat());
        IDataRowIterator rows = previewer.previewSource(USER, "accountSource", Arrays.asList("ACC_ID"), new ArrayList<RequestInputTable>());
        // A11 is the only CLOSED account.
        assertEquals("[A11]", rows(rows, "ACC_ID"));
    }

    @Test
    public void restrictedSubjectGetsNoRows() throws Exception
    {
        // A second argument of true marks the restricted subject.
        Subject guest = new Subject("guest", true);
        AnalyticDataView view = AnalyticDataViewParserFactory.newInstance().parse(getClass().getResourceAsStream("/preview/dataview.xml"));
        DataPreviewer output = new DataPreviewer(view, "AccountPreview", "C2", Arrays.asList("accountId"));
        assertFalse(output.previewOutput(guest, inputs("customerSource", "name", "Ann")).hasNext());
        DataPreviewer source = new DataPreviewer(override("accountSource", "<filter type='CONSTANT' name='STATUS' value='OPEN'/>"));
        // Even with a null column list, the restricted subject gets an empty iterator instead of
        // an exception.
        assertFalse(source.previewSource(guest, "accountSource", null, new ArrayList<RequestInputTable>()).hasNext());
    }

    private static SourceNodeOverride override(String node, String filters)
    {
        // The data source and credential ids are the repository entries from `setUp`. The table
        // follows from the node name: a name starting with "account" maps to ACCOUNT, any other to
        // CUSTOMER. The filter XML is pasted in unchanged.
        String xml = "<o fromNodeID='" + node + "'><overrideKeyValuePairs key='DATA_SOURCE_ID' value='bankdb'/>"
                + "<overrideKeyValuePairs key='CREDENTIAL_ID' value='bankcred'/>"
                + "<overrideKeyValuePairs key='TABLE_NAME' value='" + (node.startsWith("account") ? "ACCOUNT" : "CUSTOMER") + "'/>" + filters + "</o>";
        // Because the type is given, JAXB binds the element to SourceNodeOverride whatever its
        // root tag is named.
        return JAXB.unmarshal(new StringReader(xml), SourceNodeOverride.class);
    }

    /** One input table with one column. */
    private static List<RequestInputTable> inputs(String table, String column, String... values)
    {
        // Each value becomes its own row holding one cell; the returned list is a fresh ArrayList,
        // so callers can change it.
        RequestInputTable input = new RequestInputTable();
        input.setName(table);
        for (String value : values)
        {
            Input cell = new Input();
            cell.setName(column);
            cell.setValue(value);
            RequestInputRow row = new RequestInputRow();
            row.getInput().add(cell);
            input.getRequestInputRow().add(row);
        }
        return new ArrayList<RequestInputTable>(Collections.singletonList(input));
    }

    /**
     * Each row becomes its chosen column values joined by spaces, with nil written as "nil"; the
     * list's toString gives forms like "[A10 OPEN, A30 OPEN]".
     */
    private static String rows(IDataRowIterator rows, String... columns)
    {
        List<String> lines = new ArrayList<String>();
        for (IDataRow row : rows)
        {
            List<String> values = new ArrayList<String>();
            for (String column : columns)
            {
                values.add(row.getValue(column).isNil() ? "nil" : row.getValue(column).stringValue());
            }
            lines.add(String.join(" ", values));
        }
        return lines.toString();
    }

    private static String sorted(String list)
    {
        // Takes a string in the form `rows()` produces, strips the brackets, splits on ", ", sorts
        // the items and rebuilds the same form.
        List<String> items = new ArrayList<String>(Arrays.asList(list.substring(1, list.length() - 1).split(", ")));
        Collections.sort(items);
        return items.toString();
    }

    /**
     * Gives the item names in list form, for example "[CUST_ID]".
     */
    private static String names(List<com.qualara.scoring.provider.record.ScoreDataItemFormat> items)
    {
        List<String> names = new ArrayList<String>();
        for (com.qualara.scoring.provider.record.ScoreDataItemFormat item : items)
        {
            names.add(item.getName());
        }
        return names.toString();
    }

    private static byte[] bytes(String text)
    {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
