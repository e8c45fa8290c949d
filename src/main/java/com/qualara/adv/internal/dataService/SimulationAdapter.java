/*
 * Runs a scoring simulation as a data adapter: input tables for the simulation are gathered from
 * other adapters, sent to the simulation engine, and the score result is returned as rows. The
 * constructor starts the simulation service and configures it from the model stream; release stops
 * it. In execute, getInputData resolves key values for each node through loadOverrideData, runs
 * that node's adapter with them, and formatInputTable turns the rows into request tables. Filters
 * can reference other nodes, so key resolution recurses and shares a node-to-keys map across the
 * pass. The constructor, execute and release each re-apply the captured locale as i18n text before
 * returning.
 */
package com.qualara.adv.internal.dataService;

import com.qualara.adv.Copyright;
import com.qualara.adv.dataService.AnalyticDataServiceException;
import com.qualara.adv.dataService.IDataAdapter;
import com.qualara.adv.dataService.IDataServiceRowIterator;
import com.qualara.adv.schema.jaxb.AccessPlan;
import com.qualara.adv.schema.jaxb.DataSource;
import com.qualara.adv.schema.jaxb.Filter;
import com.qualara.adv.schema.jaxb.StreamNodeField;
import com.qualara.adv.schema.jaxb.StreamNodeType;
import com.qualara.data.service.multipleinput.IDataRow;
import com.qualara.data.service.multipleinput.IDataRowIterator;
import com.qualara.data.service.schema.jaxb.TableType;
import com.qualara.data.service.value.Value;
import com.qualara.pev.schema.types.PevDataType;
import com.qualara.scoring.ScoringMessage;
import com.qualara.scoring.exception.MissingDataException;
import com.qualara.scoring.exception.ScoringException;
import com.qualara.scoring.provider.record.ValueException;
import com.qualara.scoring.provider.record.ValueHelper;
import com.qualara.scoring.schema.v2.jaxb.Input;
import com.qualara.scoring.schema.v2.jaxb.MetadataInputField;
import com.qualara.scoring.schema.v2.jaxb.MetadataInputTable;
import com.qualara.scoring.schema.v2.jaxb.MetadataResult;
import com.qualara.scoring.schema.v2.jaxb.RequestInputRow;
import com.qualara.scoring.schema.v2.jaxb.RequestInputTable;
import com.qualara.scoring.schema.v2.jaxb.RowValues;
import com.qualara.scoring.schema.v2.jaxb.ScoreResult;
import com.qualara.scoring.simulation.ISimulationEngineConfiguration;
import com.qualara.scoring.simulation.ModelSimulation;
import com.qualara.scoring.simulation.ScoringSimulation;
import com.qualara.security.ws.context.BaseContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

@Copyright("\r\n\r\nLicensed Materials - Property of Example Vendor\r\n\r\nExample Vendor Products\r\n\r\n\u00a9 Example Vendor\r\n\r\n")
public class SimulationAdapter implements IDataAdapter
{
    /**
     * Keyed by node id; each entry produces one request input table per execute, in this map's
     * iteration order, and its adapter supplies the rows.
     */
    private final Map<String, IDataAdapter> m_tableToDataMap;
    /**
     * Filter lists keyed by table id; when a list is present, filters alone decide that table's
     * key values and context data is not consulted.
     */
    private final Map<String, List<Filter>> m_nodeTofilterMap;
    /**
     * Property rows per node, handed to that node's adapter under the "property" key of the
     * reference data.
     */
    private final Map<String, IDataRowIterator> m_nodeToPropertiesMap;
    /**
     * Maps a table id to the key under which its rows appear in the caller's context data.
     */
    private final Map<String, String> m_tableNameContextIdMap;
    private final AccessPlan m_accessPlan;
    private final Locale m_locale;
    /**
     * Created and started in the constructor; release stops it, so the adapter must not be used
     * after release.
     */
    private ScoringSimulation m_simulator;
    private ISimulationEngineConfiguration m_engineConfiguration;

