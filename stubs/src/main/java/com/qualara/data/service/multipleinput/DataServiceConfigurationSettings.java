// Stand-in for the scoring service's data-service settings (host program, not available here):
// what the service hands to initResources: the data service's repository file, its access plan,
// the output tables and columns requested, the engine callback and whether the POJO path is used.
package com.qualara.data.service.multipleinput;

import com.qualara.scoring.provider.IRepositoryFile;
import com.qualara.scoring.provider.IScoringEngineCallback;
import com.qualara.scoring.provider.record.ScoreDataRowFormat;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of one data service configuration.
 */
public class DataServiceConfigurationSettings
{
    private final IRepositoryFile m_repositoryFile;

    private final String m_dataAccessPlan;

    private final Map<String, ScoreDataRowFormat> m_tables;

    private final IScoringEngineCallback m_callback;

    private final boolean m_usePojoData;

    /**
     * @param repositoryFile the data service's file (for a data view: its zip)
     * @param dataAccessPlan the access plan id
     * @param tables the requested output tables (class ids) and their columns, in order
     * @param callback the engine callback
     * @param usePojoData true when the host also hands in objects (POJO path)
     */
    public DataServiceConfigurationSettings(IRepositoryFile repositoryFile, String dataAccessPlan,
            Map<String, ScoreDataRowFormat> tables, IScoringEngineCallback callback, boolean usePojoData)
    {
        m_repositoryFile = repositoryFile;
        m_dataAccessPlan = dataAccessPlan;
        m_tables = new LinkedHashMap<String, ScoreDataRowFormat>(tables);
        m_callback = callback;
        m_usePojoData = usePojoData;
    }

    public IRepositoryFile getRepositoryFile()
    {
        return m_repositoryFile;
    }

    public String getDataAccessPlan()
    {
        return m_dataAccessPlan;
    }

    /**
     * @return the requested output table ids
     */
    public Collection<String> getDataServiceTableIds()
    {
        return Collections.unmodifiableSet(m_tables.keySet());
    }

    /**
     * @return the requested columns of the table, or null
     */
    public ScoreDataRowFormat getTableFormat(String tableId)
    {
        return m_tables.get(tableId);
    }

    public IScoringEngineCallback getScoringEngineCallback()
    {
        return m_callback;
    }

    public boolean usePojoData()
    {
        return m_usePojoData;
    }
}
