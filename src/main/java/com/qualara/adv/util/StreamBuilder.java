package com.qualara.adv.util;

import com.ibm.bdsl.runtime.DSLSemanticTree;
import com.qualara.adv.Copyright;
import com.qualara.adv.derivedattr.DerivedAttrException;
import com.qualara.adv.derivedattr.ilog.parse.dsl.AoDSLParserManager;
import com.qualara.adv.internal.dataService.DataServiceText;
import com.qualara.adv.internal.derivedattr.binding.VariableDeclaration;
import com.qualara.adv.internal.derivedattr.ilog.parse.dsl.AoVocProvider;
import com.qualara.adv.schema.jaxb.AccessPlan;
import com.qualara.adv.schema.jaxb.AccessPlanType;
import com.qualara.adv.schema.jaxb.AnalyticDataView;
import com.qualara.adv.schema.jaxb.BaseMemberAttribute;
import com.qualara.adv.schema.jaxb.BomClassType;
import com.qualara.adv.schema.jaxb.BomEntry;
import com.qualara.adv.schema.jaxb.DataBranch;
import com.qualara.adv.schema.jaxb.DataSource;
import com.qualara.adv.schema.jaxb.DerivedMemberAttribute;
import com.qualara.adv.schema.jaxb.FieldToAttributeMapping;
import com.qualara.adv.schema.jaxb.Filter;
import com.qualara.adv.schema.jaxb.Relationship;
import com.qualara.adv.schema.jaxb.SourceNodeOverride;
import com.qualara.adv.schema.jaxb.SourceNodeType;
import com.qualara.adv.schema.jaxb.StreamNodeMetadata;
import com.qualara.adv.schema.jaxb.StreamSourceNode;
import com.qualara.psapi.PredictiveServerException;
import com.qualara.psapi.data.Column;
import com.qualara.psapi.data.DataModel;
import com.qualara.psapi.session.Session;
import com.qualara.psapi.task.Task;
import com.qualara.psapi.transform.InitialProcessor;
import com.qualara.psapi.transform.Processor;
import com.qualara.psapi.transform.ProcessorDiagram;
import com.qualara.psapi.transform.ProcessorFilter;
import com.qualara.psapi.transform.ProcessorStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Assembles an Analytic Dataview as a stream suitable for use by the model scoring API.
 */

@Copyright("\r\n\r\nLicensed Materials - Property of Example Corp.\r\n\r\nExample Products: Data Services\r\n\r\n\u00a9 Copyright Example Corp. 2013, 2016\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Example Corp.\r\n\r\n")
public class StreamBuilder
{
	private final IContentRetriever m_contentRetriever;
	private final Session m_session;
	private final AnalyticDataView m_ads;
	private final AoDSLParserManager m_parser;
	private NameMapperImpl m_nameMapper;
	private String m_xomDataFieldName = null;

	/**
	 * Rejects a null ADS, a missing data model or an empty BOM entry list before the parser is
	 * built from the ADS.
	 */
	public
	StreamBuilder(IContentRetriever contentRetriever,
		Session session,
		AnalyticDataView ads) throws IOException, DerivedAttrException
	{
		m_contentRetriever = contentRetriever;
		m_session = session;
		m_ads = ads;
		if (ads == null || ads.getDataModel() == null || ads.getDataModel().getBomEntry().isEmpty() == true)
			throw new DerivedAttrException("$$analyticdataview/ErrorReadingBOM", new String[] {Objects.toString(ads)});

		m_parser = new AoDSLParserManager(getClass().getClassLoader(),new AoVocProvider(ads));
		m_nameMapper = new NameMapperImpl();
	}
	
	/**
	 * A non-null name turns on xomData: related tables are added, the xomData hierarchy is built,
	 * and the field is added to the output.
	 */
	public void setXOMDataField(String fieldName)
	{
		m_xomDataFieldName = fieldName;
	}

	/**
	 * Generate the stream.
	 * 
	 * @param dataSource
	 * @param attributes
	 * @param omitSourceStream
	 * @param classIdMap
	 * @return stream data
	 * @throws IOException
	 * @throws PredictiveServerException
	 * @throws DerivedAttrException
	 */
	@Deprecated
	public InputStream
	generate(DataSource dataSource,
		Collection<String> attributes,
		boolean omitSourceStream,
		Map<String, String> classIdMap)
		throws IOException, PredictiveServerException, DerivedAttrException
	{
		Map<String, Map<String, String>> nodeMapping = new HashMap<String, Map<String, String>>();
		InputStream result = generate(dataSource, attributes, nodeMapping, omitSourceStream, classIdMap);
		
		// Remap the source nodes for the upstream datasources
		AccessPlan plan = getAccessPlan(dataSource);
		// Rewrites the access plan held by this ADS so that source node ids, override ids and
		// filter node ids refer to the node ids in the generated stream. nodeMapping is classId to
		// old node id to new node id.
		for (DataSource ds : plan.getDataSource())
		{
			String classId = ds.getClassId();
			Map<String, String> dataSourceMapping = nodeMapping.get(classId);
			if (dataSourceMapping != null)
			{
				for (StreamSourceNode ssn : ds.getDataBranch().getStreamSourceNode())
				{
					String newNodeId = dataSourceMapping.get(ssn.getNodeId());
					if (newNodeId != null)
						remapSourceNode(plan, ssn, classId, newNodeId);
				}
			}
		}

		return result;
	}

	/**
	 * Generate a stream for a specific data source. 
	 * 
	 * @param dataSource 
	 * @param attributes
	 * @param classNodeIdMap map to return all created nodes - NodeId by classId
	 * @return last node in the generated stream
	 * @throws IOException
	 * @throws PredictiveServerException 
	 * @throws DerivedAttrException 
	 */
	public String
	generate(final ProcessorDiagram stream,
		DataSource dataSource,
		Collection<String> attributes,
		boolean omitSourceStream,
		Map<String, String> classNodeIdMap) throws IOException, PredictiveServerException, DerivedAttrException
	{
		Map<String, Map<String, String>> nodeMapping = new HashMap<String, Map<String, String>>();
		String result = generate(stream, dataSource, attributes, nodeMapping, omitSourceStream, classNodeIdMap);
	
		// Remap the source nodes for the upstream datasources
		AccessPlan plan = getAccessPlan(dataSource);
        // Same in-place remapping as the deprecated overload.
        for (DataSource ds : plan.getDataSource())
        {
                String classId = ds.getClassId();
    		    Map<String, String> dataSourceMapping = nodeMapping.get(classId);
                if (dataSourceMapping != null)
                {
                	for (StreamSourceNode ssn : ds.getDataBranch().getStreamSourceNode())
                	{
                		String newNodeId = dataSourceMapping.get(ssn.getNodeId());
                		if (newNodeId != null)
                			remapSourceNode(plan, ssn, classId, newNodeId);
                	}
                }
        }
		
		return result;
	}
	