    public SimulationAdapter( ModelSimulation stream, Map<String, IDataAdapter> tableToDataMap,
            Map<String, List<Filter>> nodeTofilterMap, Map<String, IDataRowIterator> nodeToPropertiesMap,
            Map<String, String> tableNameContextIdMap, AccessPlan accessPlan ) throws AnalyticDataServiceException
    {
        m_tableToDataMap = tableToDataMap;
        m_nodeTofilterMap = nodeTofilterMap;
        m_nodeToPropertiesMap = nodeToPropertiesMap;
        m_tableNameContextIdMap = tableNameContextIdMap;
        m_accessPlan = accessPlan;

        // Captured once so the same locale can be written back into BaseContext after simulation
        // calls.
        m_locale = BaseContext.getLocale();
        m_simulator = new ScoringSimulation();

        try
        {
            // Order matters: the service must be started before its configuration is fetched, and
            // the configuration built from the stream before it is started.
            m_simulator.simulationServiceStartup();
            m_engineConfiguration = m_simulator.getEngineConfiguration();
            m_engineConfiguration.buildConfigurationDetailsV2( stream );
            m_engineConfiguration.startSimulationConfiguration();
        }
        catch ( ScoringException e )
        {
            // Stops the partly started simulator before the failure is reported; the constructor
            // still throws, so no usable instance results.
            release();
            throw new AnalyticDataServiceException( e.getScoringMessage(), e );
        }
        finally
        {
            if ( null != m_locale )
            {
                BaseContext.setI18nText( m_locale.toString() );
            }
        }
    }

    @Override
    public IDataServiceRowIterator execute( Collection<String> columns, List<String> keyFieldNames,
            IDataRowIterator keyFieldValues, Map<String, IDataRowIterator> refData ) throws AnalyticDataServiceException
    {
        // Iterators from upstream adapters are collected here so the finally block releases them
        // whether scoring succeeds or fails.
        List<IDataServiceRowIterator> toRelease = new ArrayList<>();
        try
        {
            // No table schema is given to the engine; all input goes through the request tables.
            List<TableType> emptyDatabaseSchema = Collections.emptyList();
            ScoreResult scoreResult = m_engineConfiguration.getScoreResult( getInputData( keyFieldValues, refData, toRelease ),
                    emptyDatabaseSchema );
            return new SimulationRowIterator( scoreResult );
        }
        catch ( ScoringException e )
        {
            throw new AnalyticDataServiceException( e.getScoringMessage(), e );
        }
        catch ( MissingDataException e )
        {
            throw new AnalyticDataServiceException( e.getScoringMessage(), e );
        }
        catch ( RuntimeException e )
        {
            // Row iteration runs through Iterator methods that cannot throw checked exceptions, so
            // an AnalyticDataServiceException may arrive wrapped; the cause is unwrapped, logged
            // at debug level and rethrown.
            Throwable cause = e.getCause();
            if ( cause instanceof AnalyticDataServiceException )
            {
                Logger.getLogger( getClass() ).debug( e.getMessage(), e );
                throw (AnalyticDataServiceException)cause;
            }
            throw e;
        }
        finally
        {
            if ( null != m_locale )
            {
                BaseContext.setI18nText( m_locale.toString() );
            }
            for ( IDataServiceRowIterator iter : toRelease )
            {
                iter.release();
            }
        }
    }

    @Override
    public void release() throws AnalyticDataServiceException
    {
        try
        {
            // A failed stop is only logged as a warning, so release does not pass ScoringException
            // on.
            m_simulator.simulationServiceStop();
        }
        catch ( ScoringException e )
        {
            Logger.getLogger( getClass() ).warn( "Simulation Service failed to stop.", e );
        }
        finally
        {
            if ( null != m_locale )
            {
                BaseContext.setI18nText( m_locale.toString() );
            }
        }
    }

