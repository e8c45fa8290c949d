package com.qualara.adv.internal.dataService;

import com.qualara.adv.Copyright;
import com.qualara.adv.dataService.AnalyticDataServiceException;
import com.qualara.adv.dataService.IDataAdapter;
import com.qualara.adv.dataService.IDataServiceRowIterator;
import com.qualara.adv.derivedattr.ilog.parse.dsl.AoDSLParserManager;
import com.qualara.adv.internal.derivedattr.ilog.parse.dsl.AoVocProvider;
import com.qualara.adv.schema.jaxb.AccessPlan;
import com.qualara.adv.schema.jaxb.AccessPlanType;
import com.qualara.adv.schema.jaxb.AnalyticDataView;
import com.qualara.adv.schema.jaxb.DataBranch;
import com.qualara.adv.schema.jaxb.DataSource;
import com.qualara.adv.schema.jaxb.Filter;
import com.qualara.adv.schema.jaxb.Input;
import com.qualara.adv.schema.jaxb.RequestInputRow;
import com.qualara.adv.schema.jaxb.RequestInputTable;
import com.qualara.adv.schema.jaxb.SourceNodeOverride;
import com.qualara.adv.schema.jaxb.StreamSourceNode;
import com.qualara.data.service.multipleinput.IDataRow;
import com.qualara.data.service.multipleinput.IDataRowIterator;
import com.qualara.data.service.value.Value;
import com.qualara.pev.schema.types.PevDataType;
import com.qualara.scoring.ScoringMessage;
import com.qualara.scoring.provider.record.ScoreDataItemFormat;
import com.qualara.scoring.provider.record.ScoreDataRowFormat;
import com.qualara.scoring.provider.record.ValueException;
import com.qualara.scoring.provider.record.ValueHelper;
import com.qualara.security.access.AccessChecker;
import com.qualara.security.access.AccessCheckerFactory;
import com.qualara.security.core.Subject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class can be used to return a {@link IDataRowIterator}  based on the specified 
 * data access plan. The object has two constructors: one sources data through a
 * real time data access plan, the other through a single source node override.
 * 
 * <p>
 * After obtaining the {@link IDataRowIterator} the <code>getValue</code>
 * method of each returned row can be called in order to obtain the values of the
 * fields in the previewed data.
 */
@Copyright("\r\n\r\nLicensed Materials - Property of Example Corp.\r\n\r\nExample Corp. Products: Collaboration and Deployment Services\r\n\r\n\u00a9 Copyright Example Corp. 2013, 2016\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Example Corp.\r\n\r\n")
public class DataPreviewer {

	
	/**
	 * The Analytic Data View object.
	 */
	private AnalyticDataView m_dataView;
	
	/**
	 * The AccessPlan to be used to source the data.
	 */
	private AccessPlan m_plan;
	
	/**
	 * Used for loading and processing values that effect data selection.
	 */
	private DataSourcingProvider m_provider;
	
	/**
	 * Item formats, per input context, specifying values needed to select data.
	 */
	private HashMap<String, ScoreDataRowFormat> m_parameters = new HashMap<String, ScoreDataRowFormat>();

	/**
	 * Descriptions of input contexts, specifying values needed to select data.
	 */
	private HashMap<String, String> m_descriptions = new HashMap<String, String>();

	/**
	 * Attributes being requested.
	 */
	private List<String> m_attributes;
	
	
	/**
	 * Constructs a DataPreviewer from an AnalyticDataView and filtering specifications.
	 * 
	 * @param ads the AnalyticDataView
	 * @param dataAccessPlan the name of the AccessPlan to be used to source the data.
	 * @param classId the name of the Data Class being requested.
	 * @param attributes either the names of the requested attributes, or the requested outcomes.
	 * @throws AnalyticDataServiceException 
	 */
	public DataPreviewer(AnalyticDataView ads, String dataAccessPlan, String classId, List<String> attributes) throws AnalyticDataServiceException {
		// The view and attributes must be set before init, which reads both to build the parser
		// and find referenced tables.
		m_dataView = ads;
		m_attributes = attributes;
		init(dataAccessPlan, classId);
	}