	/**
	 * Generates a stream for the specified data source and returns it with an output node attached.
	 * 
	 * @param dataSource ADS datasource
	 * @param attributes names of selected attributes
	 * @param classIdMap map to return all created nodes - NodeId by classId
	 * @return generated stream as an InputStream.
	 * @throws IOException
	 * @throws PredictiveServerException
	 * @throws DerivedAttrException
	 */
	public InputStream
	generate(DataSource dataSource,
		Collection<String> attributes,
		Map<String, Map<String, String>> nodeMapping,
		boolean omitSourceStream,
		Map<String, String> classIdMap)
		throws IOException, PredictiveServerException, DerivedAttrException
	{
		// Builds the stream in a fresh session-backed helper, adds an output node named "result"
		// and serialises it in memory. The returned stream does not depend on the session.
		Logger logger = Logger.getLogger(getClass());

		// Create the filter & source nodes
		NodeHelper helper = new NodeHelper(m_session);
		String terminalId = generate(helper.getStream(), dataSource, attributes, nodeMapping, omitSourceStream, classIdMap);
		// Output 
		Processor outputNode = helper.createOutputNode("result");
		helper.link(terminalId, outputNode);
		helper.setScoreNodeId(outputNode.getID());

		// Keep a map of the source nodes so we can remap any node override filters
		Map<String, String> dataSourceMap = nodeMapping.get(dataSource.getClassId());
		if (dataSourceMap == null)
		{
			dataSourceMap = new HashMap<String, String>();
			nodeMapping.put(dataSource.getClassId(), dataSourceMap);
		}
		// The data source's terminal node id maps to the output node, so overrides and filters
		// that reference the terminal node are remapped to "result".
		dataSourceMap.put(dataSource.getDataBranch().getStreamTerminalNode().getNodeId(), outputNode.getID());

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		helper.storeStream(m_session, outStream);
		outStream.close();
		byte[] streamData = outStream.toByteArray();

		// Dump the generated stream to a temporary file when debugging
		if (logger.isDebugEnabled())
		{
			try
			{
				File dump = File.createTempFile("adv", ".str");
				FileOutputStream fos = new FileOutputStream(dump);
				IOUtils.copy(new ByteArrayInputStream(streamData), fos);
				fos.close();
				Logger.getLogger(getClass()).debug("Dumping Analytic Dataview Stream for " + dataSource.getClassId() + " to " + dump.getAbsolutePath());
			}
			catch (IOException e)
			{
				Logger.getLogger(getClass()).debug("Failed to dump Analytic Dataview Stream for " + dataSource.getClassId() + ".", e);
			}
		}
		return new ByteArrayInputStream(streamData);
	}

