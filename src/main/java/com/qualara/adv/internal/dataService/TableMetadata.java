package com.qualara.adv.internal.dataService;

import com.qualara.adv.Copyright;
import com.qualara.adv.dataService.AnalyticDataServiceException;
import com.qualara.adv.dataService.IDataAdapter;
import com.qualara.adv.dataService.IDataServiceRowIterator;
import com.qualara.adv.schema.jaxb.BaseMemberAttribute;
import com.qualara.adv.schema.jaxb.BomClassType;
import com.qualara.adv.schema.jaxb.DataSource;
import com.qualara.adv.schema.jaxb.DerivedMemberAttribute;
import com.qualara.data.service.internal.IAssociatedObjectChangedListener;
import com.qualara.data.service.internal.cache.IListenerRegister;
import com.qualara.data.service.multipleinput.IDataRowIterator;
import com.qualara.data.service.schema.jaxb.ClassMeta;
import com.qualara.pev.schema.types.PevDataType;
import com.qualara.scoring.ScoringMessage;
import com.qualara.scoring.provider.record.ScoreDataItemFormat;
import com.qualara.scoring.provider.record.ScoreDataRowFormat;

import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Data element used to describe and store metadata about a table source.
 */
@Copyright("" +
        "\r\n" +
        "\r\n" +
        "Licensed Materials - Property of Example Corp.\r\n" +
        "\r\n" +
        "Example Products: Example Suite\r\n" +
        "\r\n" +
        "\u00a9 Copyright Example Corp. 2013, 2016\r\n" +
        "\r\n" +
        "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\n" + "Schedule Contract with Example Corp.\r\n" +
        "\r\n")
public class TableMetadata {
	
    /**
     * Keys are type names as given on BOM attributes: canonical class names for reference types
     * and bare names for primitives. Both java.util.Date and java.sql.Timestamp map to TIMESTAMP.
     */
    private static final Map<String, PevDataType> TYPEMAP = new HashMap<String, PevDataType>();

    private static final Map<PevDataType, String> REVERSE_TYPEMAP;

    static {
        TYPEMAP.put(String.class.getCanonicalName(), PevDataType.STRING);
        TYPEMAP.put("long", PevDataType.LONG);
        TYPEMAP.put("double", PevDataType.DOUBLE);
        TYPEMAP.put(Time.class.getCanonicalName(), PevDataType.DAYTIME);
        TYPEMAP.put(Date.class.getCanonicalName(), PevDataType.DATE);
        TYPEMAP.put(Timestamp.class.getCanonicalName(), PevDataType.TIMESTAMP);
        TYPEMAP.put(java.util.Date.class.getCanonicalName(), PevDataType.TIMESTAMP);
        TYPEMAP.put("int", PevDataType.INTEGER);
        TYPEMAP.put("float", PevDataType.FLOAT);
        // Used only to name getter return types in getPojoFormat. TIMESTAMP maps back to
        // java.sql.Timestamp alone, and a data type missing here yields a null return type.
        REVERSE_TYPEMAP = new HashMap<PevDataType, String>();
        REVERSE_TYPEMAP.put(PevDataType.STRING, String.class.getCanonicalName());
        REVERSE_TYPEMAP.put(PevDataType.LONG, "long");
        REVERSE_TYPEMAP.put(PevDataType.DOUBLE, "double");
        REVERSE_TYPEMAP.put(PevDataType.DAYTIME, Time.class.getCanonicalName());
        REVERSE_TYPEMAP.put(PevDataType.DATE, Date.class.getCanonicalName());
        REVERSE_TYPEMAP.put(PevDataType.TIMESTAMP, Timestamp.class.getCanonicalName());
        REVERSE_TYPEMAP.put(PevDataType.INTEGER, "int");
        REVERSE_TYPEMAP.put(PevDataType.FLOAT, "float");
    }

    private String m_name;

    private String m_xomFieldName;

    private final String m_id;

    private IDataAdapter m_dataAdapter;

    private IDataAdapter m_pojoAdapter;