	/**
	 * Constructs a DataPreviewer from a source node override.
	 * 
	 * @param override The source node override.
	 * @throws AnalyticDataServiceException 
	 */
	public DataPreviewer(SourceNodeOverride override) throws AnalyticDataServiceException {
		// A null source node id is replaced here, before it is copied onto the stream source node
		// built below.
		if (override.getFromNodeID() == null)
			override.setFromNodeID("");
		
        // Wraps the override in a data source holding one override and one stream source node with
        // the same node id, so appendParameters finds that node.
        DataSource dataSource = new DataSource();
        dataSource.setDataBranch(new DataBranch());
        dataSource.getDataBranch().getSourceNodeOverride().add(override);
        
        StreamSourceNode sourceNode = new StreamSourceNode();
        sourceNode.setNodeId(override.getFromNodeID());
        dataSource.getDataBranch().getStreamSourceNode().add(sourceNode);

		// m_plan and m_attributes stay null here, so previewOutput, which reads m_plan, cannot run
		// on such an instance. previewSource needs only m_provider.
		m_provider = new DataSourcingProvider(dataSource, null);
		appendParameters(dataSource, m_provider);
	}
	
	
	/**
	 * Returns the request parameters for all source nodes.
	 * 
	 * @return <code>Map<String, ScoreDataRowFormat></code> a map of item formats, 
	 * 			per input context, specifying values needed to select data.
	 */
	public Map<String, ScoreDataRowFormat> getRequestDataFormat() {
		// Returns the live map, not a copy, so caller changes affect this previewer.
		return m_parameters;
	}
	
	
	/**
	 * Returns the descriptions for all source nodes.
	 * 
	 * @return <code>Map<String, String></code> a map of table description, 
	 * 			per input context, specifying values for table description.
	 */
	public Map<String, String> getTableDescriptions() {
		return m_descriptions;
	}
	
	
	/**
	 * Returns a {@link IDataRowIterator}  object of the data source based on
	 * this <code>Plan</code>
	 *
	 *
	 * @param subject the <code>Subject</code> of the session
	 * @param inputTables the <code>List</code> of input {@link RequestInputTable} objects, each of which specifies an input context and item values.
	 * @return the <code>IDataRowIterator</code> object   
	 * @throws AnalyticDataServiceException
	 */
	public IDataRowIterator previewOutput(Subject subject, List<RequestInputTable> inputTables) throws AnalyticDataServiceException {
        // Restricted principals get an empty result before any adapter is created.
        AccessChecker accessChecker = AccessCheckerFactory.createAccessChecker();
        if (accessChecker.isRestrictedPrincipal(subject)) {
            return new EmptyDataServiceRowIterator();
        }
		
		// Maps each source node id to the class id plus its position within its data source, and
		// the terminal node id to the bare class id. For class "Cust" with source nodes A and B: A
		// to "Cust_0", B to "Cust_1", terminal to "Cust". A node id repeated in a later data
		// source overwrites the earlier entry.
		HashMap<String, String> nodeIdContextNameMap = new HashMap<String, String>();
		for (DataSource ds : m_plan.getDataSource()) {
			int pos = 0;
			for (StreamSourceNode source : ds.getDataBranch().getStreamSourceNode()) {
				nodeIdContextNameMap.put(source.getNodeId(), ds.getClassId() + '_' + pos++);
			}
			nodeIdContextNameMap.put(ds.getDataBranch().getStreamTerminalNode().getNodeId(), ds.getClassId());				
		}
		
		// Parameter keys are node ids. Each becomes its context name where one is known, otherwise
		// the node id is passed through unchanged. Order follows HashMap iteration.
		List<String> tables = new ArrayList<String>();
		for (String nodeId : m_parameters.keySet()) {
			String contextId = nodeIdContextNameMap.get(nodeId);
			tables.add(contextId == null ? nodeId : contextId);
		}
		
		
		KeyValueRowIterator key = new KeyValueRowIterator();
		IDataAdapter simAdapter = null;
		try{
			simAdapter = m_provider.createDataAdapter(subject, m_attributes, tables);

			Map<String, IDataRowIterator> contextData = new HashMap<String, IDataRowIterator>();

			for (RequestInputTable inputTable : inputTables) {
				IDataRowIterator data = new RequestInputTableRowIterator(inputTable.getRequestInputRow());
				// Input tables are named by node id but stored under their context name. An
				// unknown name maps to the null key, and each later unknown name replaces the
				// earlier one.
				contextData.put(nodeIdContextNameMap.get(inputTable.getName()), data);
				 ScoreDataRowFormat keyFields = m_parameters.get(inputTable.getName());
				 // Tables without parameters still supply context data but add no key values.
				 if (keyFields == null) continue;
				 for (ScoreDataItemFormat item : keyFields.getRowFormat()) {
					 ArrayList<Value> keyValues = new ArrayList<Value>();
					 String itemName = item.getName();
					 // Every item walks the same rows again, so the iterator must be rewound
					 // first. Without this, the second item would get an empty value list.
					 data.reset();
					 for (IDataRow row : data) {
						 keyValues.add(row.getValue(itemName));
					 }
					 // The key field name is table and item joined by a tab, e.g. "n1\tid".
					 key.put(inputTable.getName(), inputTable.getName() + '\t' + itemName, keyValues);
				 }
			}
			
			return simAdapter.execute(null, key.getFields(), key, contextData);
		}finally{
			// The adapter is released on every path, including after execute returns.
			if(simAdapter != null){
				simAdapter.release();
			}
		}
	}
	