	/**
	 * Generate a stream for a specific data source. 
	 * 
	 * @param stream 
	 * @param dataSource 
	 * @param attributes
	 * @param classNodeIdMap map to return all created nodes - NodeId by classId
	 * @return last node in the generated stream
	 * @throws IOException
	 * @throws PredictiveServerException 
	 * @throws DerivedAttrException 
	 */
	public String
	generate(final ProcessorDiagram stream,
		DataSource dataSource,
		Collection<String> attributes,
		Map<String, Map<String, String>> nodeMapping,
		boolean omitSourceStream,
		Map<String, String> classNodeIdMap) throws IOException, PredictiveServerException, DerivedAttrException
	{
		NodeHelper helper = new NodeHelper(stream);
		Logger logger = Logger.getLogger(getClass());

		// Root class
		String rootId = dataSource.getClassId();

		// Find selected derived attributes
		Map<String, DerivedMemberAttribute> derivedAttributes = findSelectedDerivedAttributes(rootId, attributes);
		logger.debug("Generating stream " + (derivedAttributes.size() > 0 ? "with attributes: " + derivedAttributes.keySet() : "no derived attributes."));

		// Find all derived attribute and relationships required to derive the selected attributes
		HashSet<String> tableIds = new HashSet<String>();
		Map<String, VariableDeclaration> attributeDefinitions = new HashMap<String, VariableDeclaration>();
		List<Relationship> relationships = findRelationships(rootId, derivedAttributes.values(), tableIds, attributeDefinitions);

		// If xomData is in use, find all related tables so we can build our XOMData records
		if (m_xomDataFieldName != null)
			getXOMDataTableIDs(getAccessPlan(dataSource), rootId, tableIds);

		// Add all base attributes (either direct from the data source or via a userinput node)
		if (omitSourceStream)
			createSourceNodes(helper, tableIds, classNodeIdMap);
		else
			addSourceNodes(helper, dataSource, tableIds, nodeMapping, classNodeIdMap);
		
		// Set by createSourceNodes or addSourceNodes just above. Null if the root class had no
		// source.
		String terminalId = classNodeIdMap.get(rootId);
		
		// Build xomdata hierarchy if needed
		XOMDataClass xomDataClass = null;
		if (m_xomDataFieldName != null)
		{
			String fieldName = m_nameMapper.getFieldName(rootId, m_xomDataFieldName);
			XOMDataClassHierarchy xomDataHierarchy = new XOMDataClassHierarchy(classNodeIdMap, helper, m_session, fieldName);
			
			//Build the xomData hierarchy
			xomDataClass = xomDataHierarchy.buildXOMData(m_ads, dataSource);

			//Process the full hierarchy 
			XOMDataClassHierarchy.processClassHierarchy(xomDataClass);

			Processor finalXOMDataNode = xomDataClass.getFinalSourceNode();
			// With xomData in use the flat stream starts from the end of the xomData chain, not
			// from the root table's filter node.
			terminalId = finalXOMDataNode.getID(); 

		}
		
		
		
		
		// Generate stream based on the number of relationships present
		HashMap<String, String> filterMap = new HashMap<String, String>();
		// No relationships means every selected value comes from the root record, so no merge
		// nodes are needed.
		if (relationships.size() == 0)
		{
			// 'Flat' stream with no merge nodes / only one record
			for (BaseMemberAttribute bma : getBaseAttributes(rootId))
			{
				if (attributes.contains(bma.getName()))
				{
					String fieldName = m_nameMapper.getFieldName(rootId, bma.getName());
					// Remove <classid>. from the base attribute names - filter nodes do not use them.
					filterMap.put(bma.getName(), fieldName);
				}
			}

			List<DerivedMemberAttribute> localVariables = new ArrayList<DerivedMemberAttribute>();
			for (DerivedMemberAttribute dma : getBomClass(rootId).getDerivedMemberAttribute())
			{
				VariableDeclaration variable = attributeDefinitions.get(dma.getId());
				if (variable == null)
					continue;

				localVariables.add(dma);
			}
			// Local variables are chained one after another, each reading the previous node's
			// output.
			for (DerivedMemberAttribute dma : getOrderedLocalVariables(attributeDefinitions, localVariables))
			{
				String fieldName = m_nameMapper.getFieldName(rootId, dma.getName());

				VariableDeclaration variable = attributeDefinitions.get(dma.getId());
				String nodeId = variable.insertAttribute(helper, null, terminalId, fieldName, m_nameMapper);
				terminalId = variable.addTypeConverter(helper, fieldName, dma.getType(), nodeId, m_nameMapper);
				filterMap.put(dma.getName(), fieldName);
			}
			
			// Only add xomData field if it is required
			if (m_xomDataFieldName != null)
				filterMap.put(m_xomDataFieldName, m_nameMapper.getFieldName(rootId, m_xomDataFieldName));
			
			Processor filter = helper.createFilterNode(filterMap, rootId, false);
			helper.link(terminalId, filter);
			// Filter node is the last node in the chain 
			terminalId = filter.getID();
		}
		else
		{ 
			// Need merge nodes to get all attributes / multiple records
			logger.debug("Using relationships: " + relationships.toString());

			// Add a unique datafield so we can ensure merge nodes are always 1 record per customer
			String idFieldName = m_nameMapper.getFieldName("", "record_num");
			Processor recordId = helper.createDeriveNode(idFieldName, "@INDEX");
			helper.link(classNodeIdMap.get(rootId), recordId);
			classNodeIdMap.put(rootId, recordId.getID());

			String rootTableId = recordId.getID();

			// Add the required merge nodes
			String collectionId = addMergeNodes(helper, relationships, classNodeIdMap, attributeDefinitions);

			// Merge "variables" with the root table data on record number
			List<String> keyFields = Arrays.asList(idFieldName);
			Processor mergeNode = helper.createMergeNode("variables", keyFields, "PartialOuter");
			// The root table is the kept side. Aggregate variable branches are optional, so root
			// records without related data survive.
			helper.addOuterJoinTag(mergeNode, rootTableId, true);
			helper.link(rootTableId, mergeNode);

			List<DerivedMemberAttribute> localVariables = new ArrayList<DerivedMemberAttribute>();
			for (DerivedMemberAttribute dma : getBomClass(rootId).getDerivedMemberAttribute())
			{
				VariableDeclaration variable = attributeDefinitions.get(dma.getId());
				if (variable == null)
					continue;

				if (variable.isAggregate() == true)
				{
					String fieldName = m_nameMapper.getFieldName(rootId, dma.getName());
					String nodeId = variable.insertAttribute(helper, keyFields, collectionId, fieldName, m_nameMapper);
					String convertId = variable.addTypeConverter(helper, fieldName, dma.getType(), nodeId, m_nameMapper);

					// Only select the variable and synthetic record number fields - nothing else
					Processor varFilter = helper.createFilterNode(Arrays.asList(fieldName, idFieldName), dma.getId());

					helper.link(convertId, varFilter);

					helper.addOuterJoinTag(mergeNode, varFilter.getID(), false);
					helper.link(varFilter.getID(), mergeNode);

					filterMap.put(dma.getName(), fieldName);
				}
				else
					localVariables.add(dma);
			}

			// add directly to merge node
			terminalId = mergeNode.getID();
			// Non-aggregate variables are derived after the merge, in dependency order, so they
			// can reference aggregate results.
			for (DerivedMemberAttribute dma : getOrderedLocalVariables(attributeDefinitions, localVariables))
			{
				String fieldName = m_nameMapper.getFieldName(rootId, dma.getName());

				VariableDeclaration variable = attributeDefinitions.get(dma.getId());
				String nodeId = variable.insertAttribute(helper, keyFields, terminalId, fieldName, m_nameMapper);
				terminalId = variable.addTypeConverter(helper, fieldName, dma.getType(), nodeId, m_nameMapper);

				// Add the generated fieldname to the output list
				filterMap.put(dma.getName(), fieldName);
			}

			// Add the base class attributes
			for (BaseMemberAttribute bma : getBaseAttributes(rootId))
			{
				if (attributes.contains(bma.getName()))
				{
					String fieldName = m_nameMapper.getFieldName(rootId, bma.getName());
					// Remove <classid>. from the base attribute names - filter nodes do not use them.
					filterMap.put(bma.getName(), fieldName);
				}
			}
			Processor filter = helper.createFilterNode(filterMap, rootId, false);
			helper.link(terminalId, filter);
			terminalId = filter.getID();

			
			// Add xomData field merged to the derived attributes
			if (m_xomDataFieldName != null)
			{		
				//Get the final node of the xomData chain
				Processor finalXOMNode = xomDataClass.getFinalSourceNode();
				String finalXOMNodeID = finalXOMNode.getID(); 
				
				//Get the list of index field names to create another filter to add on to the xomData node
				List<String> indexFieldNames = xomDataClass.getIndexFieldNames();

				Map<String, String> xomfilterMap = new HashMap<String, String>();
				for (String index : indexFieldNames)
					xomfilterMap.put(index, index);
				xomfilterMap.put(m_xomDataFieldName,  m_xomDataFieldName);	

				Processor xomfilter =helper.createFilterNode(xomfilterMap, rootId, false);
				helper.link(finalXOMNodeID, xomfilter);
				
				//Create the final merge to merge the xomData with the derived attributes
				List<String> mergeFieldNames = xomDataClass.getIndexFieldNames();
				List<String> collectionFieldNames = xomDataClass.getCollectionFieldNames();
				// Index fields that belong to a collection are excluded from the final join keys.
				mergeFieldNames.removeAll(collectionFieldNames);	// Only index fields not in a collection are merged

				// Inner join: only records present in both the derived-attribute output and the
				// xomData chain are kept.
				Processor finalMergeXOMandDerivedAttr = helper.createMergeNode("finalMerge", mergeFieldNames, "Inner");

				helper.link(terminalId, finalMergeXOMandDerivedAttr);	// Derived attribute filter node
				helper.link(xomfilter.getID(),  finalMergeXOMandDerivedAttr);	//xomData node

				terminalId = finalMergeXOMandDerivedAttr.getID();		
			}	
		}

		// In debug mode, setting the dataview.savefile system property saves the diagram built so
		// far to that file.
		if (logger.isDebugEnabled())
		{
			Processor terminalNode = helper.getStream().findByID(terminalId);
			// Save the stream to the file named by the dataview.savefile property
			String outfn = System.getProperty("dataview.savefile");
			logger.debug("com.ibm.tools.attach.enable = " + System.getProperty("com.ibm.tools.attach.enable"));
			logger.debug("dataview.savefile = " + outfn);
			if (outfn != null) 
			{
				SSKsaveStream(m_session, helper.getStream(), terminalNode, outfn);
			}
		}
		return terminalId; // Return last node in the chain for creating output nodes
	}
	
	/**
	 * This filter accepts everything.
	 */
	private static final ProcessorFilter NO_FILTER = new ProcessorFilter()
	{
		public boolean
		accept(Processor processor)
		{
			return true;
		}
	};
	
	/**
	 * Saves stream to file, for debugging purposes.
	 * @param session session used to run the save task.
	 * @param diagram diagram whose nodes are saved.
	 * @param node final node of the stream.
	 * @param outfn name of the stream file created.
	 */	
	
