/*
 * Builds, from a data view stored in a repository ZIP, the table metadata, request formats and
 * data adapters that a data service needs to fill output tables. initResources parses the data
 * view, then initOutputFormat creates metadata for each requested output table, and only after
 * that initRequestFormat orders the tables by their filter dependencies and builds adapters and
 * input parameters for them. The three maps and the class metadata are shared state:
 * initialization fills them, the getters and both handler factories read them, and
 * releaseResources empties them. Handler factories pair that shared metadata with their own
 * per-request row data.
 */
package com.qualara.adv.dataService;

import com.qualara.adv.AnalyticDataViewParserFactory;
import com.qualara.adv.AnalyticObjectHelper;
import com.qualara.adv.Copyright;
import com.qualara.adv.UnserializeException;
import com.qualara.adv.derivedattr.ilog.parse.dsl.AoDSLParserManager;
import com.qualara.adv.internal.dataService.CacheManager;
import com.qualara.adv.internal.dataService.DataMapRowIterator;
import com.qualara.adv.internal.dataService.DataServiceHandlerImpl;
import com.qualara.adv.internal.dataService.DataServiceText;
import com.qualara.adv.internal.dataService.DataSourcingProvider;
import com.qualara.adv.internal.dataService.KeyValueRowIterator;
import com.qualara.adv.internal.dataService.PojoRowIterator;
import com.qualara.adv.internal.dataService.TableDependencyGraph;
import com.qualara.adv.internal.dataService.TableMetadata;
import com.qualara.adv.internal.derivedattr.ilog.parse.dsl.AoVocProvider;
import com.qualara.adv.schema.jaxb.AccessPlan;
import com.qualara.adv.schema.jaxb.AccessPlanType;
import com.qualara.adv.schema.jaxb.AnalyticDataView;
import com.qualara.adv.schema.jaxb.BomClassType;
import com.qualara.adv.schema.jaxb.BomEntry;
import com.qualara.adv.schema.jaxb.DataBranch;
import com.qualara.adv.schema.jaxb.DataSource;
import com.qualara.adv.schema.jaxb.Filter;
import com.qualara.adv.schema.jaxb.StreamSourceNode;
import com.qualara.data.service.constants.DataText;
import com.qualara.data.service.exception.DataServiceException;
import com.qualara.data.service.exception.DataServiceExceptionErrorCode;
import com.qualara.data.service.multipleinput.DataServiceConfigurationSettings;
import com.qualara.data.service.multipleinput.IDataRowIterator;
import com.qualara.data.service.multipleinput.IDataServiceConfiguration;
import com.qualara.data.service.multipleinput.IDataServiceHandler;
import com.qualara.data.service.multipleinput.IDataServiceHandlerFactory;
import com.qualara.data.service.multipleinput.IPojoHandlerFactory;
import com.qualara.data.service.schema.jaxb.XomMeta;
import com.qualara.data.service.value.Value;
import com.qualara.repository.uri.SPSSCRURIHelperJAX;
import com.qualara.scoring.ScoringMessage;
import com.qualara.scoring.provider.IRepositoryFile;
import com.qualara.scoring.provider.IScoringEngineCallback;
import com.qualara.scoring.provider.record.ScoreDataItemFormat;
import com.qualara.scoring.provider.record.ScoreDataRowFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

@Copyright
public class AnalyticDataServiceConfiguration implements IDataServiceConfiguration
{
    
