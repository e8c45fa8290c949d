/*
 * Runs the real-time lookup of AnalyticDataServiceConfiguration against an in-memory H2 database
 * and a local repository in a temporary folder. setUp, run once for the class, binds a session
 * factory and an H2 data source in an in-memory JNDI context, creates and fills the CUSTOMER and
 * ACCOUNT tables, and stores the streams, connection documents and the zipped view. Each test
 * builds a configuration with configure, hands in customer ids with request and reads results as
 * sorted strings with rows.
 */
package com.qualara.adv.dataService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.qualara.adv.internal.dataService.DataServiceText;
import com.qualara.adv.internal.dataService.DataSourcingProvider;
import com.qualara.data.service.exception.DataServiceException;
import com.qualara.data.service.multipleinput.DataServiceConfigurationSettings;
import com.qualara.data.service.multipleinput.IDataRow;
import com.qualara.data.service.multipleinput.IDataRowIterator;
import com.qualara.data.service.multipleinput.IDataServiceHandler;
import com.qualara.data.service.multipleinput.IDataServiceHandlerFactory;
import com.qualara.data.service.multipleinput.IPojoHandlerFactory;
import com.qualara.data.service.value.Value;
import com.qualara.pev.schema.types.PevDataType;
import com.qualara.psapi.ra.SessionFactory;
import com.qualara.repository.store.LocalRepository;
import com.qualara.scoring.ILocalizableText;
import com.qualara.scoring.internal.engine.ScoringEngineCallback;
import com.qualara.scoring.provider.IRepositoryFile;
import com.qualara.scoring.provider.record.ScoreDataItemFormat;
import com.qualara.scoring.provider.record.ScoreDataRowFormat;
import com.qualara.scoring.provider.record.ValueHelper;
import com.qualara.scoring.provider.types.RepositoryFileReference;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;

import org.apache.commons.io.IOUtils;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The real-time lookup through AnalyticDataServiceConfiguration: a view in a repository folder, an
 * H2 database reached by a JDBC connection with a credential and by a JNDI data source, the
 * scoring engine stand-in; then the configuration's error paths.
 */
public class LookupJobTest
{
    /**
     * One folder for the whole class; its root becomes the local repository directory in setUp.
     */
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    /**
     * DB_CLOSE_DELAY=-1 keeps this named in-memory database and its tables while the JVM runs,
     * even with no connection open, so later connections reach the same data.
     */
    private static final String URL = "jdbc:h2:mem:lookupjobtest;DB_CLOSE_DELAY=-1";