    private ScoreDataRowFormat m_dataFormat;

    private Set<String> m_tableDependencies;

    private Collection<TableMetadata> m_metadataReferences;

    private String m_cacheKey;

    private long m_cacheTimeout;

    private boolean m_accessesDatabase;

    private Map<Class<?>, Map<String, Method>> m_method;

    private TreeSet<String> m_cacheParameters;

    /**
     * Creates a new <code>TableMetadata</code> component for a table source in memory.
     *
     * @param name the displayable name of the table
     * @param id the identifier of the BOM class associated with the table source
     */
    public TableMetadata(String name, String id) {
        m_name = name;
        m_id = id;
        // All three collections are created here, so the add and append methods never see null.
        // The method cache is created lazily instead.
        m_tableDependencies = new HashSet<String>();
        m_cacheParameters = new TreeSet<String>();
        m_metadataReferences = new ArrayList<TableMetadata>();
    }

    /**
     * Gets the displayable name of the table.
     *
     * @return the table display name.
     */
    public String getName() {
    	return m_name;
    }

    /**
     * Sets the displayable name of the table.
     *
     * @param name the table display name
     */
    public void setName(String name) {
    	m_name = name;
    }

    /**
     * Gets the <code>IDataAdapter</code> for data rows corresponding to the table source.
     *
     * @return the data adapter.
     */
    public IDataAdapter getDataAdapter() {
    	return m_dataAdapter;
    }

    /**
     * Sets the <code>IDataAdapter</code> for data rows corresponding to the table source.
     *
     * @param adapter the data adapter
     */
    public void setDataAdapter(IDataAdapter adapter) {
    	m_dataAdapter = adapter;
    }

    /**
     * Gets the terminal <code>IDataAdapter</code> for data rows corresponding to the pojo of
     * table source.
     *
     * @return the pojo adapter.
     */
    public IDataAdapter getPojoAdapter() {
        return m_pojoAdapter;
    }

    /**
     * Sets the terminal <code>IDataAdapter</code> for data rows corresponding to the pojo of
     * table source.
     *
     * @param adapter the pojo adapter
     */
    public void setPojoAdapter(IDataAdapter adapter) {
        m_pojoAdapter = adapter;
    }

    /**
     * Gets the <code>ScoreDataRowFormat</code> for the data rows corresponding to table source.
     *
     * @return the data row format.
     */
    public ScoreDataRowFormat getDataFormat() {
    	return m_dataFormat;
    }

    /**
     * Sets the <code>ScoreDataRowFormat</code> for the data rows corresponding to table source.
     *
     * @param format the data row format
     */
    public void setDataFormat(ScoreDataRowFormat format) {
    	m_dataFormat = format;
    }

    /**
     * Sets the cache timeout information appended to the cache key.
     *
     * @param cacheKey the cache timeout information
     */
    public void setCacheKey(String cacheKey) {
        m_cacheKey = cacheKey;
    }

    /**
     * Determines whether the table metadata represents a database table
     *
     * @return <code>true</code> if the table metadata represents a database table.
     */
    public boolean accessesDatabase() {
        return m_accessesDatabase;
    }

    /**
     * Sets the boolean value that indicates whether the table metadata represents a
     * database table.
     *
     * @param database the boolean value that indicates whether the table accesses a
     * database
     */
    public void setAccessesDatabase(boolean database) {
        m_accessesDatabase = database;
    }

    /**
     * Gets the cache timeout for data rows corresponding to a given table source.
     * @return the cache timeout
     */
    public long getCacheTimeout() {
        return m_cacheTimeout;
    }

    /**
     * Sets the cache timeout for data rows corresponding to a given table source.
     *
     * @param timeout the cache timeout
     */
    public void setCacheTimeout(long timeout) {
        m_cacheTimeout = timeout;
    }

    /**
     * Appends a reference to this table source from another table source.
     *
     * @param tm the <code>TableMetadata</code> component
     */
    public void addMetadataReference(TableMetadata tm) {
        m_metadataReferences.add(tm);
    }