    /**
     * Table metadata keyed by class id; holds the requested output tables and any tables reached
     * only as filter targets, and its entries are looked up by the handler factories.
     */
    private final Map<String, TableMetadata> m_tableMetadata = new HashMap<String, TableMetadata>();
    /**
     * Request (input) table formats keyed by request table id, filled by appendParameters;
     * initRequestFormat fails if it is still empty when all tables are processed.
     */
    private final Map<String, ScoreDataRowFormat> m_parameters = new HashMap<String, ScoreDataRowFormat>();
    /**
     * Display names for request tables, keyed like the parameter map; ids with no label get their
     * own id as name.
     */
    private final Map<String, String> m_inputNames = new HashMap<String, String>();
    /**
     * Holds one POJO class description per output table, added in initOutputFormat and cleared in
     * releaseResources.
     */
    private final XomMeta m_classInfo = new XomMeta();
    
    
    /**
     * @see com.qualara.data.service.multipleinput.IDataServiceConfiguration#initResources(com.qualara.data.service.multipleinput.DataServiceConfigurationSettings)
     */
    public void initResources(DataServiceConfigurationSettings dataServiceSettings) throws DataServiceException
    {
        // The plan id feeds both the cache key and the access-plan lookup, so a missing or unknown
        // id fails later with ACCESS_PLAN_NOT_FOUND.
        IRepositoryFile repositoryFile = dataServiceSettings.getRepositoryFile();
        String dataAccessPlanID = dataServiceSettings.getDataAccessPlan();
		String cacheKey = generateCacheKey(repositoryFile.getObjectId(),
				repositoryFile.getObjectLabel(), dataAccessPlanID);
        
        try
        {
        	// Failures while reading or parsing the view surface as AnalyticDataServiceException
        	// and are rethrown below as a runtime DataServiceException with the same message.
        	AnalyticDataView ads = loadAnalyticDataView(repositoryFile);
            
            Map<String, ScoreDataRowFormat> tables = new HashMap<String, ScoreDataRowFormat>();
            // Table ids double as BOM class ids and access-plan class ids; the later lookups match
            // them against those keys.
            for (String tableId : dataServiceSettings.getDataServiceTableIds())
            {
                tables.put(tableId, dataServiceSettings.getTableFormat(tableId));
            }
            
            //resource uri of the data view
            String advUri = SPSSCRURIHelperJAX.toQueryLabelURI("id=" + repositoryFile.getObjectId(),repositoryFile.getObjectLabel()).toString(); //$NON-NLS-1$
            //generate output formats
            initOutputFormat(ads, cacheKey, tables);    
            //generate request formats
            initRequestFormat(dataServiceSettings.getScoringEngineCallback(), ads, dataAccessPlanID, tables, advUri, dataServiceSettings.usePojoData());    
        }
        catch (AnalyticDataServiceException ex)
        {
            // Maps any failure raised during configuration to the runtime error code, keeping the
            // original scoring message and cause.
            throw new DataServiceException(DataServiceExceptionErrorCode.RUNTIME_ERROR, ex.getScoringMessage(), ex);
        }
        catch (URISyntaxException e)
        {
            // Only the data view URI built in this method reaches here; branch URI failures are
            // already wrapped by addDependencies.
            throw new DataServiceException(DataServiceExceptionErrorCode.RUNTIME_ERROR, new ScoringMessage(DataServiceText.ERROR_READING_RESOURCE, new Object[]{repositoryFile.getFileName()}), e);
        }
    }
    
    /**
     * @see com.qualara.data.service.multipleinput.IDataServiceConfiguration#getRequestDataFormat()
     */
    public Map<String, ScoreDataRowFormat> getRequestDataFormat()
    {
        // A read-only view of the live map, so it reflects later changes and is empty after
        // releaseResources.
        return Collections.unmodifiableMap(m_parameters);
    }
    

    /**
     * @see com.qualara.data.service.multipleinput.IDataServiceConfiguration#getOutputDataFormat()
     */
    public Map<String, ScoreDataRowFormat> getOutputDataFormat()
    {
        // Builds a fresh mutable map on each call, skipping tables whose metadata has no row
        // format.
        HashMap<String, ScoreDataRowFormat> outputs = new HashMap<String, ScoreDataRowFormat>();
        for (Map.Entry<String, TableMetadata> entry : m_tableMetadata.entrySet())
        {
            ScoreDataRowFormat rowFormat = entry.getValue().getDataFormat();
            if (rowFormat != null)
            {
                outputs.put(entry.getKey(), rowFormat);
            }
        }
        return outputs;
    }