    @BeforeClass
    public static void setUp() throws Exception
    {
        System.setProperty(LocalRepository.DIR_PROPERTY, FOLDER.getRoot().getPath());
        // Simple-JNDI's in-memory contexts; the shared setting lets every InitialContext in the
        // JVM, including those of the code under test, see these bindings.
        System.setProperty("java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        System.setProperty("org.osjava.sj.jndi.ignoreClose", "true");
        InitialContext context = new InitialContext();
        // rebind replaces an existing binding instead of throwing, so setUp still works when the
        // shared context already holds one.
        context.rebind("PSAPI_SessionFactory", new SessionFactory());
        try
        {
            context.createSubcontext("jdbc");
        }
        catch (NameAlreadyBoundException e)
        {
            // made by another test
        }
        // An H2 data source logging in as sa, reached by the JNDI name jdbc/lt-pool.
        JdbcDataSource pool = new JdbcDataSource();
        pool.setURL(URL);
        pool.setUser("sa");
        context.rebind("jdbc/lt-pool", pool);

        Connection database = DriverManager.getConnection(URL, "sa", "");
        try (Statement s = database.createStatement())
        {
            s.execute("CREATE TABLE CUSTOMER (CUST_ID VARCHAR(10), CUST_NAME VARCHAR(20))");
            s.execute("INSERT INTO CUSTOMER VALUES ('1001', 'Ada'), ('1002', 'Alan'), ('1003', 'Grace')");
            s.execute("CREATE TABLE ACCOUNT (ACC_ID VARCHAR(10), CUST_ID VARCHAR(10), BALANCE DOUBLE, STATUS VARCHAR(10))");
            // Customer 1001 has an OPEN and a CLOSED account, 1002 and 1003 one OPEN account each;
            // the accounts query is expected to leave A-2 out.
            s.execute("INSERT INTO ACCOUNT VALUES ('A-1', '1001', 2.5, 'OPEN'), ('A-2', '1001', 9, 'CLOSED'), ('A-3', '1002', 7, 'OPEN'),"
                    + " ('A-4', '1003', 1, 'OPEN')");
            // The LOOKUP user may only select from the two tables; the lt-cred credential carries
            // its name and password.
            s.execute("CREATE USER LOOKUP PASSWORD 'secret'");
            s.execute("GRANT SELECT ON CUSTOMER, ACCOUNT TO LOOKUP");
        }

        LocalRepository repository = LocalRepository.get();
        // Two branch streams built by stream(): a database source node with one field per column,
        // linked to a table node.
        repository.put("lt-customers", "customers.str", DataSourcingProvider.STREAM_MIME, "/lt/customers.str", "", stream("custSrc", "custOut", "CUST_ID", "CUST_NAME"));
        repository.put("lt-accounts", "accounts.str", DataSourcingProvider.STREAM_MIME, "/lt/accounts.str", "", stream("accSrc", "accOut", "ACC_ID", "CUST_ID", "BALANCE", "STATUS"));
        // The visits stream starts from a userinput node with one STRING field CHANNEL, so its
        // rows come from the request, not from H2.
        repository.put("lt-visits", "visits.str", DataSourcingProvider.STREAM_MIME, "/lt/visits.str", "",
                bytes("node visitIn userinput \"VISIT\"\n keyed custom_storage \"CHANNEL\" = \"STRING\"\nnode visitOut table \"out\"\nlink visitIn visitOut\n"));
        // The JDBC document names the driver and the same in-memory database, without the
        // DB_CLOSE_DELAY option, and the credential names the LOOKUP user.
        repository.put("lt-db", "lt-db", DataSourcingProvider.JDBC_MIME, "/lt/db", "", bytes("driver=org.h2.Driver\nurl=jdbc:h2:mem:lookupjobtest\n"));
        repository.put("lt-cred", "lt-cred", DataSourcingProvider.CRED_MIME, "/lt/cred", "", bytes("username=LOOKUP\npassword=secret\n"));
        repository.put("lt-pool", "lt-pool", DataSourcingProvider.ASDS_MIME, "/lt/pool", "",
                bytes("<appServerDataSource><jndiName>lt-pool</jndiName></appServerDataSource>"));
        // The view is stored as a zip whose dataview.xml entry is copied from the test resources;
        // closing the ZipOutputStream finishes the archive before toByteArray.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip))
        {
            out.putNextEntry(new ZipEntry("dataview.xml"));
            IOUtils.copy(LookupJobTest.class.getResourceAsStream("/lookup/dataview.xml"), out);
        }
        repository.put("lt-view", "view.zip", "application/zip", "/lt/view.zip", "v1", zip.toByteArray());
    }

    @Test
    public void lookupReturnsRowsOfBothTablesAndHitsTheCacheForAnEqualRequest() throws Exception
    {
        AnalyticDataServiceConfiguration config = configure("P1", false, "C1", "customerId", "name", "C2", "accountId", "balance", "C3", "channel");
        assertEquals(new HashSet<String>(Arrays.asList("custSrc", "C3_0")), config.getRequestDataFormat().keySet());
        assertEquals("Customer", config.getOutputDataTableNames().get("C1"));
        // balance was declared STRING in configure, yet the output format reports DOUBLE, so the
        // column type does not come from the formats handed in.
        assertEquals(PevDataType.DOUBLE, config.getOutputDataFormat().get("C2").getItemFormat("balance").getDataType());
        assertEquals("getAccountId", config.getRequestMethods().getClassMeta().get(1).getMethod().get(0).getName());

        // A fresh configuration has an empty cache, so the first C1 query for 1001 and 1002 counts
        // one miss and no hit.
        IDataServiceHandler customers = request(config, "1001", "1002").createHandler("C1");
        assertEquals(Arrays.asList("1001 Ada", "1002 Alan"), rows(customers.queryData(), "customerId", "name"));
        assertEquals(0, customers.getCacheHits());
        assertEquals(1, customers.getCacheMisses());
        // open accounts (CONSTANT) of the customers found (REFERENCE), through the JNDI data source
        assertEquals(Arrays.asList("A-1 2.5", "A-3 7.0"), rows(request(config, "1001", "1002").createHandler("C2").queryData(), "accountId", "balance"));
        // their cache key holds the customer keys the REFERENCE filter reaches: other keys miss
        IDataServiceHandler accounts = request(config, "1003").createHandler("C2");
        // Customer 1003 only reaches A-4, and as a key not seen before it counts a miss; the
        // DOUBLE 1 prints as 1.0.
        assertEquals(Arrays.asList("A-4 1.0"), rows(accounts.queryData(), "accountId", "balance"));
        assertEquals(1, accounts.getCacheMisses());

        // the user-input source node of Visit is fed from its request table
        IDataServiceHandlerFactory visits = request(config, "1001");
        // The visit rows go in beside the custSrc rows that request() already set, as one map from
        // field name to Value.
        visits.setTableData("C3_0", Arrays.asList(Collections.singletonMap("CHANNEL", ValueHelper.getValue(PevDataType.STRING, "web"))));
        assertEquals(Arrays.asList("web"), rows(visits.createHandler("C3").queryData(), "channel"));

        // A new factory and handler with the same two ids hit the cache, so the cache lives in the
        // configuration, not in a factory.
        IDataServiceHandler again = request(config, "1001", "1002").createHandler("C1");
        assertEquals(Arrays.asList("1001 Ada", "1002 Alan"), rows(again.queryData(), "customerId", "name"));
        assertEquals(1, again.getCacheHits());
        assertEquals(0, again.getCacheMisses());
        IDataServiceHandler other = request(config, "1003").createHandler("C1");
        assertEquals(Arrays.asList("1003 Grace"), rows(other.queryData(), "customerId", "name"));
        assertEquals(1, other.getCacheMisses());

        config.releaseResources();
        assertEquals(0, config.getOutputDataFormat().size());
    }

    @Test
    public void pojoPathReturnsTheObjectsHandedIn() throws Exception
    {
        // With pojo set, rows come from objects handed in through setData rather than from H2; the
        // Customer getters getCustomerId and getName match the columns customerId and name.
        AnalyticDataServiceConfiguration config = configure("P1", true, "C1", "customerId", "name");
        IPojoHandlerFactory factory = config.createPojoHandlerFactory();
        factory.setData("C1", Arrays.asList(new Customer("7", "Pat"), new Customer("8", "Sam")));
        assertEquals(Arrays.asList("7 Pat", "8 Sam"), rows(factory.createHandler("C1").queryData(), "customerId", "name"));
        config.releaseResources();
    }

    @Test
    public void configurationAndQueryErrorsCarryTheirMessages() throws Exception
    {
        // Each call expects initResources to fail with the named key: unknown plan P9, plan P2,
        // class C9 beside C1, and plan P4 for C2.
        assertInitFails(DataServiceText.ACCESS_PLAN_NOT_FOUND, "P9", "C1", "customerId");
        assertInitFails(DataServiceText.INVALID_PLAN_TYPE, "P2", "C1", "customerId");
        assertInitFails(DataServiceText.MISSING_TABLES, "P1", "C1", "customerId", "C9", "x");
        assertInitFails(DataServiceText.NO_INPUT_DATA, "P4", "C2", "accountId");

        // Plan P3 limits the rows; two customer ids make the C1 query go over it, and the message
        // must equal the text filled with CUSTOMER and 1.
        AnalyticDataServiceConfiguration limited = configure("P3", false, "C1", "customerId");
        try
        {
            request(limited, "1001", "1002").createHandler("C1").queryData();
            fail("row limit not raised");
        }
        catch (DataServiceException e)
        {
            assertEquals(DataServiceText.ROW_LIMIT_EXCEEDED.getKey(), e.getScoringMessage().getKey());
            assertEquals(DataServiceText.ROW_LIMIT_EXCEEDED.toLocalizedText("CUSTOMER", 1), e.getMessage());
        }
        limited.releaseResources();
    }

    public static class Customer
    {
        private final String m_id;

        private final String m_name;

        Customer(String id, String name)
        {
            m_id = id;
            m_name = name;
        }

        public String getCustomerId()
        {
            return m_id;
        }

        public String getName()
        {
            return m_name;
        }
    }

    /**
     * Passes only when configure throws DataServiceException with the given key; other exceptions
     * escape, and a normal return fails naming the plan.
     */
    private static void assertInitFails(ILocalizableText text, String plan, String... tables) throws Exception
    {
        try
        {
            configure(plan, false, tables);
            fail("initResources accepted plan " + plan);
        }
        catch (DataServiceException e)
        {
            assertEquals(text.getKey(), e.getScoringMessage().getKey());
        }
    }

    /** tables: class ids, each followed by its column names */
    private static AnalyticDataServiceConfiguration configure(String plan, boolean pojo, String... tables) throws Exception
    {
        Map<String, ScoreDataRowFormat> formats = new LinkedHashMap<String, ScoreDataRowFormat>();
        ScoreDataRowFormat format = null;
        for (String name : tables)
        {
            // A name of C and digits opens a new table; any other name becomes a STRING column of
            // the table last opened, so C1, customerId, name, C2, accountId gives C1 two columns
            // and C2 one. The list must start with a class id, since format is null until one is
            // seen.
            if (name.matches("C\\d+"))
            {
                format = new ScoreDataRowFormat();
                formats.put(name, format);
            }
            else
            {
                format.addRowItem(new ScoreDataItemFormat(name, "", PevDataType.STRING, false));
            }
        }
        ScoringEngineCallback callback = new ScoringEngineCallback();
        // Loads the zipped view put under lt-view at v1 in setUp; the same callback goes into the
        // settings.
        IRepositoryFile view = callback.loadRepositoryFile(new RepositoryFileReference(null, "lt-view"), "v1", true);
        AnalyticDataServiceConfiguration config = new AnalyticDataServiceConfiguration();
        config.initResources(new DataServiceConfigurationSettings(view, plan, formats, callback, pojo));
        return config;
    }

    private static IDataServiceHandlerFactory request(AnalyticDataServiceConfiguration config, String... customerIds) throws Exception
    {
        // One row per id with the single column customerId, set as table custSrc of a new factory,
        // so each call starts without other request tables.
        List<Map<String, Value>> rows = new ArrayList<Map<String, Value>>();
        for (String id : customerIds)
        {
            Map<String, Value> row = new HashMap<String, Value>();
            row.put("customerId", ValueHelper.getValue(PevDataType.STRING, id));
            rows.add(row);
        }
        IDataServiceHandlerFactory factory = config.createHandlerFactory();
        factory.setTableData("custSrc", rows);
        return factory;
    }

    private static List<String> rows(IDataRowIterator rows, String... columns)
    {
        List<String> result = new ArrayList<String>();
        // reset rewinds the iterator so it is read from the first row. Each row becomes its column
        // values joined by single spaces, for example 1001 Ada, and sorting makes the result
        // independent of row order.
        rows.reset();
        for (IDataRow row : rows)
        {
            StringBuilder sb = new StringBuilder();
            for (String column : columns)
            {
                sb.append(sb.length() == 0 ? "" : " ").append(row.getValue(column).stringValue());
            }
            result.add(sb.toString());
        }
        Collections.sort(result);
        return result;
    }

    /** A branch stream: a database source node with the fields (BALANCE real, others string), then a table node. */
    private static byte[] stream(String source, String terminal, String... fields)
    {
        // stream("custSrc", "custOut", "CUST_ID", "CUST_NAME") gives a database node custSrc, two
        // STRING custom_storage lines, a table node custOut named out and a link from custSrc to
        // custOut.
        StringBuilder sb = new StringBuilder("node " + source + " database \"" + source + "\"\n");
        for (String field : fields)
        {
            // Only a field named exactly BALANCE is typed REAL; all others are STRING.
            sb.append(" keyed custom_storage \"" + field + "\" = \"" + (field.equals("BALANCE") ? "REAL" : "STRING") + "\"\n");
        }
        return bytes(sb + "node " + terminal + " table \"out\"\nlink " + source + " " + terminal + "\n");
    }

    private static byte[] bytes(String text)
    {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
