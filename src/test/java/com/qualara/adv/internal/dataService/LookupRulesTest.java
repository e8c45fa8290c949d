/*
 * Checks the building blocks of lookups against a named in-memory H2 database, which
 * DB_CLOSE_DELAY=-1 keeps alive after connections close. That is why the adapter's own
 * connections, opened through `dataSource()`, find table T from `setUp`. Key-driven queries go
 * through `select()`, which runs DriverDirectAdapter for column V and returns the values sorted.
 * Other tests walk the cross product of key rows, compare cache keys built from table metadata,
 * check dependency-graph order and connection release on a failed query, and collect the tables
 * that derived attributes reach.
 */
package com.qualara.adv.internal.dataService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualara.adv.AnalyticDataViewParserFactory;
import com.qualara.adv.dataService.AnalyticDataServiceException;
import com.qualara.adv.dataService.IDataServiceRowIterator;
import com.qualara.adv.derivedattr.ilog.parse.dsl.AoDSLParserManager;
import com.qualara.adv.internal.derivedattr.ilog.parse.dsl.AoVocProvider;
import com.qualara.adv.schema.jaxb.AnalyticDataView;
import com.qualara.data.access.model.JdbcDataSource;
import com.qualara.data.service.internal.cache.IListenerRegister;
import com.qualara.data.service.multipleinput.IDataRow;
import com.qualara.data.service.value.Value;
import com.qualara.pev.schema.types.PevDataType;
import com.qualara.scoring.provider.record.ValueHelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the lookup rests on: the SQL built for key rows and nil keys, the cross product of key
 * values, and the cache keys of a table.
 */
public class LookupRulesTest
{
    /**
     * Used only to create the data and to count sessions; the adapter opens its own connections.
     */
    private static Connection database;

    @BeforeClass
    public static void setUp() throws Exception
    {
        database = DriverManager.getConnection("jdbc:h2:mem:lookuprulestest;DB_CLOSE_DELAY=-1", "sa", "");
        try (Statement s = database.createStatement())
        {
            s.execute("CREATE TABLE T (K1 VARCHAR(5), K2 VARCHAR(5), V INT)");
            // Worked data: V 2 is the only row whose K2 is NULL, and V 3 and 4 share K1 'b'.
            s.execute("INSERT INTO T VALUES ('a', 'x', 1), ('a', NULL, 2), ('b', 'y', 3), ('b', 'z', 4)");
        }
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        database.close();
    }

    @Test
    public void sqlMatchesEachKeyRowAndNilKeysAsNull() throws Exception
    {
        // key rows (a, nil) and (b, y): (K1 = 'a' AND K2 IS NULL) OR (K1 = 'b' AND K2 = 'y')
        KeyValueRowIterator keys = new KeyValueRowIterator();
        // Values of the same table are paired by position, so row one is (a, nil) and row two is
        // (b, y); the null text stands for a nil key.
        keys.put("", "K1", values("a", "b"));
        keys.put("", "K2", values(null, "y"));
        // Row (a, x) with V 1 is left out because K2 must be NULL for K1 'a'.
        assertEquals(Arrays.asList("2", "3"), select(keys));

        // a key without values selects nothing; no key fields select the whole table
        KeyValueRowIterator none = new KeyValueRowIterator();
        // A key field with no values at all gives an empty result instead of an unfiltered one.
        none.put("", "K1", values());
        assertEquals(Collections.emptyList(), select(none));
        // Null keys and null fields mean the query has no key condition.
        assertEquals(Arrays.asList("1", "2", "3", "4"), select(null));
    }

    @Test
    public void keysOfDifferentTablesAreCrossedAndKeysOfOneTableStayPaired() throws Exception
    {
        // Trace: t1's three paired rows times t2's two values times one row for k give 3 × 2 × 1 =
        // 6 rows, and a, b never cross each other.
        KeyValueRowIterator keys = new KeyValueRowIterator();
        keys.put("t1", "a", values("1", "2", "3"));
        keys.put("t1", "b", values("x", "y", "z"));
        keys.put("t2", "c", values("A", "B"));
        // Given a type instead of values, column k reads as "fixed" in every row.
        keys.put("k", "fixed", PevDataType.STRING);
        List<String> rows = new ArrayList<String>();
        for (IDataRow row : keys)
        {
            rows.add(row.getValue("a").stringValue() + row.getValue("b").stringValue() + row.getValue("c").stringValue()
                    + row.getValue("k").stringValue());
        }
        Collections.sort(rows);
        assertEquals(Arrays.asList("1xAfixed", "1xBfixed", "2yAfixed", "2yBfixed", "3zAfixed", "3zBfixed"), rows);
        // After being used up, the iterator starts again once reset.
        keys.reset();
        assertTrue(keys.hasNext());
    }