    /**
     * @see com.qualara.data.service.multipleinput.IDataServiceConfiguration#getOutputDataTableNames()
     */
    public Map<String, String> getOutputDataTableNames()
    {
        // Same walk as the output formats, but keeps only tables that have a name.
        HashMap<String, String> tableNames = new HashMap<String, String>();
        for (Map.Entry<String, TableMetadata> entry : m_tableMetadata.entrySet())
        {
            String tableName = entry.getValue().getName();
            if (tableName != null)
            {
                tableNames.put(entry.getKey(), tableName);
            }
        }
        return tableNames;
    }

    /**
     * @see com.qualara.data.service.multipleinput.IDataServiceConfiguration#getRequestDataTableNames()
     */
    public Map<String, String> getRequestDataTableNames()
    {
        return Collections.unmodifiableMap(m_inputNames);
    }

    /**
     * @see com.qualara.data.service.multipleinput.IDataServiceConfiguration#releaseResources()
     */
    public void releaseResources()
    {
        // Adapters are released before the maps are cleared, since clearing drops the only
        // references to the metadata here; afterwards a new initResources starts from empty state.
        for (TableMetadata tm : m_tableMetadata.values())
        {
            tm.releaseAdapter();
        }
        m_tableMetadata.clear();
        m_parameters.clear();
        m_inputNames.clear();
        m_classInfo.getClassMeta().clear();
    }
    

    /**
     * @see com.qualara.data.service.multipleinput.IDataServiceConfiguration#createHandlerFactory()
     */
    public IDataServiceHandlerFactory createHandlerFactory()
    {
        // Each factory keeps its own row data and key-value iterator, so data set for one request
        // does not mix with another factory's data.
        return new IDataServiceHandlerFactory() {
            
            private Map<String, IDataRowIterator> m_data = new HashMap<String, IDataRowIterator>();

            private KeyValueRowIterator m_keyIter = new KeyValueRowIterator();
            
            /**
             * @see com.qualara.data.service.multipleinput.IDataServiceHandlerFactory#createHandler(java.lang.String)
             */
            public IDataServiceHandler createHandler(String outputTableId)
            {
                // Output tables need a data adapter, which initRequestFormat sets for every table
                // it processes.
                TableMetadata tm = m_tableMetadata.get(outputTableId);
                if(tm ==null || tm.getDataAdapter() == null) {
                    throw new IllegalArgumentException("No data adapter for table: " + outputTableId);
                }
                
                // Every handler made by this factory gets the same map and key iterator objects
                // this factory fills in setTableData.
                return new DataServiceHandlerImpl(tm, m_keyIter, m_data);
            }
            
            /**
             * @see com.qualara.data.service.multipleinput.IDataServiceHandlerFactory#setTableData(java.lang.String, java.util.List)
             */
            @SuppressWarnings({ "unchecked", "rawtypes" })
            public void setTableData(String requestTableName, List<Map<String, Value>> data)
            {
                // A request table may be given data only once per factory; a second call throws
                // instead of replacing.
                if (m_data.containsKey(requestTableName))
                {
                    throw new IllegalStateException("Duplicate table data for " + requestTableName);
                }
                m_data.put(requestTableName, new DataMapRowIterator(data));
                
                //Add all key values for cached traversal
                ScoreDataRowFormat keyFields = m_parameters.get(requestTableName);
                if (keyFields != null)
                {
                    for (ScoreDataItemFormat item : keyFields.getRowFormat())
                    {
                        // One list per parameter column, holding that column's value from each row
                        // in row order; a row lacking the column contributes null, and empty data
                        // yields empty lists.
                        ArrayList<Value> keyValues = new ArrayList<Value>(data.size());
                        String itemName = item.getName();
                        for (Map<String, Value> row : data)
                        {
                            keyValues.add(row.get(itemName));
                        }
                        // The key joins table id and column name with a tab, so column "id" of
                        // table "CUST_0" becomes "CUST_0\tid".
                        m_keyIter.put(requestTableName, requestTableName+'\t'+itemName, keyValues);
                    }
                }
            }
        };
    }
    