    /**
     * Executes a request for data pertaining to a value in the current row and returns a
     * container with the data.
     *
     * @param key a row component wrapping the key value
     * @param data the data container with referenced <code>IDataRowIterator</code> objects
     * @return the data container with the obtained database rows
     * @throws AnalyticDataServiceException if database access fails.
     */
    public IDataServiceRowIterator execute(KeyValueRowIterator key, Map<String, IDataRowIterator> data) throws AnalyticDataServiceException {
        // A null key means there is no lookup value, and the pojo adapter fetches with no key
        // fields or key row.
        if (key == null) {
            return m_pojoAdapter.execute(getOutputFields(), null, null, data);
        }
        for (TableMetadata tm : m_metadataReferences) {
            if (!data.containsKey(tm.getId())) {
                data.put(m_id, key);
            }
        }
        // The adapter's result is stored under this table's id, replacing any key row put there
        // above.
        IDataServiceRowIterator dataRowIterator = m_dataAdapter.execute(getOutputFields(), key.getFields(), key, data);
        data.put(m_id, dataRowIterator);
        return dataRowIterator;
    }

    /**
     * Gets the names of the fields schematically defined by the data format for this table.
     *
     * @return the field names.
     */
    public Collection<String> getOutputFields() {
        // Returns null when no format is set. Otherwise the names follow the order of the row
        // format.
        if (m_dataFormat != null) {
            ArrayList<String> fields = new ArrayList<String>(m_dataFormat.getRowFormat().size());
            for (ScoreDataItemFormat item : m_dataFormat.getRowFormat()) {
                fields.add(item.getName());
            }
            return fields;
        }
        return null;
    }

    /**
     * Calls for database adapter resources to be released.
     */
    public void releaseAdapter() {
        // Each release has its own try, so a failure in the data adapter still lets the pojo
        // adapter be released. Failures are only logged.
        try {
            if (m_dataAdapter != null) {
                m_dataAdapter.release();
            }
        } catch (AnalyticDataServiceException e) {
            Logger.getLogger(getClass()).warn(e);
        }
        try {
            if (m_pojoAdapter != null) {
                m_pojoAdapter.release();
            }
        } catch (AnalyticDataServiceException e) {
            Logger.getLogger(getClass()).warn(e);
        }
    }

    /**
     * Initializes the data format to be associated with the table source based on a root
     * <code>BomClassType</code> node of a syntax tree for a table source.
     *
     * @param bomClass the <code>BomClassType</code> node of a syntax tree for a table
     * source
     * @param rowFormat the existing data record format
     * @throws AnalyticDataServiceException if the <code>rowFormat</code> is missing columns
     * corresponding to fields in the table source.
     */
    public void initDataRowFormat(BomClassType bomClass, ScoreDataRowFormat rowFormat) throws AnalyticDataServiceException {
        // The previous format is replaced right away, so if the check below throws, this object
        // keeps the partially built format.
        m_dataFormat = new ScoreDataRowFormat();
        // Only attributes that also appear in rowFormat are kept, base attributes before derived
        // ones. Type names not in the type map become STRING.
        for (BaseMemberAttribute memberAttribute : bomClass.getBaseMemberAttribute()) {
            if (rowFormat.getItemFormat(memberAttribute.getName()) != null) {
                ScoreDataItemFormat itemFormat = new ScoreDataItemFormat(memberAttribute.getName(), memberAttribute.getDesc(), getDataType(memberAttribute.getType()),
                        false);
                m_dataFormat.addRowItem(itemFormat);
            }
        }
        for (DerivedMemberAttribute memberAttribute : bomClass.getDerivedMemberAttribute()) {
            if (rowFormat.getItemFormat(memberAttribute.getName()) != null) {
                ScoreDataItemFormat itemFormat = new ScoreDataItemFormat(memberAttribute.getName(), memberAttribute.getDesc(), getDataType(memberAttribute.getType()),
                        false);
                m_dataFormat.addRowItem(itemFormat);
            }
        }
        // At most one xom instance column is added, because of the break after the first match not
        // already present.
        for (ScoreDataItemFormat itemFormat : rowFormat.getRowFormat()) {
            if (m_dataFormat.getItemFormat(itemFormat.getName()) == null && itemFormat.isXomInstanceData()) {
                ScoreDataItemFormat xomItemFormat = new ScoreDataItemFormat(itemFormat.getName(), itemFormat.getDescription(), itemFormat.getDataType(), true);
                m_dataFormat.addRowItem(xomItemFormat);
                break;
            }
        }
        // Columns in rowFormat that matched nothing here. For example, 6 input columns against 4
        // matched attributes plus 1 xom column gives 1, and the call throws.
        int missingColumns = rowFormat.getRowSize() - m_dataFormat.getRowSize();
        if (missingColumns > 0) {
            ScoringMessage msg = new ScoringMessage(DataServiceText.MISSING_COLUMNS, new Object[] {
                    bomClass.getClassName(), Integer.valueOf(missingColumns) });
            throw new AnalyticDataServiceException(msg);
        }
    }