	public static void SSKsaveStream(Session session, ProcessorDiagram diagram, Processor node, String outfn) 
	{
		Logger logger = Logger.getLogger(StreamBuilder.class.getClass());
		try
		{
			String finalNodeName = node.getName();
			logger.debug("finalNodeName = " + finalNodeName);
			SSKPrintDataModel(node);
			// Create a helper to create the needed workflow items
			NodeHelper tmpHelper = new NodeHelper(session);
			ProcessorStream pstream = (ProcessorStream) tmpHelper.getStream();
			// Create the workflow items given the diagram
			Collection<?> nodesFiltered = diagram.findAll(NO_FILTER, false);
			List<?> nodes = null;
			if (nodesFiltered instanceof List)
				nodes = (List<?>) nodesFiltered;
			else
				nodes = new ArrayList<Object>(nodesFiltered);			
		
			pstream.insert(diagram, nodes, false);
			
			boolean saveStream = true;
			// Save the stream
			if (saveStream) 
			{
				logger.debug("SSKSaveStream - saving the stream started! outfn = " + outfn);
				try (FileOutputStream out = new FileOutputStream(outfn)) {
				    Task task = session.getTaskFactory().createSaveStreamTask(pstream, out);
				    session.runTask(task);
				}
			    logger.debug("SSKSaveStream - saving the stream completed! ");
			}
		}
		catch (Throwable pse) 
		{
			logger.error("Error saving intermediate stream...",pse);
		}
	}

	/**
	 * Debug only. Each section has its own try, so a failure reading the type or one data model
	 * does not skip the others. A null node is ignored.
	 */
	public static void SSKPrintDataModel(Processor node)
	{
		if (node == null)
			return;
		DataModel dataModel = null;
		Iterator<?> iterCols = null;
		Column col = null;
		String colName = null;
		Logger logger = Logger.getLogger(StreamBuilder.class.getClass());
		String nodeName = node.getName();
		logger.debug("nodeName = " + nodeName);
		try
		{
		String nodeType = node.getTypeName();
		logger.debug("nodeType = " + nodeType);
		}
		catch(Throwable t)
		{
			logger.debug(t.getMessage());
		}
		try
		{
		dataModel = node.getInputDataModel();
		iterCols = dataModel.columnIterator();
		while (iterCols.hasNext())
		{
		   col = (Column) iterCols.next();
		   colName = col.getColumnName();
		   logger.debug("input colName = " + colName);
		}
		}
		catch(Throwable t)
		{
			logger.debug(t.getMessage());
		}
		try
		{
		dataModel = node.getOutputDataModel();
		iterCols = dataModel.columnIterator();
		while (iterCols.hasNext())
		{
		   col = (Column) iterCols.next();
		   colName = col.getColumnName();
		   logger.debug("output colName = " + colName);
		}
		}
		catch(Throwable t)
		{
			logger.debug(t.getMessage());
		}
		
	}
	
	public AoDSLParserManager
	getParser()
	{
		return m_parser;
	}
	
	/**
	 * The map is modified: username and password are removed after being copied to the session.
	 */
	public void setASCredential(Map<String, Object> nodeProperties)
	{
		// move username and password from a map to the session object
		m_session.setASCredentialDescriptor(new ASCredentialDescriptorImpl((String) nodeProperties.get("username"), (String) nodeProperties.get("password")));
		// remove the password and username from the property map
		nodeProperties.remove("username");
		nodeProperties.remove("password");
	}
	
	/**
	 * Find all derived attributes that have been selected from the list of available attributes.
	 * 
	 * @param classId
	 * @param attributes
	 * @return map of the selected derived attributes by attribute id
	 */
	private Map<String, DerivedMemberAttribute>
	findSelectedDerivedAttributes(String classId, Collection<String> attributes)
	{
		// Keyed by attribute id; selection matches attribute names.
		HashMap<String, DerivedMemberAttribute> derivedAttributes = new HashMap<String, DerivedMemberAttribute>();
		for (DerivedMemberAttribute attr : getAttributes(classId))
		{
			if (attributes.contains(attr.getName()) == true)
				derivedAttributes.put(attr.getId(), attr);
		}
		return derivedAttributes;
	}
	
	/**
	 * Creates userinput nodes and filter node for the specified table ids. 
	 * The userinput node will have the name of <class id> and the filter node will have the same 'name' as well.
	 * 
	 * @param helper 		Node helper.
	 * @param tableIds 		List of table ids
	 * @param classNodeIdMap	Class/Dataset id map 
	 * @throws PredictiveServerException
	 * @throws DerivedAttrException
	 */
	private void
	createSourceNodes(NodeHelper helper, HashSet<String> tableIds, Map<String, String> classNodeIdMap) throws PredictiveServerException, DerivedAttrException
	{
		// User input nodes stand in for the real data sources. Each is followed by a filter node,
		// and that filter node's id becomes the class's entry point.
		for (String tableId : tableIds)
		{
			Processor source = helper.createUserInputNode(tableId, getBaseAttributes(tableId));
			HashMap<String, String> attributeMap = new HashMap<String, String>();
			for (BaseMemberAttribute b : getBomClass(tableId).getBaseMemberAttribute())
			{
				String fieldName = m_nameMapper.getFieldName(tableId, b.getName());
				attributeMap.put(fieldName, b.getName());
			}
			Processor filter = helper.createFilterNode(attributeMap, tableId, false);
			helper.link(source.getID(), filter);
			classNodeIdMap.put(tableId, filter.getID());
		}
	}

	/**
	 * Extracts source nodes from the ADS access plan and adds them to the stream, one per table/class
	 * 
	 * @param helper 
	 * @param tableIds 
	 * @param classNodeIdMap 
	 * @throws PredictiveServerException
	 * @throws DerivedAttrException
	 */
	private void
	addSourceNodes(NodeHelper helper, DataSource dataSource, Collection<String> tableIds, Map<String, Map<String, String>> nodeMapping, Map<String, String> classNodeIdMap) throws PredictiveServerException, DerivedAttrException
	{
		AccessPlan plan = getAccessPlan(dataSource);
		
		// Node overrides are applied only for BATCH access plans.
		boolean applyOverrides = (plan.getType() == AccessPlanType.BATCH);
		for (DataSource ds : plan.getDataSource())
		{
			String classId = ds.getClassId();

			// Only data sources for tables the selected attributes actually need are added.
			if (tableIds.contains(classId) == false)
				continue;

			// Create a filter node that maps the data source fields to the attribute field names
			Processor filter = helper.createFilterNode(getFilterMap(ds), classId, false);
			Map<String, String> dsMap = nodeMapping.get(classId);
			if (dsMap == null)
			{
				dsMap = new HashMap<String, String>();
				nodeMapping.put(classId, dsMap);
			}

			// Add the source nodes to the stream
			String terminalId = addSourceNode(helper, plan, ds, dsMap, applyOverrides);

			helper.link(terminalId, filter);
			classNodeIdMap.put(classId, filter.getID());
		}
	}