    /**
     * Works in two passes: first key values are resolved for every node, then each node's adapter
     * is run with them and its rows become a request table. The first pass must finish before the
     * second because a REFERENCE filter may run another node's adapter.
     */
    private List<RequestInputTable> getInputData( IDataRowIterator keyFieldValues,
            Map<String, IDataRowIterator> refData, List<IDataServiceRowIterator> toRelease )
                    throws AnalyticDataServiceException
    {
        Map<String, KeyValueRowIterator> nodeToDataMap = new HashMap<String, KeyValueRowIterator>();
        for ( String node : m_tableToDataMap.keySet() )
        {
            // A node may already be resolved when an earlier node's REFERENCE filter reached it
            // through recursion; it is not loaded twice.
            if ( nodeToDataMap.containsKey( node ) )
                continue;
            KeyValueRowIterator kvri = loadOverrideData( getTable( node ), keyFieldValues, nodeToDataMap, refData );
            nodeToDataMap.put( node, kvri );
        }

        List<RequestInputTable> ret = new ArrayList<RequestInputTable>();
        for ( Map.Entry<String, IDataAdapter> entry : m_tableToDataMap.entrySet() )
        {
            String node = entry.getKey();
            IDataRowIterator dataRowIterator = m_nodeToPropertiesMap.get( node );
            if ( null != dataRowIterator )
            {
                // The caller's refData map is changed in place; the iterator is reset so the
                // adapter reads properties from the first row. A node without properties sees
                // whatever "property" entry is already present.
                dataRowIterator.reset();
                refData.put( "property", dataRowIterator );
            }
            KeyValueRowIterator kvri = nodeToDataMap.get( node );
            // The resolved key iterator supplies both the key field names and their values; a null
            // kvri passes nulls for both.
            IDataServiceRowIterator data = entry.getValue().execute( null, kvri == null ? null : kvri.getFields(), kvri,
                    refData );
            // Added before formatting so the iterator is still released if formatInputTable
            // throws.
            toRelease.add( data );
            ret.add( formatInputTable( node, data ) );
        }

        return ret;
    }

