/*
 * Exposes a scoring provider as a data adapter: execute narrows the model output schema to the
 * requested fields, fills an input cache, scores it with a pooled worker and returns the output
 * rows. The input cache is filled in one of two ways. With key values, each table's own data
 * adapter is run with key filters that loadOverrideData builds from constants, other nodes'
 * results, request parameters or context data. Without them, each table takes its context data
 * directly. Workers are shared across calls through a concurrent queue that release drains.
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
import com.qualara.adv.schema.jaxb.StreamSourceNode;
import com.qualara.adv.schema.jaxb.StreamTerminalNode;
import com.qualara.data.service.multipleinput.IDataRow;
import com.qualara.data.service.multipleinput.IDataRowIterator;
import com.qualara.data.service.value.Value;
import com.qualara.pev.schema.types.PevDataType;
import com.qualara.scoring.MissingDataException;
import com.qualara.scoring.ScoringMessage;
import com.qualara.scoring.internal.engine.ScoreDataCacheImpl;
import com.qualara.scoring.internal.engine.ScoreDataCacheTableImpl;
import com.qualara.scoring.provider.IScoreProviderConfigurationMultipleInput;
import com.qualara.scoring.provider.IScoreProviderWorker;
import com.qualara.scoring.provider.ScoreProviderException;
import com.qualara.scoring.provider.record.IScoreDataCache;
import com.qualara.scoring.provider.record.ScoreDataItemFormat;
import com.qualara.scoring.provider.record.ScoreDataRow;
import com.qualara.scoring.provider.record.ScoreDataRowFormat;
import com.qualara.scoring.provider.record.ScoreRecord;
import com.qualara.scoring.provider.record.ValueException;
import com.qualara.scoring.provider.record.ValueHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

@Copyright("\r\n\r\nLicensed Materials - Property of Example Corp.\r\n\r\n")
@SuppressWarnings("Duplicates")
public class ScoreProviderAdapter implements IDataAdapter {

	/**
	 * Node id under which loadOverrideData stores values taken from request parameters.
	 */
	private static final String PARAMETER_NODE_ID = "";

	private final IScoreProviderConfigurationMultipleInput m_scoreConfig;
	private final Map<String, IDataAdapter> m_tableToDataMap;	// map data node id to data adapter
	private final Map<String, List<Filter>> m_nodeTofilterMap;		// map node id to filter list
	private final Map<String, IDataRowIterator> m_nodeToPropertiesMap;	// map node id to properties
	private final Map<String, String> m_tableNameContextIdMap;	// map table to context id
	/**
	 * Model input schemas keyed by table/node id, read once in the constructor and used both to
	 * build caches and to type filter values.
	 */
	private final Map<String, ScoreDataRowFormat> m_inputFormat;
	/**
	 * Idle workers available for reuse; execute takes one out and always puts it back, and release
	 * empties it.
	 */
	private final Queue<IScoreProviderWorker> m_workers;
	/**
	 * Consulted only by getInputFormat, for nodes that have no model input schema.
	 */
	private final AccessPlan m_accessPlan;

	/**
	 * Constructs a new IDataAdapter for a given IScoreProviderConfigurationMultipleInput
	 * @throws AnalyticDataServiceException
	 */
	public ScoreProviderAdapter(IScoreProviderConfigurationMultipleInput config,
	                            Map<String,IDataAdapter> tableToDataMap,
	                            Map<String,List<Filter>> nodeTofilterMap,
								Map<String,IDataRowIterator> nodeToPropertiesMap,
								Map<String,String> tableNameContextIdMap,
	                            AccessPlan accessPlan) throws AnalyticDataServiceException {
		m_scoreConfig = config;
		m_tableToDataMap = tableToDataMap;
		m_nodeTofilterMap = nodeTofilterMap;
		m_nodeToPropertiesMap = nodeToPropertiesMap;
		m_tableNameContextIdMap = tableNameContextIdMap;
		m_accessPlan = accessPlan;
		try {
			// A failure to read the schemas is rethrown as an AnalyticDataServiceException, so the
			// adapter is never built without them.
			m_inputFormat = config.getModelInputSchemas();
		} catch (ScoreProviderException e) {
			throw new AnalyticDataServiceException(e.getScoringMessage());
		}
		m_workers = new ConcurrentLinkedQueue<IScoreProviderWorker>();
	}

	/**
	 * Builds the output format, fills an input cache, then scores it on a worker taken from the
	 * pool. Per-table iterators opened while filling the cache are kept in rowIterators and
	 * released only after scoring, because the cache reads from them.
	 */
	@Override
	public IDataServiceRowIterator execute(Collection<String> fields, List<String> keyFields, IDataRowIterator keyFieldValues, Map<String,IDataRowIterator> contextData) throws AnalyticDataServiceException {
		//get a worker for the search
		IScoreProviderWorker worker = null;
		ArrayList<IDataServiceRowIterator> rowIterators = new ArrayList<IDataServiceRowIterator>();
		try {
			ScoreDataRowFormat outputFormat;
			ScoreDataRowFormat modelOutputSchema = m_scoreConfig.getModelOutputSchema();
			//if the caller provided a list of return items then keep only those in outputSchema
			if(fields != null) {
				outputFormat = new ScoreDataRowFormat();
				for(String field : fields) {
					ScoreDataItemFormat itemFormat = modelOutputSchema.getItemFormat(field);
					outputFormat.addRowItem(itemFormat);
				}
			} else {
				//no filtering needed
				outputFormat = modelOutputSchema;
			}

			IScoreDataCache scoreDataCache;
			// Key values select the per-table adapter path; without them the cache reads the
			// context data as is.
			if(keyFieldValues != null) {
				//column and row filter for caller
				scoreDataCache = createDataCache(keyFieldValues, contextData, rowIterators);
			} else {
				//uses request/context and property replacement
				scoreDataCache = createContextDataCache(contextData);
			}
			//execute the request
			ScoreRecord scoreRecord = new ScoreRecord(scoreDataCache, outputFormat);
			// A new worker is created only when no idle one is queued, so the pool grows to the
			// highest number of concurrent calls.
			worker = m_workers.poll();
			if(worker == null) {
				worker = m_scoreConfig.createWorker();
			}
			worker.getScore(scoreRecord);
			return new ScoreProviderRowIterator(scoreRecord.getModelOutputBundle().getDataRows());
		} catch (ScoreProviderException e) {
			throw new AnalyticDataServiceException(e.getScoringMessage(), e);
		} catch (MissingDataException e) {
			throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.MISSING_DATA), e);
		} catch (RuntimeException e) {
			// Runtime exceptions that wrap an AnalyticDataServiceException are unwrapped, so
			// callers get the checked exception; any other runtime exception passes through
			// unchanged.
			Throwable cause = e.getCause();
			if (cause instanceof AnalyticDataServiceException) {
				Logger.getLogger(getClass()).debug(e.getMessage(), e);
				throw (AnalyticDataServiceException) cause;
			} else {
				throw e;
			}
		} finally {
			// The worker returns to the pool on success and on failure alike.
			if(worker != null) {
				m_workers.offer(worker);
			}
			for(IDataServiceRowIterator iter : rowIterators) {
				iter.release();
			}
		}
	}

	/**
	 * Releases every idle worker through the configuration; a failure is logged and the loop goes
	 * on. A worker still held by a running execute is not released here, because it is queued
	 * again only after that call finishes.
	 */
	@Override
	public void release() {
		IScoreProviderWorker worker;
		while((worker = m_workers.poll()) != null) {
			try {
				m_scoreConfig.releaseWorker(worker);
			} catch (ScoreProviderException e) {
				Logger.getLogger(getClass()).warn(e);
			}
		}
	}

	/**
	 * Gives each cache table the context iterator whose id is mapped to that table's name in
	 * m_tableNameContextIdMap.
	 */
	private IScoreDataCache createContextDataCache(Map<String,IDataRowIterator> contextData) {
		ScoreDataCacheImpl impl = new ScoreDataCacheImpl(m_inputFormat);
		for (Entry<String, ScoreDataCacheTableImpl> entry : impl.getScoreDataCacheTablesImpl().entrySet()) {
			IDataRowIterator data = contextData.get(m_tableNameContextIdMap.get(entry.getKey()));
			entry.getValue().setRequestInput(data);
		}
		return impl;
	}

	/**
	 * Works in two passes. First it builds key filters for every node that has a data adapter.
	 * Then it runs each cache table's adapter with its filter and the table's field names, and
	 * adds each result to toRelease.
	 */
	private IScoreDataCache createDataCache(IDataRowIterator keyFieldValues, Map<String, IDataRowIterator> contextData, List<IDataServiceRowIterator> toRelease) throws AnalyticDataServiceException {
		Map<String, KeyValueRowIterator> nodeToDataMap = new HashMap<>();
		for(String node : m_tableToDataMap.keySet()) {
			// A node already loaded is skipped; this happens when an earlier node's REFERENCE
			// filter loaded it recursively.
			if(nodeToDataMap.containsKey(node)) {
				continue;
			}
			KeyValueRowIterator kvri = loadOverrideData(node, keyFieldValues, nodeToDataMap, contextData);		// load data for node (filtered based on node id)
			nodeToDataMap.put(node, kvri);
		}
		ScoreDataCacheImpl impl = new ScoreDataCacheImpl(m_inputFormat);	// load data for each table

		for (Entry<String, ScoreDataCacheTableImpl> entry : impl.getScoreDataCacheTablesImpl().entrySet()) {
			List<String> tableFields = new ArrayList<String>();
			for(ScoreDataItemFormat itemFormat : entry.getValue().getInputDataFormat().getRowFormat()) {
				tableFields.add(itemFormat.getName());
			}
			String nodeID = entry.getKey();
			IDataRowIterator dataRowIterator = m_nodeToPropertiesMap.get(nodeID);	// node properties
			if (dataRowIterator != null){
				// The node's properties are rewound and put under "property" in the shared context
				// map. The entry is replaced only for nodes that have properties, so a table
				// without properties still sees the entry of the last table that had some.
				dataRowIterator.reset();
				contextData.put("property", dataRowIterator);
			}
			KeyValueRowIterator kvri = nodeToDataMap.get(nodeID);
			// With no key filter for the table, null is passed both as the key field list and as
			// the key values.
			IDataServiceRowIterator data = m_tableToDataMap.get(nodeID).execute(
					tableFields,
					kvri == null ? null : kvri.getFields(),
					kvri,
					contextData);
			// The iterator is added to toRelease before it is wired into the cache, so execute
			// releases it even if a later table fails.
			toRelease.add(data);
			entry.getValue().setRequestInput(data);
		}
		return impl;
	}

	/**
	 * Builds the key-value filter for one node. The filter comes from the node's context data when
	 * the node has no filters but does have a context id, and from its filter list when it has
	 * filters. A node with neither is an error.
	 */
	private KeyValueRowIterator loadOverrideData(String node, IDataRowIterator keyFieldValues, Map<String,KeyValueRowIterator> nodeToDataMap, Map<String,IDataRowIterator> contextData) throws AnalyticDataServiceException {
		try {
			KeyValueRowIterator kvri = new KeyValueRowIterator();
			List<Filter> filters = m_nodeTofilterMap.get(node);
			String contextId = m_tableNameContextIdMap.get(node);
			if(filters == null && contextId != null) {
				//table received no filter so member data will be used (request data, context data), and finally generated property data
				IDataRowIterator contextRowIterator = contextData.get(contextId);
				if (contextRowIterator != null) {
					// The context rows are rewound and scanned again for each input item; for
					// example, two rows and items "id" and "age" give two lists of two values
					// each, stored under (node, item).
					for (ScoreDataItemFormat item : getInputFormat(node)) {
						contextRowIterator.reset();
						List<Value> values = new ArrayList<>();
						for (IDataRow row : contextRowIterator) {
							Value value = row.getValue(item.getName());
							PevDataType dataType = item.getDataType();
							addValue(values, value, dataType);
						}
						kvri.put(node, item.getName(), values);
					}
				} else {
					// With no context data, the caller's keys are reused only when they are
					// already a KeyValueRowIterator; otherwise the filter stays empty.
					if(keyFieldValues instanceof KeyValueRowIterator) {
						kvri = (KeyValueRowIterator) keyFieldValues;
					}
				}
			} else if(filters != null){
				for(Iterator<Filter> iterator = filters.iterator(); iterator.hasNext();){
					Filter filter = iterator.next();
					PevDataType dataType = getDataType(node, filter.getName());
					switch (filter.getType()) {
						case CONSTANT:
							//static filter data
							kvri.put(filter.getName(), filter.getValue(), dataType);
							break;
						case REFERENCE:
							//reference to data of different node
							KeyValueRowIterator nodeRowIterator = nodeToDataMap.get(filter.getNodeId());
							if (nodeRowIterator == null) {
								nodeRowIterator = loadOverrideData(filter.getNodeId(), keyFieldValues, nodeToDataMap, contextData);
								nodeToDataMap.put(filter.getNodeId(), nodeRowIterator);
							}
							List<Value> values = new ArrayList<>();
							// Runs the referenced node's adapter for all fields and collects the
							// column named by filter.getValue() from each row. The values are
							// typed by this node's field, not by the referenced one.
							IDataServiceRowIterator data = m_tableToDataMap.get(filter.getNodeId()).execute(
									null,
									nodeRowIterator.getFields(),
									nodeRowIterator,
									contextData);
							try {
								data.reset();
								for (IDataRow row : data) {
									Value value = row.getValue(filter.getValue());
									addValue(values, value, dataType);
								}
							} finally {
								data.release();
							}
							kvri.put(filter.getNodeId(), filter.getName(), values);
							break;
						case PARAMETER:
							//reference to the provided request data
							keyFieldValues.reset();
							values = new ArrayList<>();
							String keyFieldName = filter.getNodeId() + '\t' + filter.getValue();
							for (IDataRow row : keyFieldValues) {
								Value value = row.getValue(keyFieldName);
								addValue(values, value, dataType);
							}
							kvri.put(PARAMETER_NODE_ID, filter.getName(), values);
							break;
						default:
							throw new UnsupportedOperationException();
					}
				}
			} else {
				// This is reached only when a node has neither filters nor a context id.
				throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.INVALID_FILTER_REFERENCE, new Object[]{contextId, node}));
			}
			return kvri;
		} catch (ValueException e) {
			throw new AnalyticDataServiceException(e.getScoringMessage(), e);
		} catch (RuntimeException e) {
			Throwable cause = e.getCause();
			if (cause instanceof AnalyticDataServiceException) {
				Logger.getLogger(getClass()).debug(e.getMessage(), e);
				throw (AnalyticDataServiceException) cause;
			} else {
				throw e;
			}
		}
	}

	/**
	 * Derives the input format for the given node, from the model input schemas or else from the
	 * terminal and source nodes of the access plan's data sources
	 * @param node The id of the node the input format is required for
	 * @return A list of ScoreDataItemFormat items defining input format
	 */
	private List<ScoreDataItemFormat> getInputFormat(String node) throws AnalyticDataServiceException {
		ScoreDataRowFormat scoreDataRowFormat = m_inputFormat.get(node);
		if(scoreDataRowFormat != null) {
			return scoreDataRowFormat.getRowFormat();
		}
		// The search runs over the data sources in order, checking the terminal node before the
		// source nodes; the first node id that matches supplies the fields, with each storage type
		// mapped by DataSourcingProvider.getDataType.
		for(DataSource ds : m_accessPlan.getDataSource()) {
			StreamTerminalNode stn = ds.getDataBranch().getStreamTerminalNode();
			if(stn.getNodeId().equals(node)){
				ArrayList<ScoreDataItemFormat> dataItems = new ArrayList<>();
				for(StreamNodeField field : stn.getStreamNodeField()) {
					dataItems.add(new ScoreDataItemFormat(field.getName(), "", DataSourcingProvider.getDataType(field.getStorage()), false));
				}
				return dataItems;
			}
			for(StreamSourceNode ssn : ds.getDataBranch().getStreamSourceNode()) {
				if(ssn.getNodeId().equals(node)){
					ArrayList<ScoreDataItemFormat> dataItems = new ArrayList<>();
					for(StreamNodeField field : ssn.getStreamNodeField()) {
						dataItems.add(new ScoreDataItemFormat(field.getName(), "", DataSourcingProvider.getDataType(field.getStorage()), false));
					}
					return dataItems;
				}
			}
		}
		// Reached when neither the schemas nor the access plan know the node.
		throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.CLASS_NOT_FOUND, new Object[]{node}));
	}

	/**
	 * A missing or nil value becomes a typed null. Any other value is converted to dataType
	 * through its string form, so a value that doesn't parse as that type raises ValueException.
	 */
	private void addValue(List<Value> values, Value value, PevDataType dataType) throws ValueException {
		if(value == null || value.isNil()) {
			values.add(ValueHelper.getValue(dataType, null));		//adds null value
		} else {
			values.add(ValueHelper.getValue(dataType, value.stringValue()));
		}
	}

	/**
	 * Falls back to STRING when the node has no model schema or the field is not in it, as with
	 * nodes known only from the access plan.
	 */
	private PevDataType getDataType(String node, String field) {
		ScoreDataRowFormat rowFormat = m_inputFormat.get(node);
		if(rowFormat != null) {
			ScoreDataItemFormat itemFormat = rowFormat.getItemFormat(field);
			if(itemFormat != null) {
				return itemFormat.getDataType();
			}
		}
		return PevDataType.STRING;
	}

	/**
	 * Implementation of IDataServiceRowIterator that wraps a List&lt;ScoreDataRow&gt; result bundle
	 */
	static final class ScoreProviderRowIterator implements IDataServiceRowIterator {
		private final List<ScoreDataRow> m_dataRows;
		/**
		 * Index of the next row to return.
		 */
		private int m_position;

		ScoreProviderRowIterator(List<ScoreDataRow> dataRows){
			m_dataRows = dataRows;
			m_position = 0;
		}

		@Override
		public void release() {
		}

		/**
		 * Rewinds to the first row. Because iterator() returns this object, a second for-each
		 * continues from the current position unless reset is called first.
		 */
		@Override
		public void reset() {
			m_position = 0;
		}

		@Override
		public boolean hasNext() {
			if(m_position < m_dataRows.size()) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public IDataRow next() {
			// Calling next past the end fails in List.get rather than in this class.
			final ScoreDataRow row = m_dataRows.get(m_position++);
			// The row view reads lazily from the wrapped ScoreDataRow.
			return new IDataRow() {
				@Override
				public Value getValue(String columnName) {
					return row.getValue(columnName);
				}
			};
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Iterator<IDataRow> iterator() {
			return this;
		}
	}

}