	private String
	addSourceNode(NodeHelper helper,
		AccessPlan plan,
		DataSource dataSource,
		Map<String, String> dsMap,
		boolean applyOverrides)
		throws PredictiveServerException, DerivedAttrException
	{
		DataBranch dataBranch = dataSource.getDataBranch();
		InputStream resource = m_contentRetriever.getResourceStream(dataBranch.getFileID(), null, dataBranch.getFileLabel());
		Task task = m_session.getTaskFactory().createOpenStreamTask(resource, false);

		m_session.runTask(task);

		ProcessorDiagram fromStream = (ProcessorDiagram) task.getResult();
		if (fromStream == null)
			throw new DerivedAttrException(DataServiceText.ERROR_READING_RESOURCE.getKey(), new String[] {dataBranch.getFileID() });

		Processor processor = fromStream.findProcessorForID(dataBranch.getStreamTerminalNode().getNodeId());
		// The terminal node must exist and have exactly one predecessor.
		if (processor == null || fromStream.predecessorCount(processor) != 1)
			throw new DerivedAttrException(DataServiceText.MODELER_TERMINAL_NODE_ERROR.getKey(), new String[] {dataBranch.getStreamTerminalNode().getNodeId() });

		// Apply node overrides if required 
		if (applyOverrides) {
			OverrideHelper oh = new OverrideHelper(m_contentRetriever);
			int errorCount = 0;
			// Every override is attempted before failing. Overrides whose from-node is absent are
			// counted and reported together.
			for (SourceNodeOverride source : dataBranch.getSourceNodeOverride())
			{
				Processor sourceNode = fromStream.findByID(source.getFromNodeID());
				if (sourceNode != null) {
					Map<String, Object> nodeOverrideProperties = oh.getNodeOverrideProperties(source);
					
					// Credentials are moved to the session and removed from the property map
					// before setPropertyValues, so they are never set as node properties.
					if (SourceNodeType.NODE_TYPE_ANALYTIC_SERVER.equals(source.getToNodeType())) {
						// set analytic server credentials
						setASCredential(nodeOverrideProperties);
					}
					
					sourceNode.setPropertyValues(nodeOverrideProperties);
				}
				else
					errorCount += 1;
			}
			if (errorCount > 0)
				throw new DerivedAttrException("$$analyticdataview/ErrorMappingDatasources", new String[] { dataSource.getClassId(), Integer.valueOf(errorCount).toString() });
		}
		
		// Fix up the source node metadata
		fixupMetadata(fromStream, dataBranch);
		
		String newTerminalId = helper.insertNodes(fromStream, dataBranch.getStreamTerminalNode().getNodeId());

		// Map the original source node ids to the inserted source nodes
		remapSourceNodes(helper.getSourceNodes(newTerminalId), plan, dataSource, dsMap);

		return newTerminalId;
	}
	
	/**
	 * Updates the source node metadata with the current property values of the stream's nodes;
	 * properties that are lists or cannot be read are removed.
	 * 
	 * @param stream
	 * @param dataBranch 
	 * @throws PredictiveServerException
	 */
	private void
	fixupMetadata(ProcessorDiagram stream, DataBranch dataBranch) throws PredictiveServerException
	{
		// Rewrites each metadata value to the node's current property value as a string. If the
		// node id is not found, every property read throws and all of that node's metadata is
		// removed.
		for (StreamSourceNode source : dataBranch.getStreamSourceNode())
		{
			Processor p = stream.findByID(source.getNodeId());
			Iterator<StreamNodeMetadata> metadataIterator = source.getStreamNodeMetadata().iterator();  
			while (metadataIterator.hasNext()) {
				StreamNodeMetadata prop = metadataIterator.next();
				String propName = prop.getKey();

				try
				{
					Object propValue = p.getPropertyValue(propName);
					if (!(propValue instanceof List))
					{
						prop.setValue(propValue == null ? null : propValue.toString());
						continue;
					}
				}
				catch (Exception e)
				{
				}
				// Remove the property if it is a list or cannot be read
				Logger.getLogger(getClass()).debug("fixupMetadata: Ignoring property " + propName);
				metadataIterator.remove();
			}
		}

	}

	/**
	 * Maps each stream source node of the data source to the matching inserted source node.
	 * 
	 * @param sourceNodes
	 * @param plan
	 * @param ds
	 * @param dsMap
	 * @throws PredictiveServerException
	 * @throws DerivedAttrException
	 */
	private void
	remapSourceNodes(Map<String, InitialProcessor> sourceNodes, AccessPlan plan, DataSource ds, Map<String, String> dsMap) throws PredictiveServerException, DerivedAttrException
	{
		// Each stream source node claims the first inserted source node whose recorded metadata
		// values all match. Matched entries are removed, so the mapping is one-to-one. Null
		// metadata values are skipped. List-valued properties and properties whose read throws
		// never count as a mismatch, so a node with no comparable metadata matches the first
		// remaining entry.
		for (StreamSourceNode source : ds.getDataBranch().getStreamSourceNode())
		{
			Iterator<Map.Entry<String, InitialProcessor>> sourceIterator = sourceNodes.entrySet().iterator();  
			while (sourceIterator.hasNext()) {
				Map.Entry<String, InitialProcessor> sourceEntry = sourceIterator.next();
				boolean match = true;
				for (StreamNodeMetadata prop : source.getStreamNodeMetadata())
				{
					if (prop.getValue() == null)
						continue;

					String propName = prop.getKey();
					try
					{
						Object propertyValue = sourceEntry.getValue().getPropertyValue(propName);
						// A null property value makes toString throw here. The catch below
						// swallows it, so that property is treated as matching.
						if (!(propertyValue instanceof List) && !prop.getValue().equals(propertyValue.toString()))
						{
							match = false;
							break;
						}
					}
					catch (Exception e)
					{
					}
				}
				if (match)
				{
					dsMap.put(source.getNodeId(), sourceEntry.getKey());
					sourceIterator.remove();
					break;
				}
			}
		}
		// Any inserted source node left unclaimed fails the whole data source, with the count of
		// unmatched nodes in the message.
		if (sourceNodes.size() > 0)
			throw new DerivedAttrException("$$analyticdataview/ErrorMappingDatasources", new String[] { ds.getClassId(), Integer.valueOf(sourceNodes.size()).toString() });
	}

	/**
	 * Ensure all filters / node overrides from other datasources are remapped correctly
	 * to the new node id.
	 * 
	 * @param plan
	 * @param source
	 * @param classId
	 * @param newNodeId
	 */
	private void
	remapSourceNode(AccessPlan plan, StreamSourceNode source, String classId, String newNodeId)
	{
		// Updates the plan in place. Override from-node ids change only within this class's own
		// data source. Filters in any data source change when their class (blank meaning the
		// owning data source's class) is this class.
		String oldNodeId = source.getNodeId();
		source.setNodeId(newNodeId);

		for (DataSource ds : plan.getDataSource())
		{
			for (SourceNodeOverride sno : ds.getDataBranch().getSourceNodeOverride())
			{
				if (classId.equals(ds.getClassId()) && oldNodeId.equals(sno.getFromNodeID()))
					sno.setFromNodeID(newNodeId);
				
				for (Filter filter : sno.getFilter())
				{
					if (oldNodeId.equals(filter.getNodeId()) == false)
						continue;
					
					String filterClassId = filter.getClassId();
					if (filterClassId == null || filterClassId.isEmpty() == true)
						filterClassId = ds.getClassId();
					if (filterClassId.equals(classId) == false)
						continue;
					filter.setNodeId(newNodeId);
				}
			}
		}
	}