    /**
     * Initializes the boolean value that determines whether there are node mappings for a
     * defined data source.
     *
     * @param source the <code>DataSource</code> entity corresponding to the data source.
     */
    public void initAcessesDatabase(DataSource source) {
        // True when the data branch defines at least one source node override.
        m_accessesDatabase = source.getDataBranch().getSourceNodeOverride().size() > 0;
    }

    /**
     * Sets references to resources upon which this table source is dependent.
     *
     * @param dependencies the resources upon which this table source is dependent.
     */
    public void addDependencies(Collection<String> dependencies) {
        // Dependencies are kept in a set, so repeated names collapse.
        m_tableDependencies.addAll(dependencies);
    }

    /**
     * Generates the cache key associated with this request based on the key value of the
     * current pojo instance being scored.
     *
     * @param key the key value of the current pojo instance being scored
     * @return the cache key.
     */
    public IListenerRegister generateCacheKey(KeyValueRowIterator key) {
        // Built from the key row's values for the registered cache parameters. CacheKey then
        // appends the current cache key text, so a later setCacheKey does not change keys already
        // made.
        return new CacheKey(key.getCacheKey(m_cacheParameters));
    }

    /**
     * Sets the table name and the database table column name for which the appended data
     * column should be used as a cache parameter.
     *
     * @param table the fully qualified name of the table
     * @param field the database table column name
     */
    public void appendCacheParameters(String table, String field) {
        // Stored as table, tab, column, e.g. "orders\tid". The sorted set drops repeats and gives
        // the same order whatever the call order.
        m_cacheParameters.add(table + '\t' + field);
    }

    /**
     * Returns a <code>Map</code> of data field names and associated <code>Method</code> instances
     * in the specified pojo class instance based on the comparison between the method names and
     * data fields defined for the data source.
     *
     * @param pojo the pojo data source
     * @return the <code>Map</code> of data field names to associated pojo methods.
     * @throws NoSuchMethodException if a matching method for a defined data fields is not defined
     * in the pojo class.
     */
    public Map<String, Method> getPojoMethodMap(Object pojo) throws NoSuchMethodException {
        // Reuses a map stored for any class the pojo is an instance of, including a superclass of
        // its runtime class. The first matching entry wins.
        if (m_method == null) {
            m_method = new HashMap<Class<?>, Map<String, Method>>();
        }
        for (Map.Entry<Class<?>, Map<String, Method>> entry : m_method.entrySet()) {
            if (entry.getKey().isInstance(pojo)) {
                return entry.getValue();
            }
        }
        // Needs the data format to be set, and every field must have a public no-argument getter
        // or NoSuchMethodException is thrown.
        Map<String, Method> methodMap = new HashMap<String, Method>(m_dataFormat.getRowSize());
        Class<?> pojoClass = pojo.getClass();
        for (ScoreDataItemFormat item : m_dataFormat.getRowFormat()) {
            String rawName = item.getName();
            Method m = pojoClass.getMethod(extractGetterMethodName(rawName));
            methodMap.put(rawName, m);
        }
        return methodMap;
    }

