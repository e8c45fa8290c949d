/*
 * Builds the data adapters that feed rows to a generated scoring stream for one data source of an
 * analytic data view. The constructor reads the source-node overrides of every data source in the
 * matching access plan into m_props, keyed by from-node id. Each createDataAdapter path then
 * generates the stream, loads it into the scoring engine or a ModelSimulation, and maps each
 * stream node to one of two adapters. A node gets an in-line context adapter, or a
 * repository-backed JDBC, application-server or real-time adapter, and its remapped filters are
 * collected alongside. getReferencedTables works out which classes the requested attributes reach,
 * and appendFilterParameters walks reference filters across providers to gather parameter rows and
 * cache parameters. m_inputs stays null until the engine path loads the stream; until then, row
 * formats and type maps fall back to the source-node fields of this provider's own branch.
 */
package com.qualara.adv.internal.dataService;

import com.ibm.bdsl.runtime.DSLSemanticTree;
import com.qualara.adv.Copyright;
import com.qualara.adv.dataService.AnalyticDataServiceException;
import com.qualara.adv.dataService.IDataAdapter;
import com.qualara.adv.derivedattr.DerivedAttrException;
import com.qualara.adv.derivedattr.ilog.parse.dsl.AoDSLParserManager;
import com.qualara.adv.internal.derivedattr.binding.VariableDeclaration;
import com.qualara.adv.schema.jaxb.AccessPlan;
import com.qualara.adv.schema.jaxb.AnalyticDataView;
import com.qualara.adv.schema.jaxb.BaseMemberAttribute;
import com.qualara.adv.schema.jaxb.BomClassType;
import com.qualara.adv.schema.jaxb.BomEntry;
import com.qualara.adv.schema.jaxb.DataSource;
import com.qualara.adv.schema.jaxb.DerivedMemberAttribute;
import com.qualara.adv.schema.jaxb.Filter;
import com.qualara.adv.schema.jaxb.FilterType;
import com.qualara.adv.schema.jaxb.OverrideKeysType;
import com.qualara.adv.schema.jaxb.PropertyType;
import com.qualara.adv.schema.jaxb.Relationship;
import com.qualara.adv.schema.jaxb.SourceNodeOverride;
import com.qualara.adv.schema.jaxb.StreamNodeField;
import com.qualara.adv.schema.jaxb.StreamSourceNode;
import com.qualara.adv.schema.jaxb.StreamTerminalNode;
import com.qualara.adv.util.IContentRetriever;
import com.qualara.adv.util.StreamBuilder;
import com.qualara.capabilities.service.ServiceServices;
import com.qualara.data.access.model.JdbcDataSource;
import com.qualara.data.access.model.UserPasswordCredentials;
import com.qualara.data.service.multipleinput.IDataRowIterator;
import com.qualara.data.service.value.Value;
import com.qualara.pev.schema.jaxb.AppServerDataSource;
import com.qualara.pev.schema.jaxb.DataService;
import com.qualara.pev.schema.jaxb.Property;
import com.qualara.pev.schema.types.PevDataType;
import com.qualara.psapi.PredictiveServerException;
import com.qualara.psapi.ra.SessionFactory;
import com.qualara.psapi.session.Session;
import com.qualara.repository.schema.jaxb.Attachment;
import com.qualara.repository.schema.jaxb.DeliveryType;
import com.qualara.repository.schema.jaxb.File;
import com.qualara.repository.schema.jaxb.IdentificationSpecifier;
import com.qualara.repository.schema.jaxb.Identifier;
import com.qualara.repository.schema.jaxb.Resource;
import com.qualara.repository.schema.jaxb.ResourceSpecifier;
import com.qualara.repository.schema.jaxb.Version;
import com.qualara.repository.uri.SPSSCRURIHelperJAX;
import com.qualara.repository.ws.jaxws.ContentRepository;
import com.qualara.repository.ws.jaxws.ContentRepositoryService;
import com.qualara.scoring.ScoringMessage;
import com.qualara.scoring.provider.IRepositoryFile;
import com.qualara.scoring.provider.IScoreProviderConfigurationMultipleInput;
import com.qualara.scoring.provider.IScoringEngineCallback;
import com.qualara.scoring.provider.ScoreProviderException;
import com.qualara.scoring.provider.record.ScoreDataItemFormat;
import com.qualara.scoring.provider.record.ScoreDataRowFormat;
import com.qualara.scoring.provider.record.ValueException;
import com.qualara.scoring.provider.record.ValueHelper;
import com.qualara.scoring.provider.types.RepositoryFileReference;
import com.qualara.scoring.simulation.ModelSimulation;
import com.qualara.security.core.Subject;
import com.qualara.security.ws.jaxws.WSSecurityUtil;
import com.qualara.util.jaxws.JaxwsClientHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.activation.DataHandler;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.ResourceException;
import javax.xml.bind.JAXB;
import javax.xml.soap.SOAPException;
import javax.xml.ws.BindingProvider;

import org.apache.log4j.Logger;
import org.exolab.castor.xml.XMLException;

@Copyright(
        "\r\n" +
                "\r\n" +
                "Licensed Materials - Property of Examplesoft\r\n" +
                "\r\n" +
                "Examplesoft Analytics Products: Collaboration and Deployment Services\r\n" +
                "\r\n" +
                "\u00a9 Copyright Examplesoft Ltd. 2013, 2016\r\n" +
                "\r\n" +
                "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\n" +
                "Schedule Contract with Examplesoft Ltd.\r\n" +
                "\r\n" )
public class DataSourcingProvider {
    public static final String MODE_PROPERTY = "mode"; //$NON-NLS-1$

    /**
     * With no XOM field name, getReferencedTables finds relationships by parsing the requested
     * derived attributes rather than by following relationships through the access plan.
     */
    public DataSourcingProvider(DataSource dsp, AnalyticDataView ads) throws AnalyticDataServiceException {
        this(dsp, ads, null);
    }

    /**
     * Overrides are indexed eagerly so that isContextData, getSqlTable and addOverrideDependencies
     * work before any adapter is built. When ads is non-null and no access plan contains dsp,
     * getAccessPlan throws ACCESS_PLAN_NOT_FOUND from here.
     */
    public DataSourcingProvider(DataSource dsp, AnalyticDataView ads, String xomFieldName) throws AnalyticDataServiceException {
        m_xomFieldName = xomFieldName;
        m_ads = ads;
        m_dsp = dsp;
        m_props = new HashMap<String, Map<OverrideKeysType, String>>();
        processOverrideProperties();
    }