	/**
	 * Generate all merge nodes.
	 * 
	 * @param helper 
	 * @param relationships
	 * @param classNodeIdMap 
	 *
	 * @return id of the last node created.
	 * @throws PredictiveServerException 
	 * @throws DerivedAttrException 
	 */
	private String
	addMergeNodes(NodeHelper helper, List<Relationship> relationships, Map<String, String> classNodeIdMap, Map<String, VariableDeclaration> attributeDefinitions) throws PredictiveServerException, DerivedAttrException
	{
		String collectionId = null;
		for (Relationship r : relationships)
		{
			ArrayList<String> attributeNames = new ArrayList<String>();
			int index = 0;
			String srcTerminalId = classNodeIdMap.get(r.getSrcClassId());
			// Each source key attribute gets a freshly generated unique merge field. The i-th
			// target attribute is copied into the same name, so both merge inputs share key names.
			// The target attribute list must not be longer than the source list.
			for (String srcAttributeId : r.getSrcAttributeId())
			{
				String mergeFieldName = m_nameMapper.getFieldName(r.getSrcClassId(), m_nameMapper.generateUniqueFieldName("mergeField"));
				srcTerminalId = addMergeField(helper, mergeFieldName, r.getSrcClassId(), srcTerminalId, srcAttributeId);
				attributeNames.add(mergeFieldName);
			}
			String tgtTerminalId = classNodeIdMap.get(r.getTargetClassId());
			for (String tgtAttributeId : r.getTargetAttributeId())
			{
				tgtTerminalId = addMergeField(helper, attributeNames.get(index++), r.getTargetClassId(), tgtTerminalId, tgtAttributeId);
			}

			Processor mergeNode = helper.createMergeNode(r.getName(), attributeNames, "PartialOuter");
			helper.addOuterJoinTag(mergeNode, srcTerminalId, true);
			helper.addOuterJoinTag(mergeNode, tgtTerminalId, false);
			// The source side is tagged as the kept side of the partial outer join. Target rows
			// and aggregate variable branches are the optional sides.
			helper.link(Arrays.asList(srcTerminalId, tgtTerminalId), mergeNode);

			List<DerivedMemberAttribute> localVariables = new ArrayList<DerivedMemberAttribute>();
			for (DerivedMemberAttribute dma : getBomClass(r.getTargetClassId()).getDerivedMemberAttribute())
			{
				VariableDeclaration variable = attributeDefinitions.get(dma.getId());
				if (variable == null)
					continue;

				if (variable.isAggregate() == true)
				{
					String fieldName = m_nameMapper.getFieldName(r.getTargetClassId(), dma.getName());
					String nodeId = variable.insertAttribute(helper, attributeNames, tgtTerminalId, fieldName, m_nameMapper);
					String convertId = variable.addTypeConverter(helper, fieldName, dma.getType(), nodeId, m_nameMapper);

					// Aggregate branches keep only the merge keys plus the variable, so merging
					// them back adds a single column.
					ArrayList<String> filterFields = new ArrayList<String>(attributeNames);
					filterFields.add(fieldName);

					Processor varFilter = helper.createFilterNode(filterFields, dma.getId());

					helper.link(convertId, varFilter);

					helper.addOuterJoinTag(mergeNode, varFilter.getID(), false);
					helper.link(varFilter.getID(), mergeNode);
				}
				else
					localVariables.add(dma);
			}

			// add directly to merge node
			collectionId = mergeNode.getID();
			for (DerivedMemberAttribute dma : getOrderedLocalVariables(attributeDefinitions, localVariables))
			{
				VariableDeclaration variable = attributeDefinitions.get(dma.getId());

				String fieldName = m_nameMapper.getFieldName(r.getTargetClassId(), dma.getName());
				String nodeId = variable.insertAttribute(helper, attributeNames, collectionId, fieldName, m_nameMapper);
				collectionId = variable.addTypeConverter(helper, fieldName, dma.getType(), nodeId, m_nameMapper);
			}
			// Later relationships from the same source class, and the caller, build on the end of
			// this merge node's chain, its local variables included, instead of the raw table node.
			classNodeIdMap.put(r.getSrcClassId(), collectionId);
		}
		// Null when the relationship list is empty. Otherwise this is the end of the last
		// relationship's chain, including its local variables.
		return collectionId;
	}

	/**
	 * Adds a derive node that copies the specified attribute of the table into the merge field.
	 * 
	 * @param helper
	 * @param mergeFieldName 
	 * @param clazzId
	 * @param terminalId
	 * @param attributeId
	 * @return the last added node
	 * @throws DerivedAttrException
	 * @throws PredictiveServerException 
	 */
	private String
	addMergeField(NodeHelper helper, String mergeFieldName, String clazzId, String terminalId, String attributeId) throws DerivedAttrException, PredictiveServerException
	{
		BaseMemberAttribute attr = null;
		for (BaseMemberAttribute b : getBomClass(clazzId).getBaseMemberAttribute())
		{
			if (b.getId().equals(attributeId))
			{
				attr = b;
				break;
			}
		}

		// The attribute id must name a base attribute of the class; a derived attribute id is
		// rejected.
		if (attr == null)
			throw new DerivedAttrException("$$analyticdataview/InvalidAttribute", new String[] { attributeId });

		// Derive the merge field from the table's attribute field
		String tableFieldName = m_nameMapper.getFieldName(clazzId, attr.getName());
		// The merge field is derived as a quoted field reference to the table's internal field
		// name.
		Processor p = helper.createDeriveNode(mergeFieldName, enquoteFieldname(tableFieldName));
		helper.link(terminalId, p);
		return p.getID();
	}