    /**
     * Transforms the information about the format of the table source accessed by the terminal
     * adapter in the data service pojo driver class into an <code>ClassMeta</code> entity that
     * can be used to add supplemental generation rules in the codegen service pojo.
     *
     * @param packageName the package name for the pojo class
     * @return an <code>ClassMeta</code> entity corresponding to the data service pojo class.
     */
    public ClassMeta getPojoFormat(String packageName) {
        ClassMeta result = new ClassMeta();
        result.setName(m_name);
        result.setPackageName(packageName);
        for (ScoreDataItemFormat item : m_dataFormat.getRowFormat()) {
            com.qualara.data.service.schema.jaxb.Method m = new com.qualara.data.service.schema.jaxb.Method();
            result.getMethod().add(m);
            m.setName(extractGetterMethodName(item.getName()));
            m.setReturnType(REVERSE_TYPEMAP.get(item.getDataType()));
        }
        return result;
    }

    /**
     * Returns the data type for the specified database column in the table
     * source as defined in the <code>PevDataType</code>.
     *
     * @param columnName the name of the database column
     * @return the corresponding data type.
     */
    public PevDataType getColumnDataType(String columnName) {
        // The column must exist in the data format, otherwise the null item format is
        // dereferenced.
        return m_dataFormat.getItemFormat(columnName).getDataType();
    }

    /**
     * Returns the displayable name of the table.
     * @return the table display name
     */
    @Override
    public String toString() {
        return m_name;
    }

    /**
     * Gets the extraction path in the AUGI result indicating this TableMetadata as a field.
     * @return the xom field name
     */
    public String getXomFieldName() {
        return m_xomFieldName;
    }

    /**
     * Gets the unique ID assigned to this TableMetadata instance
     * @return a string set by the data service when allocating the TableMetadata instance
     */
    public String getId() {
        return m_id;
    }
    
    /**
     * Set the extraction path in the AUGI result indicating this TableMetadata as a field.
     * @param xomFieldName The xomFieldName to set
     */
    public void setXomFieldName(String xomFieldName) {
        m_xomFieldName = xomFieldName;
    }
	
    private PevDataType getDataType(String typeName) {
        PevDataType type = TYPEMAP.get(typeName);
        return type == null ? PevDataType.STRING : type;
    }

    private String extractGetterMethodName(String rawName) {
        // For example, "amount" becomes "getAmount". An empty name fails at charAt(0).
        return "get" + Character.toUpperCase(rawName.charAt(0)) + rawName.substring(1);
    }

    /**
     * Inner class that reads the enclosing table's cache key text and dependencies. Equality and
     * hash use only the full key string, so equal strings from different tables give equal keys.
     */
    private final class CacheKey implements IListenerRegister, IAssociatedObjectChangedListener {

        String m_key;

        CacheKey(String key) {
            m_key = key + m_cacheKey;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof CacheKey)) {
                return false;
            }
            return m_key.equals(((CacheKey) o).m_key);
        }

        @Override
        public int hashCode() {
            return m_key.hashCode();
        }

        @Override
        public String toString() {
            return m_key;
        }

        @Override
        public Map<String, IAssociatedObjectChangedListener> refresh() {
            // Drops the cached entry for this key, then maps every dependency of the table to this
            // same listener.
            CacheManager.getDataCache().remove(m_key);
            HashMap<String, IAssociatedObjectChangedListener> related = new HashMap<String, IAssociatedObjectChangedListener>();
            for (String url : m_tableDependencies) {
                related.put(url, this);
            }
            return related;
        }

        /**
         * Adds this key as a listener on each dependency. A table with no dependencies registers
         * nothing.
         */
        public void register() {
            for (String url : m_tableDependencies) {
                CacheManager.getInstance().addListener(url, this);
            }
        }

    }

}