    /**
     * Engine path: the stream is generated and handed to the callback as a sub-model, and the
     * model's input schemas are kept in m_inputs. Each stream node is then given an adapter,
     * filter list and context id, and a ScoreProviderAdapter is built over the config and these
     * maps. With pojoData set, no adapters or filters are added; only engine input nodes are tied
     * to class ids.
     */
    public IDataAdapter createDataAdapter(IScoringEngineCallback callback,
            Collection<String> attributes,
            Map<String, IDataAdapter> tableAdapters,
            boolean pojoData)
            throws AnalyticDataServiceException {
        final IScoringEngineCallback cr = callback;

        // Resources the stream builder asks for are fetched by repository id through the engine
        // callback, with the label passed through and the marker ignored; fetching a Resource
        // object is not supported.
        IContentRetriever contentRetriever = new IContentRetriever() {

            @Override
            public InputStream getResourceStream(String id, String marker, String label) {
                RepositoryFileReference cref = new RepositoryFileReference(null, id);
                IRepositoryFile cro = cr.loadRepositoryFile(cref, label, true);
                return new ByteArrayInputStream(cro.getFileContent());
            }

            public Resource getResource(String id, String marker, String label) {
                throw new UnsupportedOperationException();
            }
        };
        // Kept null until getSession succeeds, so the finally block only closes a session that was
        // actually opened.
        Session session = null;
        Map<String, String> classIdMap = new HashMap<String, String>();
        Map<String, Map<String, String>> nodeMapping = new HashMap<String, Map<String, String>>();
        StreamBuilder streamBuilder;
        IScoreProviderConfigurationMultipleInput config;
        try {
            session = getSession();
            streamBuilder = new StreamBuilder(contentRetriever, session, m_ads);
            // Set before generate so that the generated stream is built for that XOM field.
            streamBuilder.setXOMDataField(m_xomFieldName);
            // nodeMapping and classIdMap are empty on entry; whatever generate puts in them drives
            // the node-id remapping and the pojo mapping below. nodeMapping is read as class id to
            // original node id to new node id.
            InputStream stream = streamBuilder.generate(m_dsp, attributes, nodeMapping, pojoData, classIdMap);
            // Re-reads the overrides; entries are put by from-node id, so this overwrites the
            // values from the constructor rather than adding to them.
            processOverrideProperties();
            config = cr.loadSubModelMultipleInput(STREAM_MIME, stream);
            // From here on, getTypeMap and getContextDataRowFormat take field types from the
            // loaded model's inputs instead of from the branch definition.
            m_inputs = config.getModelInputSchemas();
        } catch (ScoreProviderException e) {
            throw new AnalyticDataServiceException(e.getScoringMessage(), e);
        } catch (IOException e) {
            // The failing resource is reported by file path when the branch has one, otherwise by
            // file id.
            throw createResourceException((m_dsp.getDataBranch().getFilePath() == null) ?
                    m_dsp.getDataBranch().getFileID() : m_dsp.getDataBranch().getFilePath(), e);
        } catch (PredictiveServerException e) {
            throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.PSAPI_ERROR), e);
        } catch (DerivedAttrException e) {
            throw new AnalyticDataServiceException(new ScoringMessage(e.getMessage(), e.getArgs()), e);
        } finally {
            // The session is only needed while generating the stream, so it is closed on every
            // outcome, including a failed load.
            if ((session != null) && (!session.isClosed())) {
                session.close();
            }
        }

        // A copy, so the caller's map is never changed; adapters put below replace caller entries
        // with the same node id.
        HashMap<String, IDataAdapter> tableToDataMap = new HashMap<String, IDataAdapter>(tableAdapters);
        HashMap<String, List<Filter>> nodeToFilterMap = new HashMap<String, List<Filter>>();
        HashMap<String, IDataRowIterator> nodeToPropertiesMap = new HashMap<String, IDataRowIterator>();
        HashMap<String, String> nodeToContextMap = new HashMap<String, String>();
        // includeFilters is true, so classes reached only through reference filters also get
        // adapters.
        Collection<String> tableIds = getReferencedTables(streamBuilder.getParser(), attributes, true);
        // The provider's own class is always included, even when no attribute needs a
        // relationship.
        tableIds.add(m_dsp.getClassId());
        AccessPlan accessPlan = getAccessPlan();
        // If object data, then map by class ID not node ID
        if (pojoData) {
            // Every engine input whose field names equal a class's base attribute names is tied to
            // that class id. Several inputs can match one class. For example, an input with fields
            // {id, name} is tied to class C2 when C2's base attributes are exactly id and name.
            for (Map.Entry<String, String> entry : classIdMap.entrySet()) {
                // The engine reports the table of a class's user-input node by that node's id, not by
                // the id classIdMap holds (a node after it); the node's fields are the base attributes.
                for (Map.Entry<String, ScoreDataRowFormat> input : m_inputs.entrySet()) {
                    if (hasBaseAttributes(input.getValue(), entry.getKey())) {
                        nodeToContextMap.put(input.getKey(), entry.getKey());
                    }
                }
            }
        } else {
            // Every data source's terminal node is tied to its class id, but source nodes only get
            // adapters when their class is among the referenced tables.
            for (DataSource ds : accessPlan.getDataSource()) {
                String classId = ds.getClassId();
                nodeToContextMap.put(ds.getDataBranch().getStreamTerminalNode().getNodeId(), classId);
                if (tableIds.contains(classId)) {
                    Map<String, String> dataSourceNodeMapping = nodeMapping.get(classId);
                    List<StreamSourceNode> sourceNodes = ds.getDataBranch().getStreamSourceNode();
                    for (int pos = 0; pos < sourceNodes.size(); pos++) {
                        String nodeId = sourceNodes.get(pos).getNodeId();
                        // Adapters and filters are keyed by the node id in the generated stream;
                        // overrides are read by the original id.
                        String newNodeId = (dataSourceNodeMapping != null) ? dataSourceNodeMapping.get(nodeId) : nodeId;
                        // Determine if context or data table
                        if (isContextData(nodeId)) {
                            // Context table ID is the class ID, an underscore and the source
                            // node's index in the branch. For example, the third source node of
                            // class "C7" gives "C7_2". The preview's createDataAdapter and
                            // appendFilterParameters build the same form and must stay in step.
                            String contextId = classId + '_' + Integer.toString(pos);
                            tableToDataMap.put(newNodeId, new ContextDataAdapter(contextId));
                            nodeToContextMap.put(newNodeId, contextId);
                        } else {
                            // The real-time data service properties, if any, are stored under the
                            // same new node id.
                            tableToDataMap.put(newNodeId, createDataAdapter(callback, nodeId, newNodeId, nodeToPropertiesMap));
                        }
                        // Filters are remapped copies, so the filter objects held by the access
                        // plan are never modified.
                        SourceNodeOverride sno = getOverride(ds, nodeId);
                        if (sno != null) {
                            List<Filter> newFilterList = new ArrayList<Filter>();
                            for (Filter filter : sno.getFilter()) {
                                // Remap the filter
                                newFilterList.add(remapFilter(nodeMapping, filter));
                            }
                            nodeToFilterMap.put(newNodeId, newFilterList);
                        }
                    }
                }
            }
        }
        return new ScoreProviderAdapter(config, tableToDataMap, nodeToFilterMap, nodeToPropertiesMap, nodeToContextMap, accessPlan);
    }

    /**
     * Copies every filter field, and replaces the node id only when the filter has both a class id
     * and a node id and nodeMapping maps that node for that class. For example, with nodeMapping
     * {C7: {n1 -> n9}}, a filter (C7, n1) becomes (C7, n9), while (C7, n2), (C8, n1) and (null,
     * n1) keep their node ids.
     */
    private Filter remapFilter(Map<String, Map<String, String>> nodeMapping, Filter filter) {
        Filter newFilter = new Filter();
        newFilter.setName(filter.getName());
        newFilter.setType(filter.getType());
        newFilter.setValue(filter.getValue());
        newFilter.setClassId(filter.getClassId());
        if ((filter.getClassId() != null) && (filter.getNodeId() != null)) {
            Map<String, String> map = nodeMapping.get(filter.getClassId());
            if (map != null) {
                String remappedNodeId = map.get(filter.getNodeId());
                if (remappedNodeId != null) {
                    newFilter.setNodeId(remappedNodeId);
                } else {
                    newFilter.setNodeId(filter.getNodeId());
                }
            } else {
                newFilter.setNodeId(filter.getNodeId());
            }
        } else {
            newFilter.setNodeId(filter.getNodeId());
        }
        return newFilter;
    }

    /**
     * Returns the list of unique table IDs that are referenced by the attributes
     * present in the stream being processed by this instance.
     */
    public Collection<String> getReferencedTables(AoDSLParserManager parser, Collection<String> attributes, boolean includeFilters)
            throws AnalyticDataServiceException {
        // A set, so a class reached by several relationships or filters appears once; the returned
        // collection is mutable, which lets callers add their own class id.
        Collection<String> tableIds = new HashSet<String>();
        getReferencedTables(parser, includeFilters, attributes, tableIds);
        return tableIds;
    }

    /**
     * tableIds is shared with the child providers created for reference filters, so all levels of
     * recursion accumulate into one set.
     */
    private void getReferencedTables(AoDSLParserManager parser,
            boolean includeFilters,
            Collection<String> attributes,
            Collection<String> tableIds)
            throws AnalyticDataServiceException {
        try {
            HashSet<String> relationshipsUsed = new HashSet<String>();
            // In XOM mode, relationships are followed from this class through every data source of
            // the access plan and the attributes are ignored. Otherwise, derived attributes are
            // parsed, and an empty attribute list yields no relationships at all.
            if (m_xomFieldName != null) {
                getXomRelationships(m_ads.getDataModel().getRelationship(),
                        getAccessPlan(),
                        m_dsp.getClassId(),
                        relationshipsUsed);
            } else if (attributes.size() > 0) {
                getAttributeRelationships(parser,
                        attributes,
                        relationshipsUsed);
            }

            // First pass: add both ends of every relationship used
            for (Relationship r : m_ads.getDataModel().getRelationship()) {
                if (relationshipsUsed.contains(r.getId())) {
                    tableIds.add(r.getSrcClassId());
                    tableIds.add(r.getTargetClassId());
                }
            }
            if (includeFilters) {
                // Second pass: Check the filters of the data source and all referenced filters
                // for new slave references that need to be added.
                for (SourceNodeOverride override : m_dsp.getDataBranch().getSourceNodeOverride()) {
                    for (Filter filter : override.getFilter()) {
                        if (filter.getType() == FilterType.REFERENCE) {
                            String classId = filter.getClassId();
                            // Skipping this class and classes already collected also ends the
                            // recursion when reference filters of two classes point at each other.
                            if (!m_dsp.getClassId().equals(classId) && !tableIds.contains(classId)) {
                                tableIds.add(classId);
                                // find the data source based on class ID
                                for (DataSource childSource : getAccessPlan().getDataSource()) {
                                    // Only the first data source with the class id is explored; if
                                    // none matches, the class id stays collected without further
                                    // dependencies.
                                    if (childSource.getClassId().equals(classId)) {
                                        // Add the possible slave dependencies for the source by way of
                                        // the filter
                                        DataSourcingProvider childDsp = new DataSourcingProvider(childSource, m_ads);
                                        Collection<String> attribs =
                                                Collections.singletonList(filter.getValue());
                                        childDsp.getReferencedTables(parser,
                                                true,
                                                attribs,
                                                tableIds);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (DerivedAttrException e) {
            throw new AnalyticDataServiceException(new ScoringMessage(e.getMessage(), e.getArgs()), e);
        }
    }

    /**
     * m_props covers the overrides of every data source in the access plan, so dependencies are
     * added for all of them. Null data source and credential ids are skipped, and no label is
     * given.
     */
    public void addOverrideDependencies(Collection<String> dependencies) throws AnalyticDataServiceException {
        // /////////////////////////////////////////////////////////////////////////
        // Skim through the node override values and build dependencies based on
        // these
        // /////////////////////////////////////////////////////////////////////////
        for (Map<OverrideKeysType, String> nodeOverrides : m_props.values()) {
            addOverrideDependency(dependencies, nodeOverrides.get(OverrideKeysType.DATA_SOURCE_ID),
                    null);
            addOverrideDependency(dependencies, nodeOverrides.get(OverrideKeysType.CREDENTIAL_ID),
                    null);
        }
    }

    /**
     * Searches only this provider's own branch and returns null when the node has no override.
     */
    public SourceNodeOverride getOverride(String sourceId) {
        return getOverride(m_dsp, sourceId);
    }

    /**
     * A node with no recorded overrides at all, including an unknown id, counts as context data.
     * Only a node whose overrides name a DATA_SOURCE_ID is read from an external source.
     */
    public boolean isContextData(String nodeId) {
        // see if there are overrides for this node
        Map<OverrideKeysType, String> propMap = m_props.get(nodeId);
        if (propMap == null) {
            return true;
        }
        // if the data source id is null, then its in-line data
        if (propMap.get(OverrideKeysType.DATA_SOURCE_ID) == null) {
            return true;
        }
        return false;
    }

    /**
     * Obtains all the parameters for the filters specified by the configuration
     * for this data source. These filters form the query that will be used to
     * retrieve data for the model that corresponds to this data source's
     * configuration.
     * 
     * @param tm
     *            the table metadata manager for this run
     * @param parameters
     *            the map object to be populated which will ultimately be used to
     *            prompt scoring control of those parameters
     * @throws AnalyticDataServiceException
     */
    public void appendFilterParameters(TableMetadata tm,
            // Any of these nodes correspond to an AnV data reference
            Map<String, ScoreDataRowFormat> parameters,
            String inputNode)
            throws AnalyticDataServiceException {
        // A fresh references map for each top-level call, so cycle detection starts with no node
        // marked.
        appendFilterParameters(tm, parameters, inputNode, new HashMap<String, String>());
    }

    /**
     * Only the first override whose from-node matches inputNode is expanded; if none matches,
     * parameters is left unchanged. references collects a table description for each node id that
     * gets a parameter row, and it also carries the in-progress markers used for cycle detection.
     */
    public void appendFilterParameters(TableMetadata tm,
            // Any of these nodes correspond to an AnV data reference
            Map<String, ScoreDataRowFormat> parameters,
            String inputNode,
            Map<String, String> references)
            throws AnalyticDataServiceException {
        for (SourceNodeOverride sourceNodeOverride : m_dsp.getDataBranch().getSourceNodeOverride()) {
            if (sourceNodeOverride.getFromNodeID().equals(inputNode)) {
                appendFilterParameters(tm,
                        parameters,
                        sourceNodeOverride,
                        references);
                break;
            }
        }
    }

    /**
     * Simulation path: stream resources and data are fetched from the content repository web
     * service as subject, and the stream is set on a ModelSimulation instead of being loaded into
     * the engine. m_inputs is therefore not set here. Context adapters are created only for ids
     * listed in tables, while context ids are recorded for every node. Terminal nodes also get a
     * context adapter whose context id is the bare class id.
     */
    public IDataAdapter createDataAdapter(final Subject subject,
            final List<String> attributes,
            final Collection<String> tables)
            throws AnalyticDataServiceException {
        IContentRetriever contentRetriever = new IContentRetriever() {

            @Override
            public InputStream getResourceStream(String id, String marker, String label) {
                try {
                    // The label is used as the repository version, so "LATEST" asks for the newest
                    // version and any other value names a version label.
                    return getRepositoryObject(subject, id, label).getInputStream();
                } catch (IOException e) {
                    // A read failure surfaces as an unchecked IllegalStateException that wraps the
                    // resource exception naming the branch's file path.
                    throw new IllegalStateException(createResourceException(m_dsp.getDataBranch().getFilePath(), e));
                }
            }

            public Resource getResource(String id, String marker, String label) {
                throw new UnsupportedOperationException();
            }
        };

        Session session = null;
        try {
            session = getSession();
            ModelSimulation model = new ModelSimulation();
            StreamBuilder streamBuilder = new StreamBuilder(contentRetriever, session, m_ads);
            Map<String, Map<String, String>> nodeMapping = new HashMap<String, Map<String, String>>();
            // Object data is never used on this path, and the class-id map is discarded.
            InputStream stream = streamBuilder.generate(m_dsp, attributes, nodeMapping, false, new HashMap<String, String>());
            processOverrideProperties();
            model.setModelStream(stream);
            model.setMimeType(STREAM_MIME);
            HashMap<String, IDataAdapter> tableToDataMap = new HashMap<String, IDataAdapter>();
            HashMap<String, List<Filter>> nodeToFilterMap = new HashMap<String, List<Filter>>();
            HashMap<String, IDataRowIterator> nodeToPropertiesMap = new HashMap<String, IDataRowIterator>();
            HashMap<String, String> nodeToContextMap = new HashMap<String, String>();
            Collection<String> tableIds = getReferencedTables(streamBuilder.getParser(), attributes, true);
            tableIds.add(m_dsp.getClassId());
            AccessPlan accessPlan = getAccessPlan();
            for (DataSource ds : accessPlan.getDataSource()) {
                if (tableIds.contains(ds.getClassId())) {
                    Map<String, String> dataSourceNodeMapping = nodeMapping.get(ds.getClassId());
                    List<StreamSourceNode> sourceNodes = ds.getDataBranch().getStreamSourceNode();
                    for (int pos = 0; pos < sourceNodes.size(); pos++) {
                        String nodeId = sourceNodes.get(pos).getNodeId();
                        // As in the lookup: adapters and filters are keyed by the node's ID in the
                        // generated stream, overrides are read by the original ID.
                        String newNodeId = (dataSourceNodeMapping != null) ? dataSourceNodeMapping.get(nodeId) : nodeId;
                        // Determine if context or data table
                        if (isContextData(nodeId)) {
                            String contextId = ds.getClassId() + '_' + Integer.toString(pos);
                            // The context id is recorded even when no adapter is created for it,
                            // so filters and context lookups still resolve to the class-and-index
                            // form.
                            if (tables.contains(contextId)) {
                                tableToDataMap.put(newNodeId, new ContextDataAdapter(contextId));
                            }
                            nodeToContextMap.put(newNodeId, contextId);
                        } else {
                            // The new node ID also serves as the key for any real-time data service
                            // properties.
                            tableToDataMap.put(newNodeId, createDataAdapter(subject, nodeId, nodeToPropertiesMap, newNodeId));
                        }
                        SourceNodeOverride sno = getOverride(ds, nodeId);
                        if (sno != null) {
                            // Copies of the filters, with REFERENCE node IDs remapped; PARAMETER
                            // filters keep naming their request tables.
                            List<Filter> newFilterList = new ArrayList<Filter>();
                            for (Filter filter : sno.getFilter()) {
                                newFilterList.add(remapFilter(nodeMapping, filter));
                            }
                            nodeToFilterMap.put(newNodeId, newFilterList);
                        }
                    }
                    // The terminal node's context id is the class id itself, without the index
                    // suffix the source nodes get.
                    String terminalNodeId = ds.getDataBranch().getStreamTerminalNode().getNodeId();
                    if (tables.contains(terminalNodeId)) {
                        tableToDataMap.put(terminalNodeId, new ContextDataAdapter(ds.getClassId()));
                    }
                    nodeToContextMap.put(terminalNodeId, ds.getClassId());
                }
            }
            return new SimulationAdapter(model,
                    tableToDataMap,
                    nodeToFilterMap,
                    nodeToPropertiesMap,
                    nodeToContextMap,
                    accessPlan);
        } catch (IOException e) {
            throw createResourceException(m_dsp.getDataBranch().getFilePath(), e);
        } catch (PredictiveServerException e) {
            throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.PSAPI_ERROR), e);
        } catch (DerivedAttrException e) {
            throw new AnalyticDataServiceException(new ScoringMessage(e.getMessage(), e.getArgs()), e);
        } finally {
            if ((session != null) && (!session.isClosed())) {
                session.close();
            }
        }
    }

    /**
     * propMap is read without a null check. The callers here only reach this method for nodes
     * where isContextData is false, which means the node has overrides with a DATA_SOURCE_ID. The
     * data source is fetched with no version, and the type map is looked up by nodeID for both
     * ids, because this path has no remapping of its own.
     */
    public IDataAdapter createDataAdapter(Subject subject,
            String nodeID,
            Map<String, IDataRowIterator> contextData,
            String propertyID)
            throws AnalyticDataServiceException {
        DataHandler dataHandler;
        InputStream inputStream;
        Map<OverrideKeysType, String> propMap = m_props.get(nodeID);
        try {
            dataHandler = getRepositoryObject(subject, propMap.get(OverrideKeysType.DATA_SOURCE_ID), null);
            inputStream = dataHandler.getInputStream();
        } catch (IOException e) {
            // The error names the FILE_FULL_PATH override, which is null when that key was not
            // set.
            throw createResourceException(propMap.get(OverrideKeysType.FILE_FULL_PATH), e);
        }
        // The content type of the repository object chooses the adapter: JDBC connection,
        // application server data source, or a real-time data service class. Any other type fails.
        // The stream is read by then, and closed whatever the adapter's outcome.
        try {
            if (JDBC_MIME.equals(dataHandler.getContentType())) {
                return new DriverDirectAdapter(loadJdbcDataSource(inputStream, dataHandler.getName()),
                        getSqlTable(nodeID),
                        getTypeMap(nodeID, nodeID),
                        createCredentials(subject, propMap.get(OverrideKeysType.CREDENTIAL_ID)),
                        m_props.get(nodeID).get(OverrideKeysType.ROW_LIMIT));
            } else if (ASDS_MIME.equals(dataHandler.getContentType())) {
                return new ServerDataAdapter(JAXB.unmarshal(inputStream, AppServerDataSource.class),
                        getSqlTable(nodeID),
                        getTypeMap(nodeID, nodeID),
                        m_props.get(nodeID).get(OverrideKeysType.ROW_LIMIT));
            } else if (RTDS_MIME.equals(dataHandler.getContentType())) {
                return loadDataAdapter(inputStream, propertyID, contextData);
            } else {
                throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.UNSUPPORTED_ADAPTER_TYPE, new Object[] { dataHandler.getContentType() }));
            }
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                Logger.getLogger(getClass()).debug(e.getMessage());
            }
        }
    }

    /**
     * Engine variant: the data source is loaded through the callback by full path and id. An
     * invalid file fails with ERROR_READING_RESOURCE naming the path, or the id when no path is
     * set. Field types are looked up in m_inputs by the new node id and fall back to the branch
     * fields by the original id.
     */
    private IDataAdapter createDataAdapter(IScoringEngineCallback callback,
            String nodeID,
            String newNodeID,
            Map<String, IDataRowIterator> nodeToPropertiesMap)
            throws AnalyticDataServiceException {
        Map<OverrideKeysType, String> propMap = m_props.get(nodeID);
        RepositoryFileReference ref = new RepositoryFileReference(propMap.get(OverrideKeysType.FILE_FULL_PATH),
                propMap.get(OverrideKeysType.DATA_SOURCE_ID));
        IRepositoryFile ro = callback.loadRepositoryFile(ref, null, true);
        if (!ro.isValid()) {
            throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.ERROR_READING_RESOURCE,
                    new Object[] { (ref.getFilePath() == null) ? ref.getFileId() : ref.getFilePath() }));
        }
        // The content is already in memory, so the stream holds no resource that needs closing.
        InputStream inputStream = new ByteArrayInputStream(ro.getFileContent());
        if (JDBC_MIME.equals(ro.getMimeType())) {
            return new DriverDirectAdapter(loadJdbcDataSource(inputStream, ro.getFileName()),
                    getSqlTable(nodeID),
                    getTypeMap(nodeID, newNodeID),
                    createCredentials(callback, propMap.get(OverrideKeysType.CREDENTIAL_ID)),
                    m_props.get(nodeID).get(OverrideKeysType.ROW_LIMIT));
        } else if (ASDS_MIME.equals(ro.getMimeType())) {
            return new ServerDataAdapter(JAXB.unmarshal(inputStream, AppServerDataSource.class),
                    getSqlTable(nodeID),
                    getTypeMap(nodeID, newNodeID),
                    m_props.get(nodeID).get(OverrideKeysType.ROW_LIMIT));
        } else if (RTDS_MIME.equals(ro.getMimeType())) {
            return loadDataAdapter(inputStream, newNodeID, nodeToPropertiesMap);
        } else {
            throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.UNSUPPORTED_ADAPTER_TYPE,
                    new Object[] { ro.getMimeType() }));
        }
    }

    /**
     * The content-repository port gets its endpoint from the registered service URL and a security
     * token for subject on every call. A null version sends an empty Version element, "LATEST"
     * sets the latest flag, and any other value is sent as a label. Only the first attachment's
     * href is used to pick the returned data handler from the inbound attachments.
     */
    private DataHandler getRepositoryObject(Subject subject, String resourceId, String version) throws IOException {
        try {
            ContentRepository contentRepository = CONTENT_REPOSITORY_SERVICE.getContentRepository();
            JaxwsClientHelper.setEndpointAddress((BindingProvider) contentRepository,
                    ServiceServices.getURL(CONTENT_BASE).toExternalForm());
            WSSecurityUtil.addBinarySecurityToken((BindingProvider) contentRepository, subject);

            IdentificationSpecifier identifierSpecifier = new IdentificationSpecifier();
            identifierSpecifier.setIdentifier(new Identifier());
            identifierSpecifier.getIdentifier().setValue(resourceId);
            identifierSpecifier.setVersion(new Version());
            if (version != null) {
                if (version.equals("LATEST")) {
                    identifierSpecifier.getVersion().setLatest(true);
                } else {
                    identifierSpecifier.getVersion().getLabel().add(version);
                }
            }
            ResourceSpecifier resourceSpecifier = contentRepository.getFile(identifierSpecifier,
                    DeliveryType.MIME,
                    null);
            File fileResource = (File) resourceSpecifier.getResource();

            List<Attachment> attachmentList = fileResource.getBinaryContent().getAttachment();
            String attachmentId = attachmentList.get(0).getHref();

            Map<String, DataHandler> attachmentMap = JaxwsClientHelper.getInboundAttachments((BindingProvider) contentRepository);

            return attachmentMap.get(attachmentId);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Error retrieving: " + resourceId, e);
        }
    }

    /**
     * The service properties are stored under nodeId before the driver class is instantiated, so
     * they stay in the map even when instantiation fails. The driver is created by class name
     * through its no-argument constructor, and any reflective failure becomes ADAPTER_NOT_FOUND
     * naming that class.
     */
    private IDataAdapter loadDataAdapter(InputStream inputStream,
            String nodeId,
            Map<String, IDataRowIterator> nodeToPropertiesMap)
            throws AnalyticDataServiceException {
        DataService ds = JAXB.unmarshal(inputStream, DataService.class);
        nodeToPropertiesMap.put(nodeId, getDataServiceProperties(ds));
        try {
            return (IDataAdapter) Class.forName(ds.getDriver()).newInstance();
        } catch (IllegalAccessException e) {
            throw createNotFoundException(ds.getDriver(), e);
        } catch (InstantiationException e) {
            throw createNotFoundException(ds.getDriver(), e);
        } catch (ClassNotFoundException e) {
            throw createNotFoundException(ds.getDriver(), e);
        }
    }

    /**
     * Every property value becomes a STRING value; a value that fails conversion is logged and
     * dropped. When two properties share a name, the later one wins. The result is a single row.
     */
    private IDataRowIterator getDataServiceProperties(DataService ds) {
        Map<String, Value> properties = new HashMap<String, Value>();
        for (Property prop : ds.getProperty()) {
            try {
                properties.put(prop.getName(), ValueHelper.getValue(PevDataType.STRING, prop.getValue()));
            } catch (ValueException e) {
                Logger.getLogger(getClass()).warn(e);
            }
        }
        return new DataMapRowIterator(Collections.singletonList(properties));
    }

    /**
     * Any parse or read failure is reported as ERROR_READING_RESOURCE naming the repository
     * object.
     */
    private JdbcDataSource loadJdbcDataSource(InputStream inputStream, String name) throws AnalyticDataServiceException {
        try {
            return new JdbcDataSource(inputStream);
        } catch (SOAPException e) {
            throw createResourceException(name, e);
        } catch (XMLException e) {
            throw createResourceException(name, e);
        } catch (IOException e) {
            throw createResourceException(name, e);
        }
    }

    /**
     * A missing credential id gives null credentials rather than an error. The credential stream
     * is closed by try-with-resources, whether or not parsing succeeds.
     */
    private UserPasswordCredentials createCredentials(Subject subject, String credentialId) throws AnalyticDataServiceException {
        if (credentialId == null) {
            // no credential specified
            return null;
        }

        try {
            DataHandler dataHandler = getRepositoryObject(subject, credentialId, null);
            try (InputStream inputStream = dataHandler.getInputStream()) {
                return new UserPasswordCredentials(inputStream);
            }
        } catch (SOAPException e) {
            throw createResourceException(credentialId, e);
        } catch (IOException e) {
            throw createResourceException(credentialId, e);
        } catch (XMLException e) {
            throw createResourceException(credentialId, e);
        }
    }

    /**
     * Engine variant: an invalid credential file is reported by its id, while a parse failure is
     * reported by its file name.
     */
    private UserPasswordCredentials createCredentials(IScoringEngineCallback callback, String credentialId) throws AnalyticDataServiceException {
        if (credentialId == null) {
            // no credential specified
            return null;
        }
        RepositoryFileReference cref = new RepositoryFileReference(null, credentialId);
        IRepositoryFile cro = callback.loadRepositoryFile(cref, null, true);
        if (!cro.isValid()) {
            throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.ERROR_READING_RESOURCE,
                    new Object[] { credentialId }));
        }
        try {
            return new UserPasswordCredentials(new ByteArrayInputStream(cro.getFileContent()));
        } catch (Exception e) {
            throw createResourceException(cro.getFileName(), e);
        }
    }

    private AnalyticDataServiceException createResourceException(String resourceName, Exception e) {
        return new AnalyticDataServiceException(new ScoringMessage(DataServiceText.ERROR_READING_RESOURCE,
                new Object[] { resourceName }),
                e);
    }

    private AnalyticDataServiceException createNotFoundException(String driverName, Exception e) {
        return new AnalyticDataServiceException(new ScoringMessage(DataServiceText.ADAPTER_NOT_FOUND,
                new Object[] { driverName }),
                e);
    }

    /**
     * After the engine path has run, the answer comes from the model's inputs and is null for an
     * unknown node. Before that, it is built from this provider's own branch, and an unknown node
     * gives an empty row format rather than null.
     */
    public ScoreDataRowFormat getContextDataRowFormat(String inputNode) {
        if (m_inputs != null) {
            return m_inputs.get(inputNode);
        } else {
            // Build the row format from the fields of the stream source node
            ScoreDataRowFormat contextTable = new ScoreDataRowFormat();
            for (StreamSourceNode sourceNode : m_dsp.getDataBranch().getStreamSourceNode()) {
                if (sourceNode.getNodeId().equals(inputNode)) {
                    for (StreamNodeField field : sourceNode.getStreamNodeField()) {
                        // Each field keeps its name and role, and its storage name is mapped to a
                        // data type by getDataType.
                        ScoreDataItemFormat itemFormat = new ScoreDataItemFormat(field.getName(),
                                field.getRole(),
                                getDataType(field.getStorage()));
                        contextTable.addRowItem(itemFormat);
                    }
                    break;
                }
            }
            return contextTable;
        }
    }

    /**
     * Prefers the loaded model's input types under the new node id; otherwise uses the branch
     * fields of the original node id. When neither matches, the map is empty.
     */
    private Map<String, PevDataType> getTypeMap(String nodeID, String newNodeID) {

        Map<String, PevDataType> typeMap = new HashMap<String, PevDataType>();
        if ((m_inputs != null) && (m_inputs.get(newNodeID) != null)) {
            for (ScoreDataItemFormat item : m_inputs.get(newNodeID).getRowFormat()) {
                typeMap.put(item.getName(), item.getDataType());
            }
        } else {
            for (StreamSourceNode sourceNode : m_dsp.getDataBranch().getStreamSourceNode()) {
                if (sourceNode.getNodeId().equals(nodeID)) {
                    for (StreamNodeField field : sourceNode.getStreamNodeField()) {
                        typeMap.put(field.getName(), getDataType(field.getStorage()));
                    }
                    break;
                }
            }
        }
        return typeMap;
    }

    /**
     * Matching is case-insensitive under Locale.ROOT, so the result does not depend on the default
     * locale's case rules. "Integer" gives LONG, "REAL" gives DOUBLE, and any unlisted storage
     * name gives STRING.
     */
    static PevDataType getDataType(String storage) {
        String type = storage.toLowerCase(Locale.ROOT);
        if ("string".equals(type)) {
            return PevDataType.STRING;
        } else if ("integer".equals(type)) {
            return PevDataType.LONG;
        } else if ("real".equals(type)) {
            return PevDataType.DOUBLE;
        } else if ("date".equals(type)) {
            return PevDataType.DATE;
        } else if ("time".equals(type)) {
            return PevDataType.DAYTIME;
        } else if ("timestamp".equals(type)) {
            return PevDataType.TIMESTAMP;
        }
        return PevDataType.STRING;
    }

    /**
     * Uses TABLE_NAME when that override is present; otherwise the query definition is wrapped as
     * a derived table. For example, "select a from t" becomes "(select a from t)". The node must
     * have overrides.
     */
    private String getSqlTable(String nodeId) {
        Map<OverrideKeysType, String> propMap = m_props.get(nodeId);
        String table = propMap.get(OverrideKeysType.TABLE_NAME);
        if (table == null) {
            table = '(' + propMap.get(OverrideKeysType.QUERY_DEFINITION) + ')';
        }
        return table;
    }

    /**
     * PARAMETER filters add a parameter directly. A REFERENCE filter is resolved against the
     * provider that owns its class and branches on the kind of node it names. A terminal node
     * expands that whole data source, or adds a single parameter when there is no table metadata.
     * A non-context source node expands that node's override recursively, with cycle detection. A
     * context source node registers a cache parameter under the context table id, or adds a
     * parameter when there is no table metadata.
     */
    private void appendFilterParameters(
            TableMetadata tm,
            // Any of these nodes correspond to an AnV data reference
            Map<String, ScoreDataRowFormat> parameters,
            SourceNodeOverride sourceNodeOverride,
            Map<String, String> references)
            throws AnalyticDataServiceException {
        for (Filter filter : sourceNodeOverride.getFilter()) {
            switch (filter.getType()) {
                case PARAMETER:
                    appendFilterParameter(tm,
                            parameters,
                            filter,
                            references);
                    break;
                case REFERENCE: {
                    if (m_dsp.getClassId() == null) {
                        // If it is our data source, we don't have a class ID
                        appendFilterParameter(tm, parameters, filter, references);
                    } else {
                        String nodeId = filter.getNodeId();
                        DataSourcingProvider dsp;
                        if (m_dsp.getClassId().equals(filter.getClassId())) {
                            // We have the data source with the reference...use
                            // our own sourcing provider
                            dsp = this;
                        } else {
                            // We need to get the data source for the reference
                            dsp = getReferencedSourcingProvider(filter.getClassId(), nodeId);
                        }
                        // With table metadata, every override of the referenced data source
                        // contributes its parameters. Without it, the reference becomes one
                        // parameter on the filter's node.
                        if (dsp.isTerminalNode(nodeId)) {
                            if (tm == null) {
                                dsp.appendFilterParameter(tm, parameters, filter, references);
                            } else {
                                dsp.appendFilterParameters(tm, parameters, references);
                            }
                        } else if (!dsp.isContextData(nodeId)) {
                            // references holds a null description for each node whose expansion
                            // is under way, so meeting such a node again means two tables depend
                            // on each other through their filters. A node already expanded, e.g.
                            // reached by a second filter, is expanded again.
                            if (references.containsKey(nodeId) && references.get(nodeId) == null) {
                                throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.TABLE_DEPENDENCY_CYCLE));
                            }
                            // Marks the node as in progress; put returns any description recorded
                            // by an earlier visit, so it can be restored below.
                            String description = references.put(nodeId, null);
                            dsp.appendFilterParameters(tm,
                                    parameters,
                                    dsp.getSourceNodeOverride(nodeId),
                                    references);
                            // A non-null value means appendFilterParameter created a row for this
                            // node during the expansion and recorded its description. Otherwise
                            // the earlier description is restored, or a fresh one is computed.
                            if (references.get(nodeId) == null) {
                                references.put(nodeId, description != null ? description : getTableDescription(nodeId));
                            }
                        } else {
                            if (tm != null) {
                                // Same class-and-index form the adapters use. For example, a
                                // filter on class C7 naming its third source node registers under
                                // "C7_2". getSourceNodeIndex throws INVALID_FILTER_REFERENCE when
                                // the node is not in the referenced branch.
                                String contextTableId = filter.getClassId() + '_' + Integer.toString(dsp.getSourceNodeIndex(nodeId));
                                tm.appendCacheParameters(contextTableId, filter.getValue());
                            } else {
                                dsp.appendFilterParameter(tm, parameters, filter, references);
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Expands every override of this provider's own branch, in branch order.
     */
    private void appendFilterParameters(
            TableMetadata tm,
            // Any of these nodes correspond to an AnV data reference
            Map<String, ScoreDataRowFormat> parameters,
            Map<String, String> references)
            throws AnalyticDataServiceException {
        for (SourceNodeOverride sno : m_dsp.getDataBranch().getSourceNodeOverride()) {
            appendFilterParameters(tm, parameters, sno, references);
        }

    }

    private boolean isTerminalNode(String nodeId) {
        return m_dsp.getDataBranch().getStreamTerminalNode().getNodeId().equals(nodeId);
    }

    /**
     * Parameter rows are keyed by the filter's node id. The first filter for a node creates its
     * row and records the node's description in references, which also replaces an in-progress
     * marker. A filter value already present in the row is not added again. The cache parameter is
     * still appended on every call that has table metadata.
     */
    private void appendFilterParameter(
            TableMetadata tm,
            Map<String, ScoreDataRowFormat> parameters,
            Filter filter,
            Map<String, String> references)
            throws AnalyticDataServiceException {
        String nodeId = filter.getNodeId();
        // get or create the parameter row for the filter's node
        ScoreDataRowFormat tableParms = parameters.get(nodeId);
        if (tableParms == null) {
            tableParms = new ScoreDataRowFormat();
            parameters.put(nodeId, tableParms);
            references.put(nodeId, getTableDescription(nodeId));
        }
        if (!filterExists(filter.getValue(), tableParms.getRowFormat())) {
            // The filter value becomes the item name, with an empty role and STRING type.
            ScoreDataItemFormat itemFormat = new ScoreDataItemFormat(filter.getValue(),
                    "", //$NON-NLS-1$
                    PevDataType.STRING,
                    false);
            tableParms.addRowItem(itemFormat);
        }
        // Indicate that the filters for this node contribute to the
        // cached table parameters, even when another table added the parameter first.
        if (tm != null) {
            tm.appendCacheParameters(
                    // For filter reference table IDs, the filter node ID
                    // refers to the node on the other end of the filter.
                    nodeId,
                    filter.getValue());
        }
    }

    /**
     * Combines this provider's class name, which is null when there is no view or no matching
     * class, with the node's label.
     */
    public String getTableDescription(String nodeId) throws AnalyticDataServiceException {
        return DataServiceText.TABLE_DESCRIPTION.toLocalizedText(getTableName(), getSourceName(nodeId));
    }

    /**
     * Searches the source nodes and terminal node of every data source in the plan, and returns
     * the first matching label. An id found nowhere is returned unchanged as its own label.
     */
    private String getSourceName(String nodeId) throws AnalyticDataServiceException {
        AccessPlan plan = getAccessPlan();
        for (DataSource source : plan.getDataSource()) {
            for (StreamSourceNode node : source.getDataBranch().getStreamSourceNode()) {
                if (nodeId.equals(node.getNodeId())) {
                    return node.getLabel();
                }
            }
            StreamTerminalNode node = source.getDataBranch().getStreamTerminalNode();
            if (node != null) {
                if (nodeId.equals(node.getNodeId())) {
                    return node.getLabel();
                }
            }
        }
        return nodeId;
    }

    /**
     * The class name only, without the package, of this provider's class; null when there is no
     * view or no class matches.
     */
    private String getTableName() {
        if (m_ads != null) {
            for (BomEntry bomEntry : m_ads.getDataModel().getBomEntry()) {
                for (BomClassType bomClass : bomEntry.getBomClass()) {
                    if (bomClass.getClassId().equals(m_dsp.getClassId())) {
                        return bomClass.getClassName();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Qualified when a package is set: package "com.x" and class "Cust" give "com.x.Cust". A null
     * or empty package gives just "Cust".
     */
    private String getTableName(BomClassType bomClass) {
        String tableName = bomClass.getPackage();
        if ((tableName != null) && !tableName.isEmpty()) {
            tableName = tableName + "." + bomClass.getClassName(); //$NON-NLS-1$
        } else {
            tableName = bomClass.getClassName();
        }
        return tableName;
    }

    /**
     * Builds a new provider for the first data source of the class, which re-reads the plan's
     * overrides. An unknown class fails with INVALID_FILTER_REFERENCE naming the class and node.
     */
    private DataSourcingProvider getReferencedSourcingProvider(String classId, String nodeId)
            throws AnalyticDataServiceException {
        for (DataSource childSource : getAccessPlan().getDataSource()) {
            if (childSource.getClassId().equals(classId)) {
                return new DataSourcingProvider(childSource, m_ads);
            }
        }
        throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.INVALID_FILTER_REFERENCE,
                new Object[] { classId, nodeId }));
    }

    /**
     * Position within this branch's source nodes, counted from zero; it has to match the index the
     * adapters used when they built context ids.
     */
    private int getSourceNodeIndex(String nodeId) throws AnalyticDataServiceException {
        List<StreamSourceNode> sourceNodes = m_dsp.getDataBranch().getStreamSourceNode();
        for (int pos = 0; pos < sourceNodes.size(); pos++) {
            if (sourceNodes.get(pos).getNodeId().equals(nodeId)) {
                return pos;
            }
        }
        throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.INVALID_FILTER_REFERENCE,
                new Object[] { m_dsp.getClassId(), nodeId }));
    }

    /**
     * Unlike getOverride, a node without an override here is an error rather than null.
     */
    private SourceNodeOverride getSourceNodeOverride(String nodeId) throws AnalyticDataServiceException {
        for (SourceNodeOverride sno : m_dsp.getDataBranch().getSourceNodeOverride()) {
            if (nodeId.equals(sno.getFromNodeID())) {
                return sno;
            }
        }
        throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.INVALID_FILTER_REFERENCE,
                new Object[] { m_dsp.getClassId(), nodeId }));
    }

    /**
     * Whether the row format's fields are exactly the base attribute names of the class.
     */
    private boolean hasBaseAttributes(ScoreDataRowFormat format, String classId) {
        // Compared as sets, so field order and duplicate names do not matter. A class missing from
        // the view gives false, as does any extra or missing field.
        Set<String> fields = new HashSet<String>();
        for (ScoreDataItemFormat item : format.getRowFormat()) {
            fields.add(item.getName());
        }
        for (BomEntry bomEntry : m_ads.getDataModel().getBomEntry()) {
            for (BomClassType bomClass : bomEntry.getBomClass()) {
                if (bomClass.getClassId().equals(classId)) {
                    Set<String> attributes = new HashSet<String>();
                    for (BaseMemberAttribute attribute : bomClass.getBaseMemberAttribute()) {
                        attributes.add(attribute.getName());
                    }
                    return fields.equals(attributes);
                }
            }
        }
        return false;
    }

    /**
     * Linear search by item name; the row formats it is given come from the parameter rows built
     * in appendFilterParameter.
     */
    private boolean filterExists(String filter, Collection<ScoreDataItemFormat> fields) {
        for (ScoreDataItemFormat item : fields) {
            if (item.getName().equals(filter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Covers every override of every data source in the plan. A later override with the same
     * from-node id replaces an earlier one, even across data sources. Each key must be an exact
     * OverrideKeysType constant name, otherwise valueOf throws IllegalArgumentException.
     */
    private void processOverrideProperties() throws AnalyticDataServiceException {
        // iterate the data sources
        for (DataSource ds : getAccessPlan().getDataSource()) {
            // iterate the source node overrides
            for (SourceNodeOverride sourceNode : ds.getDataBranch().getSourceNodeOverride()) {
                Map<OverrideKeysType, String> propMap = new HashMap<OverrideKeysType, String>();
                for (PropertyType p : sourceNode.getOverrideKeyValuePairs()) {
                    String propValue = p.getValue();
                    // The element value wins; the attribute form is used only when the value is
                    // null or empty.
                    if ((propValue == null) || propValue.isEmpty()) {
                        propValue = p.getValueAttribute();
                    }
                    propMap.put(OverrideKeysType.valueOf(p.getKey()), propValue);
                }
                m_props.put(sourceNode.getFromNodeID(), propMap);
            }
        }
    }

    /**
     * The factory is looked up once through JNDI and cached in a static field shared by all
     * providers. Two threads may both do the lookup, and each stores a factory found under the
     * same name. Each call creates a new session in the default locale, and the caller must close
     * it.
     */
    private Session getSession() throws AnalyticDataServiceException {
        try {
            if (factory == null) {
                InitialContext context = new InitialContext();
                factory = (SessionFactory) context.lookup(PSAPI_SESSION_FACTORY);
            }
            return factory.create(Locale.getDefault());
        } catch (NamingException e) {
            throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.PSAPI_ERROR), e);
        } catch (ResourceException e) {
            throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.PSAPI_ERROR), e);
        }
    }

    /**
     * Runs to a fixed point: each pass parses the derived attributes not yet handled. Parsing
     * records the relationships they use and may add further derived attributes, possibly under
     * other class keys, to variableMap. The loop ends after a pass that parses nothing new, and
     * the attributeIds set ensures each attribute is parsed at most once. When this class is not
     * in the view, variableMap is empty and the loop ends at once.
     */
    private void getAttributeRelationships(
            AoDSLParserManager parser,
            Collection<String> attributes,
            HashSet<String> relationshipsUsed)
            throws DerivedAttrException {
        // Derived attributes still to be resolved, keyed by class ID
        Map<String, Set<DerivedMemberAttribute>> variableMap = createVariableMap(attributes);
        // These are the attribute id's that have had relationships resolved
        Set<String> attributeIds = new HashSet<String>();
        for (;;) {
            boolean attributeAdded = false;
            for (Map.Entry<String, Set<DerivedMemberAttribute>> entry : variableMap.entrySet()) {
                BomEntry bom = null;
                String tableName = null;
                // Iterates over a copy because findReferencedVariables may add to the same set
                // during the pass.
                for (DerivedMemberAttribute derivedAttribute : new ArrayList<DerivedMemberAttribute>(entry.getValue())) {
                    if (!attributeIds.contains(derivedAttribute.getId())) {
                        // The BOM entry and table name are always those of this provider's own
                        // class, whichever class key the entry has. A non-empty variableMap means
                        // createVariableMap already found that class, so bom is set here.
                        if (bom == null) {
                            // Find the bom entry and table name that is the root. The
                            // table name is the package name + base class name
                            findBom: for (BomEntry bomEntry : m_ads.getDataModel().getBomEntry()) {
                                for (BomClassType bomClass : bomEntry.getBomClass()) {
                                    if (bomClass.getClassId().equals(m_dsp.getClassId())) {
                                        bom = bomEntry;
                                        tableName = getTableName(bomClass);
                                        break findBom;
                                    }
                                }
                            }
                        }
                        DSLSemanticTree semanticTree = parser.parseAttribute(bom.getName(), tableName, derivedAttribute);
                        VariableDeclaration var = new VariableDeclaration(semanticTree.getRoot(), bom.getBomClass());
                        attributeIds.add(derivedAttribute.getId());
                        var.findRelationships(relationshipsUsed, m_ads.getDataModel().getRelationship());
                        var.findReferencedVariables(variableMap);
                        attributeAdded = true;
                    }
                }
            }
            if (attributeAdded) {
                continue;
            }
            break;
        }
    }

    /**
     * Creates a map from the class ID of this data source to the derived
     * attributes of that class whose names are among the given attributes.
     */
    private Map<String, Set<DerivedMemberAttribute>> createVariableMap(Collection<String> attributes) {
        // The map stays an immutable empty map when this class is not in the view. Otherwise it is
        // a ConcurrentHashMap, whose weakly consistent iterators let getAttributeRelationships add
        // entries while iterating. Names not matching any derived attribute of the class, such as
        // base attribute names, are simply left out.
        Map<String, Set<DerivedMemberAttribute>> variableMap = Collections.emptyMap();
        // Only need to consider the root node, whose persistent/class id
        // is provided by the DataSourcingProvider entity
        for (BomEntry entry : m_ads.getDataModel().getBomEntry()) {
            for (BomClassType bomClass : entry.getBomClass()) {
                if (bomClass.getClassId().equals(m_dsp.getClassId())) {
                    variableMap = new ConcurrentHashMap<String, Set<DerivedMemberAttribute>>(8, .90f, 1);
                    HashSet<DerivedMemberAttribute> dmas = new HashSet<DerivedMemberAttribute>(attributes.size());
                    variableMap.put(m_dsp.getClassId(), dmas);
                    for (DerivedMemberAttribute mbr : bomClass.getDerivedMemberAttribute()) {
                        if (attributes.contains(mbr.getName())) {
                            dmas.add(mbr);
                        }
                    }
                }
            }
        }
        return variableMap;
    }

    /**
     * Depth-first walk: each relationship from classId to a class that has a data source in the
     * plan is recorded, and its target is walked in turn. Recorded ids are skipped, which ends
     * cycles. For example, with A to B and B to A, A to B is recorded, the walk from B records B
     * to A, and the walk back from A stops.
     */
    private void getXomRelationships(
            Collection<Relationship> relations,
            AccessPlan accessPlan,
            String classId,
            HashSet<String> relationshipsUsed) {
        // add all relevant relationships relevant to the request
        nextRelationship: for (Relationship r : relations) {
            if (classId.equals(r.getSrcClassId()) && !relationshipsUsed.contains(r.getId())) {
                String targetClazzID = r.getTargetClassId();
                // make sure this is in the access plan
                for (DataSource targetSource : accessPlan.getDataSource()) {
                    if (targetSource.getClassId().equals(targetClazzID)) {
                        relationshipsUsed.add(r.getId());
                        getXomRelationships(relations, accessPlan, targetClazzID, relationshipsUsed);
                        continue nextRelationship;
                    }
                }
            }
        }
    }

    /**
     * Groups this branch's REFERENCE filters by the data source they point at, but only filters
     * naming that data source's terminal node. The first data source with the filter's class
     * decides, and references to its source nodes are dropped.
     */
    public Map<DataSource, List<Filter>> getFilterDependencies() throws AnalyticDataServiceException {
        Map<DataSource, List<Filter>> filterDependencies = new HashMap<DataSource, List<Filter>>();
        AccessPlan dap = getAccessPlan();
        for (SourceNodeOverride sno : m_dsp.getDataBranch().getSourceNodeOverride()) {
            nextFilter: for (Filter filter : sno.getFilter()) {
                if (FilterType.REFERENCE == filter.getType()) {
                    for (DataSource ds : dap.getDataSource()) {
                        if (filter.getClassId().equals(ds.getClassId())) {
                            if (filter.getNodeId().equals(ds.getDataBranch().getStreamTerminalNode().getNodeId())) {
                                List<Filter> filters = filterDependencies.get(ds);
                                if (filters == null) {
                                    filters = new ArrayList<Filter>();
                                    filterDependencies.put(ds, filters);
                                }
                                filters.add(filter);
                            }
                            continue nextFilter;
                        }
                    }
                }
            }
        }
        return filterDependencies;
    }

    /**
     * With a view, returns the first plan containing this data source. Without a view, it returns
     * a new plan holding only this data source, built afresh on each call.
     */
    private AccessPlan getAccessPlan() throws AnalyticDataServiceException {
        if (m_ads != null) {
            for (AccessPlan ap : m_ads.getAccessPlan()) {
                for (DataSource ds : ap.getDataSource()) {
                    if (m_dsp.equals(ds)) {
                        return ap;
                    }
                }
            }
            throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.ACCESS_PLAN_NOT_FOUND,
                    new Object[] { m_dsp.getClassId() }));
        } else {
            AccessPlan ap = new AccessPlan();
            ap.getDataSource().add(m_dsp);
            return ap;
        }
    }

    /**
     * First override whose from-node matches, or null, so callers can skip nodes that have no
     * filters.
     */
    private SourceNodeOverride getOverride(DataSource ds, String sourceId) {
        for (SourceNodeOverride sourceNode : ds.getDataBranch().getSourceNodeOverride()) {
            if (sourceNode.getFromNodeID().equals(sourceId)) {
                return sourceNode;
            }
        }
        return null;
    }

    /**
     * Null ids are skipped. The id becomes an "id=" query, and the label when given selects a
     * version.
     */
    private void addOverrideDependency(Collection<String> dependencies,
            String resourceId,
            String label)
            throws AnalyticDataServiceException {
        if (resourceId != null) {
            try {
                URI resourceURI = SPSSCRURIHelperJAX.toQueryLabelURI("id=" + resourceId, label);
                dependencies.add(resourceURI.toString());
            } catch (URISyntaxException e) {
                throw createResourceException(resourceId, e);
            }
        }
    }

    /**
     * Content types compared with a repository object's type to choose the adapter, and the type
     * under which the generated stream is loaded.
     */
    public static final String STREAM_MIME = "application/x-vnd.spss-clementine-stream"; //$NON-NLS-1$
    public static final String CRED_MIME = "application/x-vnd.spss-credentials"; //$NON-NLS-1$
    public static final String ASDS_MIME = "application/x-vnd.spss-datasource-appserver"; //$NON-NLS-1$
    public static final String RTDS_MIME = "application/x-vnd.spss-realtime-dataservice"; //$NON-NLS-1$
    public static final String JDBC_MIME = "application/x-vnd.spss-jdbc-connection"; //$NON-NLS-1$

    /**
     * Service name resolved to the repository endpoint on every getRepositoryObject call.
     */
    private static final String CONTENT_BASE = "repository/ContentRepository"; //$NON-NLS-1$
    private static final String PSAPI_SESSION_FACTORY = "PSAPI_SessionFactory"; //$NON-NLS-1$
    /**
     * One service client shared by all providers; a fresh port is taken from it per call, and the
     * endpoint and token are set on that port only.
     */
    private static final ContentRepositoryService CONTENT_REPOSITORY_SERVICE = new ContentRepositoryService();
    /**
     * Lazily set by getSession and shared by all instances; volatile so that a factory stored by
     * one thread is seen by others.
     */
    private static volatile SessionFactory factory;

    // The field corresponding to the top level data object property of the model class that is to be retrieved
    private final String m_xomFieldName;

    /**
     * May be null; getAccessPlan and getTableName handle that case by building a one-source plan
     * or returning null.
     */
    private final AnalyticDataView m_ads;
    private final DataSource m_dsp;
    /**
     * Override properties keyed by from-node id, covering every data source in the access plan.
     */
    private final Map<String, Map<OverrideKeysType, String>> m_props;
    /**
     * Input row formats of the loaded model keyed by node id; null until the engine path of
     * createDataAdapter has loaded the stream.
     */
    private Map<String, ScoreDataRowFormat> m_inputs;

}