    /**
     * Builds the key values for one table from the first source that applies: its filters, then
     * the caller's context rows for that table, then the caller's keys if they are already a
     * KeyValueRowIterator. If none applies, an invalid-filter-reference error is raised.
     */
    private KeyValueRowIterator loadOverrideData( MetadataInputTable table, IDataRowIterator keyFieldValues,
            Map<String, KeyValueRowIterator> nodeToDataMap, Map<String, IDataRowIterator> contextData )
                    throws AnalyticDataServiceException
    {
        try
        {
            KeyValueRowIterator kvri = new KeyValueRowIterator();
            List<Filter> filters = m_nodeTofilterMap.get( table.getId() );
            if ( null != filters )
            {
                for ( Filter filter : filters )
                {
                    // The filter name is looked up among the table's fields; an unknown name gives
                    // STRING.
                    PevDataType dataType = getDataType( table, filter.getName() );
                    String field = filter.getName();
                    switch ( filter.getType() )
                    {
                        case CONSTANT:
                            kvri.put( field, filter.getValue(), dataType );
                            break;
                        case REFERENCE:
                            // The referenced node's own keys are resolved first, recursively, and
                            // cached in the shared map so later nodes reuse them.
                            KeyValueRowIterator nodeRowIterator = nodeToDataMap.get( filter.getNodeId() );
                            if ( nodeRowIterator == null )
                            {
                                nodeRowIterator = loadOverrideData( getTable( filter.getNodeId() ), keyFieldValues,
                                        nodeToDataMap, contextData );
                                nodeToDataMap.put( filter.getNodeId(), nodeRowIterator );
                            }
                            List<Value> values = new ArrayList<Value>();

                            // If the referenced node has an adapter, its query result is read;
                            // otherwise the referenced keys themselves are read. For example, a
                            // filter named CUST_ID with node n2 and value ID collects every
                            // non-nil ID from n2's rows, typed as this table's CUST_ID field.
                            IDataServiceRowIterator data = m_tableToDataMap.containsKey( filter.getNodeId() ) ? m_tableToDataMap
                                    .get( filter.getNodeId() ).execute( null, nodeRowIterator.getFields(), nodeRowIterator,
                                            contextData ) : nodeRowIterator;
                            try
                            {
                                data.reset();
                                for ( IDataRow idr : data )
                                {
                                    Value value = idr.getValue( filter.getValue() );
                                    addValue( values, value, dataType );
                                }
                            }
                            finally
                            {
                                // Released in finally so the referenced rows are freed even when a
                                // value fails conversion.
                                data.release();
                            }
                            kvri.put( filter.getNodeId(), field, values );
                            break;
                        case PARAMETER:
                            // Reset because the caller's key rows may already have been read by an
                            // earlier filter or node.
                            keyFieldValues.reset();
                            values = new ArrayList<Value>();
                            // key field columns are named "<node id>\t<field>"
                            String keyFieldName = filter.getNodeId() + '\t' + filter.getValue();
                            for ( IDataRow idr : keyFieldValues )
                            {
                                Value value = idr.getValue( keyFieldName );
                                addValue( values, value, dataType );
                            }
                            // The field gets an entry only when at least one non-nil value was
                            // found.
                            if ( values.size() > 0 )
                            {
                                kvri.put( "", field, values );
                            }
                            break;
                        default:
                            // Any filter type other than CONSTANT, REFERENCE or PARAMETER is
                            // rejected.
                            throw new UnsupportedOperationException();
                    }
                }
                // Returned even if no filter produced a value, so a table with filters never falls
                // through to context data.
                return kvri;
            }
            // Each metadata field of the table gets a list of all non-nil values from the context
            // rows for that table, converted to the field's declared type.
            final String contextId = m_tableNameContextIdMap.get( table.getId() );
            if ( null != contextId && contextData.containsKey( contextId ) )
            {
                IDataRowIterator contextRows = contextData.get( contextId );
                for ( MetadataInputField item : table.getMetadataInputField() )
                {
                    // Reset for each field because the same rows are read once per field.
                    contextRows.reset();
                    List<Value> values = new ArrayList<Value>();
                    for ( IDataRow idr : contextRows )
                    {
                        Value value = idr.getValue( item.getName() );
                        if ( null == value || value.isNil() )
                            continue;
                        values.add( ValueHelper.getValue( getItemDataType( item ), value.stringValue() ) );
                    }
                    kvri.put( table.getId(), item.getName(), values );
                }
                return kvri;
            }
            // The caller's keys are used as they are.
            if ( keyFieldValues instanceof KeyValueRowIterator )
            {
                return (KeyValueRowIterator)keyFieldValues;
            }
            // contextId may be null here when the table has no context mapping.
            throw new AnalyticDataServiceException( new ScoringMessage( DataServiceText.INVALID_FILTER_REFERENCE,
                    new Object[] { contextId, table.getName() } ) );
        }
        catch ( ValueException e )
        {
            // A value that cannot be converted to its field type is reported as an
            // AnalyticDataServiceException.
            throw new AnalyticDataServiceException( e.getScoringMessage(), e );
        }
        catch ( RuntimeException e )
        {
            Throwable cause = e.getCause();
            if ( cause instanceof AnalyticDataServiceException )
            {
                Logger.getLogger( getClass() ).debug( e.getMessage(), e );
                throw (AnalyticDataServiceException)cause;
            }
            throw e;
        }
    }

    /**
     * Null and nil values are skipped; the others are converted from their string form to the
     * given type.
     */
    private void addValue( List<Value> values, Value value, PevDataType dataType ) throws ValueException
    {
        if ( value != null && !value.isNil() )
        {
            values.add( ValueHelper.getValue( dataType, value.stringValue() ) );
        }
    }