    /**
     * Returns the shared XomMeta itself, which initOutputFormat fills and releaseResources
     * empties.
     */
    public XomMeta getRequestMethods() {
        return m_classInfo;
    }
    
    public IPojoHandlerFactory createPojoHandlerFactory() {
    
        return new IPojoHandlerFactory() {
            
            // Per-factory row sources keyed by output table id, filled by setData and handed to
            // each handler.
            private Map<String, PojoRowIterator> m_data = new HashMap<String, PojoRowIterator>();

            @SuppressWarnings({ "unchecked", "rawtypes" })
            public void setData(String outputTableId, Collection<?> data) {
                TableMetadata tm = m_tableMetadata.get(outputTableId);
                if (m_data.containsKey(outputTableId))
                {
                    // Each output table may receive data once per factory; repeated calls throw.
                    throw new IllegalStateException("Duplicate table data for " + tm.getName());
                }
                // The iterator is registered before the rows are added, so the map already holds
                // it when addAll runs.
                PojoRowIterator pri = new PojoRowIterator(tm);
                m_data.put(outputTableId, pri);
                pri.addAll(data);
            }
            
            public IDataServiceHandler createHandler(String outputTableId) {
                TableMetadata tm = m_tableMetadata.get(outputTableId);
                // The POJO adapter exists only when initialization ran with POJO data enabled, so
                // otherwise every call here throws.
                if(tm ==null || tm.getPojoAdapter() == null) {
                    throw new IllegalArgumentException("No data adapter for table: " + outputTableId);
                }
                
                // POJO handlers receive no key iterator, unlike handlers from
                // createHandlerFactory.
                return new DataServiceHandlerImpl(tm, null, m_data);
            }
        };
    }
    
