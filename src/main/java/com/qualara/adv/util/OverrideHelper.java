package com.qualara.adv.util;

import com.qualara.adv.Copyright;
import com.qualara.adv.derivedattr.DerivedAttrException;
import com.qualara.adv.schema.jaxb.OverrideKeysType;
import com.qualara.adv.schema.jaxb.PropertyType;
import com.qualara.adv.schema.jaxb.SourceNodeOverride;
import com.qualara.data.access.model.JdbcDataSource;
import com.qualara.data.access.model.UserPasswordCredentials;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns the key/value pairs of a source node override into the properties of the stream's source
 * node: TABLE_NAME gives mode "Table" and tablename, QUERY_DEFINITION (with no table) mode "Query"
 * and query, DATA_SOURCE_ID the data source document's JDBC URL (datasource) and driver class
 * (driver), CREDENTIAL_ID the credential's username and password. FILE_FULL_PATH and ROW_LIMIT
 * set no node property.
 */
@Copyright
public class OverrideHelper
{
    private final IContentRetriever m_retriever;

    public OverrideHelper(IContentRetriever retriever)
    {
        m_retriever = retriever;
    }

    /**
     * @param override the source node override
     * @return property name to value for the source node the override names
     * @throws DerivedAttrException when a key is unknown or a named document cannot be read
     */
    public Map<String, Object> getNodeOverrideProperties(SourceNodeOverride override) throws DerivedAttrException
    {
        Map<OverrideKeysType, String> pairs = new LinkedHashMap<OverrideKeysType, String>();
        for (PropertyType p : override.getOverrideKeyValuePairs())
        {
            // As for real-time plans, an empty element value falls back to the value attribute.
            String value = (p.getValue() == null || p.getValue().isEmpty()) ? p.getValueAttribute() : p.getValue();
            try
            {
                pairs.put(OverrideKeysType.valueOf(p.getKey()), value);
            }
            catch (IllegalArgumentException | NullPointerException e)
            {
                throw new DerivedAttrException("$$analyticdataview/UnknownOverrideKey", new String[] { p.getKey(), override.getFromNodeID() });
            }
        }
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        if (pairs.get(OverrideKeysType.TABLE_NAME) != null)
        {
            properties.put("mode", "Table");
            properties.put("tablename", pairs.get(OverrideKeysType.TABLE_NAME));
        }
        else if (pairs.get(OverrideKeysType.QUERY_DEFINITION) != null)
        {
            properties.put("mode", "Query");
            properties.put("query", pairs.get(OverrideKeysType.QUERY_DEFINITION));
        }
        String dataSourceId = pairs.get(OverrideKeysType.DATA_SOURCE_ID);
        if (dataSourceId != null)
        {
            try (InputStream in = open(dataSourceId))
            {
                JdbcDataSource ds = new JdbcDataSource(in);
                properties.put("datasource", ds.getJdbcURL());
                properties.put("driver", ds.getName());
            }
            catch (DerivedAttrException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new DerivedAttrException("$$analyticdataview/ErrorReadingResource", new String[] { dataSourceId });
            }
        }
        String credentialId = pairs.get(OverrideKeysType.CREDENTIAL_ID);
        if (credentialId != null)
        {
            try (InputStream in = open(credentialId))
            {
                UserPasswordCredentials credentials = new UserPasswordCredentials(in);
                properties.put("username", credentials.getUsername());
                properties.put("password", credentials.getPassword());
            }
            catch (DerivedAttrException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new DerivedAttrException("$$analyticdataview/ErrorReadingResource", new String[] { credentialId });
            }
        }
        return properties;
    }

    private InputStream open(String id) throws DerivedAttrException
    {
        InputStream in = m_retriever.getResourceStream(id, null, null);
        if (in == null)
            throw new DerivedAttrException("$$analyticdataview/ErrorReadingResource", new String[] { id });
        return in;
    }
}