	/**
	 * Returns a {@link IDataRowIterator}  object of the data source based on
	 * this <code>Plan</code>
	 *
	 * @param subject the <code>Subject</code> of the session
	 * @param sourceId the id of the source node from which data is retrieved.
	 * @param fieldNames the names of the input columns required in the output.
	 * @param inputTables the <code>List</code> of input {@link RequestInputTable} objects, each of which specifies an input context and item values.
	 * @return the {@link IDataRowIterator}  object   
	 * @throws AnalyticDataServiceException
	 */
	public IDataRowIterator previewSource(Subject subject, String sourceId, List<String> fieldNames, List<RequestInputTable> inputTables) throws AnalyticDataServiceException {
        AccessChecker accessChecker = AccessCheckerFactory.createAccessChecker();
        if (accessChecker.isRestrictedPrincipal(subject)) {
            return new EmptyDataServiceRowIterator();
        }
		
		
		HashMap<String, IDataRowIterator> nodeToDataMap = new HashMap<String, IDataRowIterator>();
		
		HashMap<String, IDataRowIterator> contextData = new HashMap<String, IDataRowIterator>();
		
		for (RequestInputTable inputTable : inputTables) {
			// Unlike previewOutput, context data here is keyed by the raw input table name.
			contextData.put(inputTable.getName(), new RequestInputTableRowIterator(inputTable.getRequestInputRow()));
		}
		
		IDataAdapter dataAdapter;
		// Context-data sources are served from the supplied inputs; other sources go through the
		// provider's adapter.
		if (m_provider.isContextData(sourceId))
			dataAdapter = new ContextDataAdapter(sourceId);
		else
			dataAdapter = m_provider.createDataAdapter(subject, sourceId, contextData, "property");
	
		KeyValueRowIterator kvri = new KeyValueRowIterator();

		SourceNodeOverride sno = m_provider.getOverride(sourceId);
		
		if (sno != null) {
			for (Filter filter : sno.getFilter()) {
				switch (filter.getType()) {
					case CONSTANT :
						// Constant filter values are always typed as STRING.
						kvri.put(filter.getName(), filter.getValue(), PevDataType.STRING);
						break;

					// values taken from a column of another source node's data
					case REFERENCE :
						IDataRowIterator nodeRowIterator = nodeToDataMap.get(filter.getNodeId());
						if (nodeRowIterator == null)
							nodeRowIterator = previewSource(subject, filter.getNodeId(), null, inputTables);
						// getColumnValues rewinds the iterator afterwards, so it can be read
						// again.
						kvri.put(filter.getNodeId(), filter.getName(), getColumnValues(nodeRowIterator, filter.getValue()));
						break;

					// values taken from a column of the supplied input tables
					case PARAMETER :
						// The filter's node id must name one of the supplied input tables;
						// otherwise getColumnValues receives null.
						IDataRowIterator inputTable = contextData.get(filter.getNodeId());
						kvri.put(filter.getNodeId(), filter.getName(), getColumnValues(inputTable, filter.getValue()));
						break;

					default :
						throw new UnsupportedOperationException();
				}
			}
		}
		
		return dataAdapter.execute(fieldNames, kvri.getFields(), kvri, contextData);
	}

	
	/**
	 * Initialize the attributes of the request data.
	 */
	private void init(String dataAccessPlan, String classId) throws AnalyticDataServiceException {

		AoDSLParserManager parser;
		try {
			// The parser is built before the plan lookup. A grammar load failure surfaces as
			// ERROR_GENERATING_GRAMMAR.
			parser = new AoDSLParserManager(this.getClass().getClassLoader(), new AoVocProvider(m_dataView));
		}
		catch (IOException e) {
			throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.ERROR_GENERATING_GRAMMAR));
		}
		
		for (AccessPlan accessPlan : m_dataView.getAccessPlan()) {
			// Plan names match case-sensitively, and the first plan with the name decides. If that
			// plan is not real time, the call throws at once without checking later plans of the
			// same name.
			if (!accessPlan.getName().equals(dataAccessPlan))
				continue;
			
			if (accessPlan.getType() != AccessPlanType.REAL_TIME )
				throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.INVALID_PLAN_TYPE));

			m_plan = accessPlan;
			break;
		}

		// A missing plan is reported with the same message as a wrong plan type.
		if (m_plan == null)
			throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.INVALID_PLAN_TYPE));
		
		for (DataSource dataSource : m_plan.getDataSource()) {
			if (classId.equals(dataSource.getClassId())) {
		        m_provider = new DataSourcingProvider(dataSource, m_dataView);
				appendParameters(dataSource, m_provider);
				break;
			}
		}
		// A class with no data source in the plan has nothing to preview.
		if (m_provider == null)
			throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.CLASS_NOT_FOUND, new Object[]{classId}));
		
		// Parameters also come from other data classes the attributes reference. Their providers
		// are used only to collect parameters and are not kept. The requested class is skipped
		// because it was added above.
		for (String table : m_provider.getReferencedTables(parser, m_attributes, false)) {
			if (table.equals(classId))
				continue;
			
			for (DataSource childSource : m_plan.getDataSource()) {
				if (childSource.getClassId().equals(table)) {
					DataSourcingProvider childDsp = new DataSourcingProvider(childSource, m_dataView);
					appendParameters(childSource, childDsp);
					break;
				}
			}
		}
	}

	
	/**
	 * Add parameters sourced from a data source.
	 * 
	 * @param dataSource The data source being processed.
	 * @param dsp The data sourcing provider used to source the data.
	 * @throws AnalyticDataServiceException 
	 */
	private void appendParameters(DataSource dataSource, DataSourcingProvider dsp) throws AnalyticDataServiceException {

		for (StreamSourceNode sourceNode : dataSource.getDataBranch().getStreamSourceNode()) {
			String inputNode = sourceNode.getNodeId();
			// Context-data nodes contribute their row format and description directly. For other
			// nodes, the provider adds filter parameters into both maps. Entries are keyed by node
			// id, so a repeated id overwrites.
			if (dsp.isContextData(inputNode)) {
				m_parameters.put(inputNode, dsp.getContextDataRowFormat(inputNode));
				m_descriptions.put(inputNode, dsp.getTableDescription(inputNode));
			}
			else
				dsp.appendFilterParameters(null, m_parameters, inputNode, m_descriptions);
		}
	}
	
	
	/**
	 * Retrieves the values from a single column in an IDataRowIterator
	 * 
	 * @param rowIterator the {@link IDataRowIterator} from which to retrieve values
	 * @param column the name of the required column
	 * @return the list of values in the specified column 
	 */
	private List<Value> getColumnValues(IDataRowIterator rowIterator, String column) {
		
		// Reads from the iterator's current position and rewinds only afterwards, so callers must
		// pass an iterator at its start. A row without the column adds whatever getValue returns,
		// which may be null.
		List<Value> values = new ArrayList<Value>();
		
		for (IDataRow row : rowIterator)
			values.add(row.getValue(column));
		rowIterator.reset();
		
		return values;
	}

	
	/**
	 * The data service iterator for RequestInputRow objects.
	 */
	final static class RequestInputTableRowIterator implements IDataServiceRowIterator {

		/**
		 * The input rows.
		 */
		private final List<RequestInputRow> m_data;

		
		/**
		 * Instantiates a new request input table row iterator
		 * 
		 * @param data the input rows
		 */
		public RequestInputTableRowIterator(List<RequestInputRow> data) {
			// Rows are held by reference. iterator() returns this, so every loop over the object
			// shares one cursor and must be preceded by reset.
			m_data = data;
		}

		
		private int m_row = 0;
		
		
		/* (non-Javadoc)
		 * @see com.qualara.data.service.multipleinput.IDataRowIterator#reset()
		 */
		@Override
		public void reset() {
			m_row = 0;
				
		}

		
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.qualara.data.service.multipleinput.IDataRowIterator#hasNext()
		 */
		@Override
		public boolean hasNext() {
			if (m_row < m_data.size())
				return true;
			return false;
		}

		
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.qualara.data.service.multipleinput.IDataRowIterator#next()
		 */
		@Override
		public IDataRow next() {
			
			// Calling next past the end fails in List.get; callers check hasNext first. The row
			// keeps its own inputs, so it stays readable after further next or reset calls.
			final List<Input> inputs = m_data.get(m_row++).getInput();
			
			return new IDataRow() {
				
				@Override
				public Value getValue(String columnName) {
					try {
						for (Input input : inputs) {
							// Linear search; the first input with a matching name wins. Values are
							// always converted as STRING, and an absent column yields null.
							if ( input.getName().equals(columnName) ) {
								return ValueHelper.getValue(PevDataType.STRING, input.getValue());
							}
						}
						return null;
					} catch (ValueException e) {
						// The conversion failure is rethrown unchecked.
						throw new NumberFormatException(e.getMessage());
					}
				}
			};
		}

		
		/* (non-Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		
		/* (non-Javadoc)
		 * @see java.lang.Iterable#iterator()
		 */
		@Override
		public Iterator<IDataRow> iterator() {
			return this;
		}

		
		/* (non-Javadoc)
		 * @see com.qualara.data.service.multipleinput.IDataRowIterator#release()
		 */
		@Override
		public void release() {}
	}
}