    /**
     * Load the Analytic data view from repository
     * @param file the file to load
     * @return a valid ADS file
     * @throws AnalyticDataServiceException with an error code DataServiceText.ERROR_READING_BOM
     */
    private AnalyticDataView loadAnalyticDataView(IRepositoryFile file) throws AnalyticDataServiceException
    {
        AnalyticObjectHelper aoHelper;
        try
        {
            // The whole file content is held in memory; the helper scans its ZIP entries for
            // dataview.xml, matching the name without regard to case.
            aoHelper = new AnalyticObjectHelper(new ByteArrayInputStream(file.getFileContent()));
            return AnalyticDataViewParserFactory.newInstance().parse(aoHelper.getDataview());
        }
        catch (IOException e)
        {
            // IO, JAXB and unserialize failures all map to the same ERROR_READING_BOM message
            // naming the repository file.
            throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.ERROR_READING_BOM, new Object[]{file.getFileName()}), e);
        }
        catch (JAXBException e)
        {
            throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.ERROR_READING_BOM, new Object[]{file.getFileName()}), e);
        }
        catch (UnserializeException e)
        {
            throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.ERROR_READING_BOM, new Object[]{file.getFileName()}), e);
        }
    }

    /**
     * Configurations that are constant regardless of requests
     * @param scoringEngineCallback the scoring engine callback interface
     * @param ads the data view file
     * @param dataAccessPlanID the access plan id
     * @param tables the output tables to process
     * @param advUri the resource uri
     * @param pojoData whether pojo adapters are created as well
     * @throws AnalyticDataServiceException
     */
    private void initRequestFormat(IScoringEngineCallback scoringEngineCallback, AnalyticDataView ads, String dataAccessPlanID, Map<String, ScoreDataRowFormat> tables, String advUri, boolean pojoData)
        throws AnalyticDataServiceException
    {
        //Compile valid parser
        AoDSLParserManager parser = getDSLParserManager(ads);
        
        //Load the Access Plan
        AccessPlan accessPlan = getAccessPlan(ads, dataAccessPlanID);
        //Check access plan sources
        Map<String, DataSource> accessPlanSources = new HashMap<String, DataSource>();
        // Sources are indexed by class id; if two sources share a class id, the later one replaces
        // the earlier.
        for (DataSource ds : accessPlan.getDataSource())
        {
            accessPlanSources.put(ds.getClassId(), ds);
        }
        
        //Create the table relationships
        TableDependencyGraph tdg = new TableDependencyGraph();
        // Receives the requested column names of each output table; tables reached only through
        // filters get no entry.
        HashMap<String, Collection<String>> attribs = new HashMap<String, Collection<String>>();
        // Before creating any data adapters, list the tables in dependency order
        ArrayList<String> orderedTables = buildTableDependencyOrdering(attribs, ads, tables, accessPlanSources, tdg);
        
        //data adapters created so far, keyed by the terminal node of their stream
        Map<String, IDataAdapter> tableAdapters = new HashMap<String, IDataAdapter>();
        
        // Walking the ordered list backwards handles tables that others filter on before those
        // tables, so tableAdapters already holds an upstream adapter when a downstream one is
        // created.
        for (int idx=orderedTables.size()-1; idx>=0; --idx)
        {
            String key = orderedTables.get(idx);
            // Every id in the ordering came through getTableMetadata, so an entry exists here for
            // each.
            TableMetadata tm = m_tableMetadata.get(key);
            // Resources need for the table
            HashSet<String> attributes = new HashSet<String>(tdg.getAttributes(tm));
            // Attributes are the union of what the dependency graph needs and the columns the
            // caller asked for; the set drops duplicates.
            if (attribs.containsKey(key))
            {
                attributes.addAll(attribs.get(key));
            }
            // Lookup by class id matches how getTableMetadata keyed the metadata.
            DataSource dataSource = accessPlanSources.get(key);

            // Filter-only tables were never given a XOM field name, so the provider receives null
            // for them.
            DataSourcingProvider dsp = new DataSourcingProvider(dataSource, ads, tm.getXomFieldName());
            
            // Adds this table's request parameters before its dependencies and adapters are
            // derived.
            appendParameters(tm, dsp, dataSource);
            tm.initAcessesDatabase(dataSource);
            tm.setCacheTimeout(dataSource.getCacheTimeout());
            // A positive timeout means the table will be cached, so the data cache is checked now
            // and initialization fails early with TEXT_DATA_NO_CACHE if it is unavailable.
            if (dataSource.getCacheTimeout() > 0)
            {
                validateDataCache();
            }

            //URI for resource dependencies
            ArrayList<String> dependencies = new ArrayList<String>();
            // The data view URI always comes first, so any change to the view invalidates every
            // table.
            dependencies.add(advUri); //validate on changes to model
            // Then the table's own branch file and the provider's override dependencies.
            addDependencies(dependencies, dataSource.getDataBranch(), dsp);
            
            //List all dependencies
            for (String table : dsp.getReferencedTables(parser, attributes, true))
            {
            	//Add any Related input parameters
                ScoreDataRowFormat rowFormat = tables.get(table);
                // The first access-plan source whose class id matches the referenced table
                // supplies that table's dependencies.
                for (DataSource childSource : accessPlan.getDataSource())
                {
                    if (childSource.getClassId().equals(table))
                    {
                        DataSourcingProvider childDsp = new DataSourcingProvider(childSource, ads);
                        addDependencies(dependencies, childSource.getDataBranch(), childDsp);
                        // A referenced table that is not a requested output has no row format, so
                        // its input parameters are merged into this table instead.
                        if (rowFormat == null)
                        {
                            appendParameters(tm, childDsp, childSource);
                        }
                        break;
                    }
                }
            }
            tm.addDependencies(dependencies);
            
            // Passes the adapters built so far, which downstream adapters may draw from.
            tm.setDataAdapter(dsp.createDataAdapter(scoringEngineCallback, attributes, tableAdapters, false));
            if (pojoData) {
                
                // POJO adapters are built without upstream adapters, using an empty read-only map.
                Map<String, IDataAdapter> pojoAdapters = Collections.emptyMap();
                tm.setPojoAdapter(dsp.createDataAdapter(scoringEngineCallback, attributes, pojoAdapters, true));
            }
            //make available for downstream processing
            tableAdapters.put(dataSource.getDataBranch().getStreamTerminalNode().getNodeId(), tm.getDataAdapter());
            
        }

        //Validate that we're not missing any input tables
        if (m_parameters.size() == 0)
        {
            // Without at least one request table the service would have no input data.
            throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.NO_INPUT_DATA));
        }
        
        // Filter parameter tables added by the providers have no label, so their id is used as
        // their name.
        for (String tableName : m_parameters.keySet())
        {
            if (!m_inputNames.containsKey(tableName))
            {
                // For example a parameter table "CUST_1" with no label gets the name "CUST_1".
                m_inputNames.put(tableName, tableName);
            }
        }
    }

    /**
     * Determine the table order from outputs to terminal inputs
     * @param attribs
     * @param ads
     * @param tables
     * @param accessPlanSources
     * @param tdg
     * @return
     * @throws AnalyticDataServiceException
     */
    private ArrayList<String> buildTableDependencyOrdering(Map<String, Collection<String>> attribs, AnalyticDataView ads, Map<String, ScoreDataRowFormat> tables, Map<String, DataSource> accessPlanSources, TableDependencyGraph tdg)
        throws AnalyticDataServiceException
    {
        // Each table id appears once, at its last position across all outputs, after the tables that filter on it.
        ArrayList<String> orderedTables = new ArrayList<String>();
        //Walk through all output combinations with their inter-dependent sources
        for (Map.Entry<String, ScoreDataRowFormat> entry : tables.entrySet())
        {
            // Output table ids are expected to appear among the access-plan sources keyed by class
            // id.
            DataSource dataSource = accessPlanSources.get(entry.getKey());
            // For output tables this returns the metadata initOutputFormat already created.
            TableMetadata tm = getTableMetadata(dataSource);
            //initialize dependencies
            tdg.add(tm);
            
            //Extract attributes
            String xomFieldName = null;
            ScoreDataRowFormat rowDataFormat = entry.getValue();
            // Collects the requested column names in row-format order.
            ArrayList<String> attributes = new ArrayList<String>(rowDataFormat.getRowSize());
            for (ScoreDataItemFormat col : rowDataFormat.getRowFormat())
            {
                attributes.add(col.getName());
                // At most one column may carry XOM instance data; with two flagged columns a then
                // b, the error logs "a" and b is kept.
                if (col.isXomInstanceData())
                {
                    if (xomFieldName != null)
                    {
                        // Logs the earlier name, the one being replaced, and continues.
                        Logger.getLogger(getClass()).error("Duplicate XOM field " + xomFieldName + " ignored.");
                    }
                    xomFieldName = col.getName();
                }
            }
            //bind attributes
            attribs.put(entry.getKey(), attributes);
            // Null when no column is flagged.
            tm.setXomFieldName(xomFieldName);
            
            //Provider used to find the filter dependencies
            DataSourcingProvider dsp = new DataSourcingProvider(dataSource, ads, xomFieldName);
            //set root for dependency graph
            tdg.setRoot(tm);
            // Adds filter edges recursively from this output down to its terminal sources.
            getFilterDependencies(ads, tdg, tm, dsp);
            
            //Collect the tables in graph order, without duplicates
            for (TableMetadata meta : tdg)
            {
                // Removing before adding moves an id to the end; with [A, B] and a graph yielding
                // C then B, the list becomes [A, C, B].
                orderedTables.remove(meta.getId());
                orderedTables.add(meta.getId());
            }

        }
        
        return orderedTables;
    }

    /**
     * @param ads
     * @param tdg
     * @param tm
     * @param dsp
     * @throws AnalyticDataServiceException 
     */
    private void getFilterDependencies(AnalyticDataView ads, TableDependencyGraph tdg, TableMetadata tm, DataSourcingProvider dsp)
        throws AnalyticDataServiceException
    {
        // Keys are the data sources this table filters on, each with the filters that link to it.
        for (Map.Entry<DataSource, List<Filter>> entry : dsp.getFilterDependencies().entrySet())
        {
            // Creates metadata on first sight, so filter targets enter the shared map even when
            // not requested as outputs.
            TableMetadata target = getTableMetadata(entry.getKey());
            
            // One graph edge per filter, labelled with the filter's value.
            for(Filter f: entry.getValue())
                tdg.addNeighbor(tm, target, f.getValue());
            
            // The cycle check runs before recursing into the target, so a cycle stops
            // initialization instead of recursing further.
            if (tdg.hasCycle())
            {
                throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.TABLE_DEPENDENCY_CYCLE));
            }
            
            // Records on the dependent table which table it reads from.
            tm.addMetadataReference(target);
            
            //ensure that all dependencies are generated
            DataSourcingProvider filterDsp = new DataSourcingProvider(entry.getKey(), ads, null);
            getFilterDependencies(ads, tdg, target, filterDsp);
        }
    }
    
    /**
     * @param ads
     * @return
     * @throws AnalyticDataServiceException
     */
    private AoDSLParserManager getDSLParserManager(AnalyticDataView ads) throws AnalyticDataServiceException
    {
        try
        {
            // The vocabulary is built from the data view, and the parser loads through this
            // class's loader.
            return new AoDSLParserManager(getClass().getClassLoader(), new AoVocProvider(ads));
        }
        catch (IOException e)
        {
            // Any IO failure while building the grammar becomes ERROR_GENERATING_GRAMMAR.
            throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.ERROR_GENERATING_GRAMMAR));
        }
    }

    /**
     * @param dataSource
     */
    private TableMetadata getTableMetadata(DataSource dataSource)
    {
        // Create-on-miss keyed by class id, so every caller gets the same instance for a class.
        TableMetadata tm = m_tableMetadata.get(dataSource.getClassId());
        if (tm == null)
        {
            // Tables created here are named by the branch file path, unlike output tables, which
            // initOutputFormat names by class name.
            tm = new TableMetadata(dataSource.getDataBranch().getFilePath(), dataSource.getClassId());
            m_tableMetadata.put(dataSource.getClassId(), tm);
        }
        return tm;
    }
    

    /**
     * @throws AnalyticDataServiceException
     */
    private static void validateDataCache() throws AnalyticDataServiceException
    {
        try
        {
            // Only the call's success matters; the returned cache is not kept.
            CacheManager.getDataCache();  //Check on data cache for caching
        }
        catch ( Exception ex ) 
        {
            // Any exception, checked or not, is reported as no data cache available.
            throw new AnalyticDataServiceException(new ScoringMessage(DataText.TEXT_DATA_NO_CACHE), ex);
        }
    }

    /**
     * @param dependencies
     * @param dataBranch
     * @param provider
     * @throws AnalyticDataServiceException
     */
    private static void addDependencies(ArrayList<String> dependencies, DataBranch dataBranch, DataSourcingProvider provider)
        throws AnalyticDataServiceException
    {
        try
        {
            // Built the same way as the data view URI in initResources, from the branch file id
            // and label.
            URI resourceURI = SPSSCRURIHelperJAX.toQueryLabelURI("id=" + dataBranch.getFileID(), dataBranch.getFileLabel()); //$NON-NLS-1$
            dependencies.add(resourceURI.toString());
        }
        catch (URISyntaxException e)
        {
            // The message names the branch file path, since the URI could not be formed.
            throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.ERROR_READING_RESOURCE, new Object[]{dataBranch.getFilePath()}), e);
        }
        
        // Override dependencies follow the branch URI in the list.
        provider.addOverrideDependencies(dependencies);
    }
    
    /**
     * @param ads
     * @param dataAccessPlanID
     * @return
     * @throws AnalyticDataServiceException
     */
    private static AccessPlan getAccessPlan(AnalyticDataView ads, String dataAccessPlanID) throws AnalyticDataServiceException
    {
        // The first plan with a matching id decides the outcome; a null requested id matches none.
        for (AccessPlan accessPlan : ads.getAccessPlan())
        {
            if (accessPlan.getId().equals(dataAccessPlanID))
            {
                // Only real-time plans can serve this request-driven service.
                if (accessPlan.getType() != AccessPlanType.REAL_TIME)
                {
                    throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.INVALID_PLAN_TYPE));
                }
                return accessPlan;
            }
        }
        // Reached when no plan has the requested id; the message includes that id.
        throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.ACCESS_PLAN_NOT_FOUND, new Object[]{dataAccessPlanID}));       
    }
    
    
    private void appendParameters(TableMetadata tm, DataSourcingProvider dsp, DataSource dataSource)throws  AnalyticDataServiceException
    {
        // Each source node of the table's stream is either context data, becoming its own request
        // table, or a filter input.
        List<StreamSourceNode> sourceNodes = dataSource.getDataBranch().getStreamSourceNode();
        for (int pos = 0; pos < sourceNodes.size(); pos++)
        {
            String inputNode = sourceNodes.get(pos).getNodeId();
            if (dsp.isContextData(inputNode))
            {
                // Context table ids join class id and node position, so the third source node of
                // class "CUST" becomes "CUST_2".
                String contextTableId = dataSource.getClassId() + '_' + pos;
                ScoreDataRowFormat contextDataRowFormat = dsp.getContextDataRowFormat(inputNode);
                // A later call producing the same id replaces the earlier format and label.
                m_parameters.put(contextTableId, contextDataRowFormat);
                m_inputNames.put(contextTableId, sourceNodes.get(pos).getLabel());
                for (ScoreDataItemFormat sdif : contextDataRowFormat.getRowFormat())
                {
                    // Each context column becomes part of this table's cache key parameters.
                    tm.appendCacheParameters(contextTableId, sdif.getName());
                }
            }
            else
            {
                // Non-context inputs let the provider add its filter parameters to the shared
                // request formats.
                dsp.appendFilterParameters(tm,m_parameters, inputNode);
            }
        }
    }

    
    /**
     * @param ads
     * @param cacheKey
     * @param tables
     * @throws AnalyticDataServiceException
     */
    private void initOutputFormat(AnalyticDataView ads, String cacheKey, Map<String, ScoreDataRowFormat> tables)
        throws AnalyticDataServiceException
    {
        //Walk through data view
        for (BomEntry entry : ads.getDataModel().getBomEntry())
        {
            // Every BOM class of every entry is checked against the requested tables.
            for (BomClassType bomClass : entry.getBomClass())
            {
                //If if class is not part of the schema, then ignore:
                //   context table or
                //   classes without an attached source
                ScoreDataRowFormat rowFormat = tables.get(bomClass.getClassId());
                // Classes not requested are skipped and get no metadata here.
                if (rowFormat != null)
                {
                    // Output tables are named by class name; metadata created later by
                    // getTableMetadata reuses these entries.
                    TableMetadata tm = new TableMetadata(bomClass.getClassName(), bomClass.getClassId());
                    m_tableMetadata.put(bomClass.getClassId(), tm);
                    tm.initDataRowFormat(bomClass, rowFormat);
                    //Add cache key information
                    tm.setCacheKey(cacheKey + '\t' + bomClass.getClassId());
                    // Class metadata for POJO handling is built in the BOM class's package.
                    m_classInfo.getClassMeta().add(tm.getPojoFormat(bomClass.getPackage()));
                }
            }
        }
        
        // Fewer metadata entries than requested tables means some ids matched no BOM class;
        // requesting 5 and finding 3 reports 2.
        if (m_tableMetadata.size() < tables.size())
        {
            ScoringMessage msg = new ScoringMessage(DataServiceText.MISSING_TABLES, new Object[]{Integer.valueOf(tables.size() - m_tableMetadata.size())});
            throw new AnalyticDataServiceException(msg);
        }
    }
    
    /**
     * @param fileId
     * @param version
     * @param dataAccessPlan
     * @return
     */
    private String generateCacheKey(String fileId, String version, String dataAccessPlan)
    {
        // Tab-joined, so id "42", label "v3" and plan "planA" give "42\tv3\tplanA".
        return fileId+'\t'+version+'\t'+dataAccessPlan;
    }
}