    /**
     * Returns the type of the first field with a matching name, or STRING when none matches.
     */
    private static PevDataType getDataType( MetadataInputTable table, String field )
    {
        for ( MetadataInputField item : table.getMetadataInputField() )
        {
            if ( item.getName().equals( field ) )
            {
                return getItemDataType( item );
            }
        }
        return PevDataType.STRING;
    }

    private static PevDataType getItemDataType( MetadataInputField item )
    {
        // The schema type is mapped through its string value, so Enum.valueOf throws
        // IllegalArgumentException if PevDataType has no constant with that name.
        return PevDataType.valueOf( item.getType().value() );
    }

    /**
     * The engine's metadata is queried on each call and searched first. If the node is not found
     * there, each data source in the access plan is searched, source nodes before the terminal
     * node. A matching stream node is turned into a new table description; if nothing matches, a
     * class-not-found error is raised.
     */
    private MetadataInputTable getTable( String nodeId ) throws AnalyticDataServiceException
    {
        MetadataResult metadata;
        try
        {
            metadata = m_engineConfiguration.getMetadataV2();
        }
        catch ( ScoringException e )
        {
            throw new AnalyticDataServiceException( e.getScoringMessage(), e );
        }
        for ( MetadataInputTable table : metadata.getMetadataInputTable() )
        {
            if ( table.getId().equals( nodeId ) )
                return table;
        }
        for ( DataSource ds : m_accessPlan.getDataSource() )
        {
            for ( StreamNodeType ssn : ds.getDataBranch().getStreamSourceNode() )
            {
                if ( ssn.getNodeId().equals( nodeId ) )
                {
                    return createInputTable( nodeId, ssn );
                }
            }
            StreamNodeType terminal = ds.getDataBranch().getStreamTerminalNode();
            if ( terminal.getNodeId().equals( nodeId ) )
            {
                return createInputTable( nodeId, terminal );
            }
        }
        throw new AnalyticDataServiceException( new ScoringMessage( DataServiceText.CLASS_NOT_FOUND,
                new Object[] { nodeId } ) );
    }

    /**
     * The table takes the node id as its id and the stream node's name as its name, with one field
     * per stream field in the same order.
     */
    private MetadataInputTable createInputTable( String nodeId, StreamNodeType streamNode )
    {
        MetadataInputTable mit = new MetadataInputTable();
        mit.setId( nodeId );
        mit.setName( streamNode.getName() );
        List<StreamNodeField> fields = streamNode.getStreamNodeField();
        for ( StreamNodeField field : fields )
        {
            MetadataInputField mif = new MetadataInputField();
            mif.setName( field.getName() );
            mif.setType( getDataType( field.getStorage() ) );
            mit.getMetadataInputField().add( mif );
        }
        return mit;
    }

    /**
     * Storage names are lower-cased with Locale.ROOT so matching does not depend on the default
     * locale. For example, "Integer" gives LONG and "time" gives DAYTIME; unrecognised names give
     * STRING.
     */
    private static com.qualara.pev.schema.types.jaxb.PevDataType getDataType( String storage )
    {
        String type = storage.toLowerCase( Locale.ROOT );
        if ( "string".equals( type ) )
            return com.qualara.pev.schema.types.jaxb.PevDataType.STRING;
        if ( "integer".equals( type ) )
            return com.qualara.pev.schema.types.jaxb.PevDataType.LONG;
        if ( "real".equals( type ) )
            return com.qualara.pev.schema.types.jaxb.PevDataType.DOUBLE;
        if ( "date".equals( type ) )
            return com.qualara.pev.schema.types.jaxb.PevDataType.DATE;
        if ( "time".equals( type ) )
            return com.qualara.pev.schema.types.jaxb.PevDataType.DAYTIME;
        if ( "timestamp".equals( type ) )
            return com.qualara.pev.schema.types.jaxb.PevDataType.TIMESTAMP;
        return com.qualara.pev.schema.types.jaxb.PevDataType.STRING;
    }