    @Test
    public void cacheKeyIsMadeOfTheCacheParametersAndTheTableKey() throws Exception
    {
        TableMetadata table = new TableMetadata("Customer", "C1");
        // The key prefix is tab-separated, and only the key column named "src\tid" becomes a cache
        // parameter.
        table.setCacheKey("view\tv1\tP1\tC1");
        table.appendCacheParameters("src", "id");
        IListenerRegister key = table.generateCacheKey(keys("1001", "other"));
        // Changing the unrelated src2 column gives an equal key with an equal hash; changing the
        // id gives a different key.
        assertEquals(key, table.generateCacheKey(keys("1001", "changed")));
        assertEquals(key.hashCode(), table.generateCacheKey(keys("1001", "changed")).hashCode());
        assertNotEquals(key, table.generateCacheKey(keys("1002", "other")));
        // The key's text ends with the table's own prefix.
        assertTrue(key.toString().endsWith("view\tv1\tP1\tC1"));

        TableMetadata otherPlan = new TableMetadata("Customer", "C1");
        // Only the plan part of the prefix differs, and that alone makes the keys unequal.
        otherPlan.setCacheKey("view\tv1\tP9\tC1");
        otherPlan.appendCacheParameters("src", "id");
        assertNotEquals(key, otherPlan.generateCacheKey(keys("1001", "other")));
    }

    @Test
    public void dependencyGraphHoldsWhatItsWalkFromTheRootReaches() throws Exception
    {
        TableDependencyGraph graph = new TableDependencyGraph();
        // A new graph iterates over nothing.
        assertFalse(graph.iterator().hasNext());
        TableMetadata account = new TableMetadata("Account", "C2");
        TableMetadata customer = new TableMetadata("Customer", "C1");
        graph.addNeighbor(account, customer, "id");
        graph.setRoot(account);
        // The root comes first, then the neighbor reached from it.
        assertEquals(Arrays.asList(account, customer), Arrays.asList(graph.toArray()));
    }

    @Test
    public void failedQueryClosesItsConnection() throws Exception
    {
        // Table MISSING does not exist, so `execute` has to throw.
        DriverDirectAdapter adapter = new DriverDirectAdapter(dataSource(), "MISSING", new HashMap<String, PevDataType>(), null, null);
        long before = sessions();
        try
        {
            adapter.execute(Collections.singletonList("V"), null, null, null);
            fail();
        }
        catch (AnalyticDataServiceException e)
        {
            // An equal session count before and after shows that the connection the adapter opened
            // was closed again.
            assertEquals(before, sessions());
        }
    }

    @Test
    public void derivedAttributeUsingAnUnrequestedOneFindsTheRelationshipsOfAll() throws Exception
    {
        // "later" uses "next" (not requested), "txns" the derived txnCount of Account (R1, then R2).
        // The attributes' hash order changes with each parse, so it is repeated.
        for (int i = 0; i < 20; i++)
        {
            AnalyticDataView ads = AnalyticDataViewParserFactory.newInstance().parse(getClass().getResourceAsStream("/stream/dataview.xml"));
            AoDSLParserManager parser = new AoDSLParserManager(getClass().getClassLoader(), new AoVocProvider(ads));
            DataSourcingProvider dsp = new DataSourcingProvider(ads.getAccessPlan().get(0).getDataSource().get(0), ads);
            // Collected into a TreeSet so the result compares in a fixed order, whatever order the
            // parse produced.
            assertEquals("[C1, C2, C3]", new TreeSet<String>(dsp.getReferencedTables(parser, Arrays.asList("later", "total", "txns"), false)).toString());
        }
    }

    /**
     * Key rows as the request factory makes them: columns named "table\tfield".
     */
    private static KeyValueRowIterator keys(String id, String unrelated) throws Exception
    {
        // Only src's id column is a cache parameter in the test above, and src2 stands in for a
        // column that must not affect the key.
        KeyValueRowIterator keys = new KeyValueRowIterator();
        keys.put("src", "src\tid", values(id));
        keys.put("src2", "src2\tname", values(unrelated));
        return keys;
    }

    private static List<String> select(KeyValueRowIterator keys) throws Exception
    {
        // Only V's type is declared; as LONG it reads back as "1" to "4".
        Map<String, PevDataType> types = new HashMap<String, PevDataType>();
        types.put("V", PevDataType.LONG);
        DriverDirectAdapter adapter = new DriverDirectAdapter(dataSource(), "T", types, null, null);
        // Fields are passed only together with keys, so `select(null)` sends neither.
        IDataServiceRowIterator rows = adapter.execute(Collections.singletonList("V"), keys == null ? null : keys.getFields(), keys, null);
        List<String> result = new ArrayList<String>();
        for (IDataRow row : rows)
        {
            result.add(row.getValue("V").stringValue());
        }
        // Releases the iterator's resources once every row has been read.
        rows.release();
        // Sorted because the SQL does not fix the row order.
        Collections.sort(result);
        return result;
    }

    private static JdbcDataSource dataSource() throws Exception
    {
        // The text gives a driver and a URL with the user inside it, naming the same database as
        // `setUp`.
        return new JdbcDataSource(new ByteArrayInputStream(
                "driver=org.h2.Driver\nurl=jdbc:h2:mem:lookuprulestest;USER=sa\n".getBytes(StandardCharsets.UTF_8)));
    }

    private static long sessions() throws Exception
    {
        // The count includes the test's own connection, so only the difference between two counts
        // matters.
        try (Statement s = database.createStatement(); ResultSet count = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"))
        {
            count.next();
            return count.getLong(1);
        }
    }

    private static List<Value> values(String... texts) throws Exception
    {
        List<Value> values = new ArrayList<Value>();
        for (String text : texts)
        {
            // Every value is created as a STRING, and a null text is passed to ValueHelper
            // unchanged.
            values.add(ValueHelper.getValue(PevDataType.STRING, text));
        }
        return values;
    }
}