	/**
	 * Order the list of derived attributes so they can be evaluated 
	 * in a stream.
	 * 
	 * @param attributeDefinitions
	 * @param localVariables
	 * @return the ordered list of attributes
	 * @throws DerivedAttrException
	 */
	private List<DerivedMemberAttribute>
	getOrderedLocalVariables(Map<String, VariableDeclaration> attributeDefinitions,
		List<DerivedMemberAttribute> localVariables) throws DerivedAttrException
	{
		List<DerivedMemberAttribute> orderedLocalVariables = new ArrayList<DerivedMemberAttribute>();
		List<String> dependencies = new ArrayList<String>();
		// Dependency ordering. Each pass places every attribute whose local dependencies are all
		// placed already. The attribute goes just after the last of those dependencies, or at the
		// front if it has none. Example: b uses a, list [b, a]. Pass 1 skips b and places a at 0.
		// Pass 2 places b at 1, giving [a, b].
		while (localVariables.size() > 0)
		{
			boolean attributeProcessed = false;
			Iterator<DerivedMemberAttribute> i = localVariables.iterator();
			while (i.hasNext())
			{
				DerivedMemberAttribute attr = i.next();

				dependencies.clear();
				VariableDeclaration variable = attributeDefinitions.get(attr.getId());
				variable.findLocalDirectReferences(dependencies);
				if (dependencies.size() > 0)
				{
					boolean dependencyMet = true;
					int pos = -1;
					for (String dep : dependencies)
					{
						dependencyMet = false;
						for (int j = 0; j < orderedLocalVariables.size(); ++j)
						{
							// Dependencies are matched by attribute name, not by id.
							if (orderedLocalVariables.get(j) .getName().equals(dep))
							{
								dependencyMet = true;
								if (pos < j)
									pos = j;
								break;
							}
						}
						if (dependencyMet == false)
							break;
					}
					if (dependencyMet == false)
						continue;
					// Hit - we can now add this dependency to the ordered list
					orderedLocalVariables.add(pos + 1, attr);
				}
				else
				{
					orderedLocalVariables.add(0, attr);
				}
				attributeProcessed = true;
				i.remove();
			}
			// A pass that places nothing means a cycle or a dependency on a name outside
			// localVariables, so this throws rather than looping forever. The caller's
			// localVariables list is left empty on success.
			if (attributeProcessed == false)
				throw new DerivedAttrException("$$analyticdataview/AttributeDependency", new String[] {});
		}

		return orderedLocalVariables;
	}
	
	private static String
	enquoteFieldname(String value)
	{
		// The backslash is replaced first so the escapes added for quotes and newlines are not
		// doubled. Example: O'Brien becomes 'O\'Brien'.
		return "'" + value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "'";
	}
	
	/**
	 * Adds the ids of the data source class and of all classes related to it that have a data source in the access plan.
	 * 
	 * @param accessPlan    		Access plan for the ads
	 * @param datasourceClassID 	Current datasource class id.
	 * @param tableIds  			Set receiving the related table ids.
	 * @throws DerivedAttrException 
	 */
	private void getXOMDataTableIDs(AccessPlan accessPlan, String datasourceClassID, Set<String> tableIds) throws DerivedAttrException
	{
		// Collects into a separate set so only this traversal's results are merged into tableIds.
		Set<String> xomTableIds = new HashSet<String>();
		getAllXOMDataTableIDs(accessPlan, datasourceClassID, xomTableIds);
			tableIds.addAll(xomTableIds);	
	}

	private void getAllXOMDataTableIDs(AccessPlan accessPlan, String datasourceClassID, Set<String> tableIds) throws DerivedAttrException 
	{
		Logger logger = Logger.getLogger(StreamBuilder.class.getClass());
		logger.debug("datasourceClassID = " + datasourceClassID);
		
		tableIds.add(datasourceClassID);
		
		for (Relationship r : m_ads.getDataModel().getRelationship())
		{
			// Only relationships whose target class has a data source in this access plan are
			// followed.
			if (datasourceClassID.equals(r.getSrcClassId()))
			{
				// Follow the relationship if the target class has a data source in the access plan
				tableIds.add(r.getSrcClassId());
				String targetClazzID = r.getTargetClassId();
				for (DataSource ds : accessPlan.getDataSource())
				{
					String dsClassID = ds.getClassId();
					if (dsClassID.equalsIgnoreCase(targetClazzID))
					{
						logger.debug("targetClazzID = " + targetClazzID);
						// The visited check keeps cyclic relationships from recursing forever.
						// Class ids are compared without regard to case against the access plan.
						if (!tableIds.contains(targetClazzID)) 
							getAllXOMDataTableIDs(accessPlan, r.getTargetClassId(), tableIds);
						
						break;
					}
				}
			}
		}
	}	
	
	/**
	 * Find all relationships between data tables that will be required.
	 * 
	 * @param tableId - root table
	 * @param derivedAttributes - derived attributes selected
	 * @param tableIds - all table ids that will be included in the merge/aggregate block  
	 * @param attributeDefinitions - compiled derived attribute model 
	 * 
	 * @return list of relationships
	 * @throws IOException
	 * @throws DerivedAttrException
	 */
	private List<Relationship>
	findRelationships(String tableId, Collection<DerivedMemberAttribute> derivedAttributes, Set<String> tableIds, Map<String, VariableDeclaration> attributeDefinitions) throws IOException, DerivedAttrException
	{
		Set<String> relationshipsUsed = new HashSet<String>();

		// Find all relationships by parsing all required attributes
		parseVariables(tableId, derivedAttributes, relationshipsUsed, attributeDefinitions);
		Logger.getLogger(getClass()).debug("Found Derived Attributes: " + attributeDefinitions.keySet());

		// Filter the list of available relationships to include the ones that are actually required
		List<Relationship> relationships = new ArrayList<Relationship>(); 

		// tableIds gets the root plus both ends of every used relationship, including any not
		// reachable from the root.
		tableIds.add(tableId);
		for (Relationship r : m_ads.getDataModel().getRelationship())
		{
			if (relationshipsUsed.contains(r.getId()) == true)
			{
				tableIds.add(r.getSrcClassId());
				tableIds.add(r.getTargetClassId());
				relationships.add(r);
			}
		}
		Logger.getLogger(getClass()).debug("Found Tables: " + tableIds);

		// Build list of joins in the order they are required to link up
		List<Relationship> orderedRelationships = new ArrayList<Relationship>();
		Iterator<Relationship> iter;
		int pos = -1;
		// Breadth-first walk from the root. Collect relationships whose source is the current
		// table, then move to the target of the next collected relationship. Relationships not
		// reachable from the root are never added.
		while (relationships.isEmpty() == false)
		{
			iter = relationships.iterator();
			while (iter.hasNext())
			{
				Relationship r = iter.next();
				if (r.getSrcClassId().equals(tableId))
				{
					orderedRelationships.add(r);
					iter.remove();
				}
			}
			// Stops once every collected relationship's target has been visited. With no
			// relationship from the root, pos becomes 0 against an empty list and the loop ends.
			if (++pos >= orderedRelationships.size())
				break;
			tableId = orderedRelationships.get(pos).getTargetClassId();
		}
		// Reversed so the deepest joins are built first. Example: A->B and B->C with root A gives
		// [B->C, A->B]. B's node then already carries C's merged data when A is joined to B.
		Collections.reverse(orderedRelationships);
		Logger.getLogger(getClass()).debug("Found Relationships: " + orderedRelationships.toString());

		return orderedRelationships;
	}