    /**
     * Columns come from the table metadata, not from the rows. Each row gets one Input per
     * metadata field, in metadata order, and a missing or nil value leaves that Input without a
     * value.
     */
    private RequestInputTable formatInputTable( String node, IDataServiceRowIterator data )
            throws AnalyticDataServiceException
    {
        List<String> columns = new ArrayList<String>();
        MetadataInputTable table = getTable( node );
        for ( MetadataInputField item : table.getMetadataInputField() )
        {
            columns.add( item.getName() );
        }
        RequestInputTable scoreInputTable = new RequestInputTable();
        scoreInputTable.setName( table.getName() );

        // Reset so every row is read from the start.
        data.reset();
        try
        {
            for ( IDataRow inputRow : data )
            {
                RequestInputRow scoreInputRow = new RequestInputRow();
                for ( String column : columns )
                {
                    Input scoreInput = new Input();
                    scoreInput.setName( column );
                    Value value = inputRow.getValue( column );
                    if ( null != value && !value.isNil() )
                    {
                        scoreInput.setValue( value.stringValue() );
                    }
                    scoreInputRow.getInput().add( scoreInput );
                }
                scoreInputTable.getRequestInputRow().add( scoreInputRow );
            }
            return scoreInputTable;
        }
        catch ( RuntimeException e )
        {
            // As in execute, an AnalyticDataServiceException wrapped by row iteration is unwrapped
            // and rethrown.
            Throwable cause = e.getCause();
            if ( cause instanceof AnalyticDataServiceException )
            {
                Logger.getLogger( getClass() ).debug( e.getMessage(), e );
                throw (AnalyticDataServiceException)cause;
            }
            throw e;
        }
    }

    /**
     * Serves the engine's score result as rows. The iterator is its own Iterable, so all
     * iterations share one position, and reset is needed before reading again.
     */
    static final class SimulationRowIterator implements IDataServiceRowIterator
    {

        /**
         * Column name to position; for columns [A, B], A maps to 0 and B to 1. If a name repeats,
         * its later position wins.
         */
        final Map<String, Integer> m_columnNamePostion = new HashMap<String, Integer>();
        private final List<RowValues> m_data;
        private int m_row = 0;

        SimulationRowIterator( ScoreResult scoreResult )
        {
            m_data = scoreResult.getRowValues();
            int pos = 0;
            for ( String columnName : scoreResult.getColumnNames().getName() )
            {
                m_columnNamePostion.put( columnName, pos++ );
            }
        }

        @Override
        public void reset()
        {
            m_row = 0;
        }

        @Override
        public boolean hasNext()
        {
            if ( m_row < m_data.size() )
            {
                return true;
            }
            return false;
        }

        @Override
        public IDataRow next()
        {
            // Callers must check hasNext first; past the last row, List.get throws
            // IndexOutOfBoundsException.
            final List<com.qualara.scoring.schema.v2.jaxb.Value> row = m_data.get( m_row++ ).getValue();
            return new IDataRow() {

                @Override
                public Value getValue( String columnName )
                {
                    // An unknown column gives null, which callers treat the same as a nil value.
                    final Integer index = m_columnNamePostion.get( columnName );
                    if ( null == index )
                    {
                        return null;
                    }
                    try
                    {
                        // Every result value is returned as a STRING value, whatever its type in
                        // the engine.
                        return ValueHelper.getValue( PevDataType.STRING, row.get( index ).getValue() );
                    }
                    catch ( ValueException e )
                    {
                        // getValue cannot throw checked exceptions, so the conversion failure is
                        // rethrown unchecked.
                        throw new NumberFormatException( e.getMessage() );
                    }
                }
            };
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Iterator<IDataRow> iterator()
        {
            // Returns itself rather than a fresh iterator, so a second for-each continues from the
            // current row.
            return this;
        }

        /**
         * Holds only the result list, so there is nothing to free.
         */
        @Override
        public void release()
        {

        }
    }
}