	/**
	 * Use the parser to find all relationships and referenced attributes.
	 * 
	 * @param tableId
	 * @param derivedAttributes
	 * @param relationshipsUsed
	 * @param attributeDefinitions 
	 * @throws DerivedAttrException 
	 */
	private void 
	parseVariables(String tableId, Collection<DerivedMemberAttribute> derivedAttributes, Set<String> relationshipsUsed, Map<String, VariableDeclaration> attributeDefinitions) throws DerivedAttrException
	{
		// Parse all selected derived attributes & all sub attributes to find the relationships required
		Map<String, Set<DerivedMemberAttribute>> variableMap = new ConcurrentHashMap<String, Set<DerivedMemberAttribute>>(8, 0.9f, 1);
		// findReferencedVariables receives this map while it is being iterated. A
		// ConcurrentHashMap iterator does not throw on concurrent changes, and the outer loop
		// repeats until a full pass parses nothing new, so entries added mid-pass are still
		// reached. The arguments set initial capacity 8, load factor 0.9 and concurrency level 1.
		variableMap.put(tableId, new HashSet<DerivedMemberAttribute>(derivedAttributes));
		BomEntry bom = getBomEntry(tableId);
		HashMap<String, String> tableIdToNameMap = new HashMap<String, String>();
		tableIdToNameMap.put(tableId, getQualifiedTableName(bom, tableId));

		boolean attributeAdded;
		// Fixed-point loop: each parsed attribute can pull in further referenced attributes. The
		// loop ends only after a pass in which every attribute in the map already has a
		// definition.
		for (;;)
		{
			attributeAdded = false;
			
			for (Map.Entry<String, Set<DerivedMemberAttribute>> entry : variableMap.entrySet())
			{
				for (DerivedMemberAttribute derivedAttribute : new ArrayList<DerivedMemberAttribute>(entry.getValue()))
				{
					String attributeId = derivedAttribute.getId();

					// We need to parse the derived attribute
					if (attributeDefinitions.containsKey(attributeId) == false)
					{
						String tableName = tableIdToNameMap.get(entry.getKey());
						if (tableName == null)
						{
							tableName = getQualifiedTableName(bom, entry.getKey());
							tableIdToNameMap.put(entry.getKey(), tableName);
						}
						DSLSemanticTree semanticTree = m_parser.parseAttribute(bom.getName(), tableName, derivedAttribute);
						VariableDeclaration var = new VariableDeclaration(semanticTree.getRoot(), bom.getBomClass());
						attributeDefinitions.put(attributeId, var);
						var.findRelationships(relationshipsUsed, m_ads.getDataModel().getRelationship());
						var.findReferencedVariables(variableMap);
						attributeAdded = true;
					}
				}
			}
			if (attributeAdded == false)
				break;
		}
	}

	private String
	getQualifiedTableName(BomEntry bom, String tableId)
	{
		// Returns package.ClassName, just ClassName when the package is empty, or null when the
		// class is not in the entry.
		String conceptName = null;
		for (BomClassType bct : bom.getBomClass())
		{
			if (bct.getClassId().equals(tableId) == false)
				continue;

			conceptName = bct.getPackage();
			if (conceptName == null || conceptName.isEmpty() == true)
				conceptName = bct.getClassName();
			else
				conceptName = conceptName + "." + bct.getClassName(); 
			break;
		}
		return conceptName;
	}

	/**
	 * Generates a mapping of internal field name to data source field for the specified datasource.
	 *  
	 * @param dataSource
	 * @return a map between internal field names and the data source fields
	 * @throws DerivedAttrException
	 */
	private Map<String, String>
	getFilterMap(DataSource dataSource) throws DerivedAttrException
	{
		Map<String, String> attributeMap = new HashMap<String, String>();
		BomClassType c = getBomClass(dataSource.getClassId());
		// Mapping entries whose attribute id matches no base attribute of the class are dropped.
		for (FieldToAttributeMapping mapping : dataSource.getDataBranch().getFieldToAttributeMapping())
		{
			for (BaseMemberAttribute b : c.getBaseMemberAttribute())
			{
				if (b.getId().equals(mapping.getAttributeId()) == false)
					continue;
				String fieldName = m_nameMapper.getFieldName(c.getClassId(), b.getName());
				attributeMap.put(fieldName, mapping.getField());
				break;
			}
		}
		return attributeMap;
	}

	/**
	 * Return the BomClass for the specified class ID.
	 * 
	 * @param classId
	 * @return the bomclass, or throw an exception if not found
	 * @throws DerivedAttrException
	 */
	private BomClassType
	getBomClass(String classId) throws DerivedAttrException
	{
		// Unlike getAttributes and getBaseAttributes, which return an empty list, this throws when
		// the class is missing.
		if (m_ads != null)
			for (BomEntry bomEntry : m_ads.getDataModel().getBomEntry())
				for (BomClassType c : bomEntry.getBomClass())
					if (c.getClassId().equals(classId))
						return c;
		throw new DerivedAttrException("$$analyticdataview/ClassNotFound", new String[] { classId });
	}

	/**
	 * Find the access plan for the specified datasource.
	 * @param dataSource
	 * @return the access plan document
	 * @throws DerivedAttrException
	 */
	private AccessPlan getAccessPlan(DataSource dataSource) throws DerivedAttrException
	{
		// Returns the first plan containing an equal data source. AccessPlanNotFound is raised if
		// none does.
		for (AccessPlan ap : m_ads.getAccessPlan())
			for (DataSource ds : ap.getDataSource())
				if (ds.equals(dataSource))
					return ap;
		throw new DerivedAttrException("$$analyticdataview/AccessPlanNotFound", new String[] { dataSource.getClassId() });
	}

	/**
	 * @param classId
	 * @return the attributes for the specified classId
	 */
	private List<DerivedMemberAttribute>
	getAttributes(String classId)
	{
		if (m_ads != null)
			for (BomEntry bom : m_ads.getDataModel().getBomEntry())
				for (BomClassType c : bom.getBomClass())
					if (classId.equals(c.getClassId()) == true)
						return c.getDerivedMemberAttribute();
		return Collections.emptyList();
	}

	/**
	 * @param classId
	 * @return the base member attributes for the specified classId
	 */
	private List<BaseMemberAttribute>
	getBaseAttributes(String classId)
	{
		if (m_ads != null)
			for (BomEntry bom : m_ads.getDataModel().getBomEntry())
				for (BomClassType c : bom.getBomClass())
					if (classId.equals(c.getClassId()) == true)
						return c.getBaseMemberAttribute();
		return Collections.emptyList();
	}

	/**
	 * Find the bomentry that contains the specified table id.
	 * 
	 * @param classId
	 * @return the bom entry that contains the class id
	 * @throws DerivedAttrException
	 */
	private BomEntry
	getBomEntry(String classId) throws DerivedAttrException
	{
		// Returns the first BOM entry containing the class. parseVariables uses this one entry for
		// all tables it parses.
		for (BomEntry bom : m_ads.getDataModel().getBomEntry())
			for (BomClassType c : bom.getBomClass())
				if (classId.equals(c.getClassId()) == true)
					return bom;
		throw new DerivedAttrException("$$analyticdataview/ClassNotFound", new String[] { classId });
	}
	
}
