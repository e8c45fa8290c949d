/*
 * Builds and edits a processor stream through the psapi transform API. Each instance wraps one
 * ProcessorDiagram, which is passed in, opened from an input stream or newly created, and every
 * instance method reads or changes that diagram. The create methods return configured processors
 * without linking them. Callers then wire them in with link, insertNodeAfter or insertNodes, and
 * can save the result with storeStream. Static helpers map member type names to storage types,
 * quote strings, build conversion formulas and give each thread its own strict ISO date, time and
 * timestamp formatters.
 */
package com.qualara.adv.util;

import com.pasw.framework.common.data.StorageType;
import com.qualara.adv.Copyright;
import com.qualara.adv.schema.jaxb.BomClassMemberType;
import com.qualara.adv.schema.jaxb.Filter;
import com.qualara.psapi.PredictiveServerException;
import com.qualara.psapi.core.InvalidPropertyException;
import com.qualara.psapi.core.PropertiedObject;
import com.qualara.psapi.session.Session;
import com.qualara.psapi.task.Task;
import com.qualara.psapi.transform.InitialProcessor;
import com.qualara.psapi.transform.Processor;
import com.qualara.psapi.transform.ProcessorDiagram;
import com.qualara.psapi.transform.ProcessorStream;
import com.qualara.psapi.transform.ProcessorType;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@Copyright("\r\n\r\n" + "Licensed Materials - Property of Northwind\r\n\r\n" + "Northwind SPSS Products: Collaboration and Deployment Services\r\n\r\n" + "© Copyright Northwind Ltd. 2013, 2016\r\n\r\n" + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\n" + "Schedule Contract with Northwind Ltd.\r\n\r\n")
public class NodeHelper {

    /**
     * The one diagram this helper works on. A constructor sets it once and every instance method
     * shares it.
     */
    final private ProcessorDiagram m_stream;

    /**
     * SimpleDateFormat keeps mutable parse state, so each thread gets its own instance, built on
     * its first get(). Non-lenient parsing rejects out-of-range input such as month 13 instead of
     * rolling it into the next year.
     */
    private static ThreadLocal<DateFormat> threadLocalIsoDate = new ThreadLocal<DateFormat>() {
        @Override
        protected synchronized DateFormat initialValue() {
            DateFormat isoDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            isoDateFormatter.setLenient(false);
            return isoDateFormatter;
        }
    };

    /**
     * Same per-thread, non-lenient pattern as the date formatter, for 24-hour times such as
     * 13:05:09.
     */
    private static ThreadLocal<DateFormat> threadLocalIsoTime = new ThreadLocal<DateFormat>() {
        @Override
        protected synchronized DateFormat initialValue() {
            DateFormat isoTimeFormatter = new SimpleDateFormat("HH:mm:ss");
            isoTimeFormatter.setLenient(false);
            return isoTimeFormatter;
        }
    };

    /**
     * Per-thread, non-lenient formatter for a date and a time joined by a literal T.
     */
    private static ThreadLocal<DateFormat> threadLocalIsoTimestamp = new ThreadLocal<DateFormat>() {
        @Override
        protected synchronized DateFormat initialValue() {
            DateFormat isoTimestampFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            isoTimestampFormatter.setLenient(false);
            return isoTimestampFormatter;
        }
    };

    /**
     * Constructs helper for the specified stream.
     * 
     * @param stream the stream that this helper will work on
     */
    public NodeHelper(ProcessorDiagram stream) {
        // The diagram is kept as given, with no null check.
        m_stream = stream;
    }

    /**
     * Constructs Node Helper from a new stream created by reading
     * input stream that contains an Application stream.
     * 
     * @param session
     * @param input contains Application stream
     * @throws PredictiveServerException
     */
    public NodeHelper(Session session, InputStream input) throws PredictiveServerException {
        // The task is only built here. runTask must execute it before getResult is read, so these
        // three steps cannot be reordered.
        Task task = session.getTaskFactory().createOpenStreamTask(input, false);
        session.runTask(task);
        // The task result is cast, so a result that is not a ProcessorDiagram throws
        // ClassCastException.
        m_stream = (ProcessorDiagram) task.getResult();
    }

    /**
     * Constructs Node Helper for a new stream.
     * 
     * @param session
     * @throws PredictiveServerException
     */
    public NodeHelper(Session session) throws PredictiveServerException {
        // Creates a stream named sandbox. The two false flags go to createStream unchanged.
        m_stream = session.getTaskRunner().createStream("sandbox", false, false);
    }

    /**
     * Maps a member type name, ignoring case, to the framework storage type. "Java.Lang.String"
     * gives string, boolean counts as integer, and an unlisted name such as "byte" gives unknown.
     * A null mbrType throws NullPointerException at toLowerCase.
     */
    public static StorageType getStorageType(String mbrType) {
        String type = mbrType.toLowerCase(Locale.ROOT);
        if (type.equals("string") || type.equals("java.lang.string"))
            return StorageType.string;
        else
        if (type.equals("integer") || type.equals("int") || type.equals("long") || type.equals("short") || type.equals("boolean"))
            return StorageType.integer;
        else
        if (type.equals("float") || type.equals("double"))
            return StorageType.real;
        else
        if (type.equals("date") || type.equals("java.sql.date") || type.equals("ilog.rules.xml.types.ilrdate"))
            return StorageType.date;
        else
        if (type.equals("time") || type.equals("java.sql.time") || type.equals("ilog.rules.xml.types.ilrtime"))
            return StorageType.time;
        else
        if (type.equals("timestamp") || type.equals("java.sql.timestamp") || type.equals("ilog.rules.xml.types.ilrdatetime"))
            return StorageType.timestamp;
        else
            return StorageType.unknown;
    }

    /**
     * Same name lists as getStorageType, but returns the psapi enum instead. createUserInputNode
     * uses this one and convertExpressionStorageType uses the other, so the two lists must be
     * changed together.
     */
    public static com.qualara.psapi.data.StorageType getPsapiStorageType(String mbrType) {
        String type = mbrType.toLowerCase(Locale.ROOT);
        if (type.equals("string") || type.equals("java.lang.string"))
            return com.qualara.psapi.data.StorageType.STRING;
        else
        if (type.equals("integer") || type.equals("int") || type.equals("long") || type.equals("short") || type.equals("boolean"))
            return com.qualara.psapi.data.StorageType.INTEGER;
        else
        if (type.equals("float") || type.equals("double"))
            return com.qualara.psapi.data.StorageType.REAL;
        else
        if (type.equals("date") || type.equals("java.sql.date") || type.equals("ilog.rules.xml.types.ilrdate"))
            return com.qualara.psapi.data.StorageType.DATE;
        else
        if (type.equals("time") || type.equals("java.sql.time") || type.equals("ilog.rules.xml.types.ilrtime"))
            return com.qualara.psapi.data.StorageType.TIME;
        else
        if (type.equals("timestamp") || type.equals("java.sql.timestamp") || type.equals("ilog.rules.xml.types.ilrdatetime"))
            return com.qualara.psapi.data.StorageType.TIMESTAMP;
        else
            return com.qualara.psapi.data.StorageType.UNKNOWN;
    }

    /**
     * Doubles backslashes first, then escapes the quote and turns newlines into backslash-n, then
     * wraps the result in quote. With quote ' the value it's becomes 'it\'s'. Doubling must come
     * first, or the backslashes just added before quotes would be doubled too.
     */
    public static String enquote(String value, String quote) {
        return quote + value.replace("\\", "\\\\").replace(quote, "\\" + quote).replace("\n", "\\n") + quote;
    }

    /**
     * Inserts the new node after node. Existing successors of node are linked to the insertNode.
     * 
     * @param node branching point of the stream
     * @param insertNode node to be inserted in the stream after node
     * @throws PredictiveServerException
     */
    public void insertNodeAfter(Processor node, Processor insertNode) throws PredictiveServerException {
        // Snapshot of node's current successors. If there are none, only the final link is made
        // and insertNode becomes a leaf below node.
        List<?> fanOut = m_stream.successors(node);
        if (fanOut.size() > 0) {
            /*
             * Remove all existing links between node and successor
             */
            m_stream.unlink(node, fanOut);
            // The old links are removed before the successors are reattached, so node keeps no
            // direct edge to them. A->B,C becomes A->insertNode->B,C once the final link is made.
            m_stream.link(insertNode, fanOut);
        }
        m_stream.link(node, insertNode);
    }

    /**
     * Creates an unlinked select node in include mode with expression as its condition. The
     * expression is stored as given, with no quoting.
     */
    public Processor createSelectNode(String expression, String name) throws PredictiveServerException {
        Processor selectNode = m_stream.getProcessorFactory().createProcessor(ProcessorType.SELECT, name);
        selectNode.setPropertyValue("mode", "include");
        selectNode.setPropertyValue("condition", expression);
        return selectNode;
    }

    /**
     * A null recordCountField turns the record count off; otherwise the count is written to that
     * field. An empty groupByFields leaves keys unset, and a null list throws
     * NullPointerException.
     */
    public Processor createAggregateNode(String name, String recordCountField, List<String> groupByFields) throws PredictiveServerException {
        Processor aggregateNode = m_stream.getProcessorFactory().createProcessor(ProcessorType.AGGREGATE, name);
        if (recordCountField != null) {
            aggregateNode.setPropertyValue("count_field", recordCountField);
            aggregateNode.setPropertyValue("inc_record_count", Boolean.TRUE);
        } else {
            aggregateNode.setPropertyValue("inc_record_count", Boolean.FALSE);
        }
        if (groupByFields.size() > 0) {
            aggregateNode.setPropertyValue("keys", groupByFields);
        }
        return aggregateNode;
    }

    /**
     * Finds the aggregator by ID and hands the result straight to the Processor overload.
     */
    public void addAggregateOperation(String aggregatorId, String aggregatedField, String aggType) throws PredictiveServerException {
        addAggregateOperation(m_stream.findProcessorForID(aggregatorId), aggregatedField, aggType);
    }

    /**
     * Appends aggType to the operations already listed for aggregatedField. It builds a new list
     * instead of changing the one read from the node. An aggType already present is skipped, so
     * adding the same operation twice keeps one entry.
     */
    public void addAggregateOperation(Processor aggregator, String aggregatedField, String aggType) throws PredictiveServerException {
        List<?> origEntry;
        try {
            origEntry = (List<?>) aggregator.getKeyedPropertyValue("aggregates", aggregatedField);
        } catch (InvalidPropertyException e) {
            // A field with no readable aggregates entry starts from an empty list, so the first
            // call for that field stores a one-element list.
            origEntry = Collections.emptyList();
        }
        if (!origEntry.contains(aggType)) {
            ArrayList<Object> newEntry = new ArrayList<Object>(origEntry.size() + 1);
            newEntry.addAll(origEntry);
            newEntry.add(aggType);
            aggregator.setKeyedPropertyValue("aggregates", aggregatedField, newEntry);
        }
    }

    public ProcessorDiagram getStream() {
        return m_stream;
    }

    /**
     * Returns every source node found by walking upstream from the node with ID branch, keyed by
     * node ID. An ID that finds no node gives an empty map.
     */
    public Map<String, InitialProcessor> getSourceNodes(String branch) throws PredictiveServerException {
        HashMap<String, InitialProcessor> sourceMap = new HashMap<String, InitialProcessor>();
        Processor node = m_stream.findProcessorForID(branch);
        if (node != null) {
            collectSourceProcessors(node, new HashSet<Processor>(), sourceMap);
        }
        return sourceMap;
    }

    /**
     * Depth-first walk over predecessors. The visited set makes a source reached along two paths,
     * for example through both inputs of a merge, be handled once. It also stops the walk if the
     * links form a cycle.
     */
    private void collectSourceProcessors(Processor processor, Set<Processor> visited, HashMap<String, InitialProcessor> sourceMap) throws PredictiveServerException {
        if (!visited.contains(processor)) {
            visited.add(processor);
            if (processor instanceof InitialProcessor) {
                sourceMap.put(processor.getID(), (InitialProcessor) processor);
            }
            for (Object node : m_stream.predecessors(processor)) {
                collectSourceProcessors((Processor) node, visited, sourceMap);
            }
        }
    }

    /**
     * Writes the stream to the given output stream.
     * 
     * @param session
     * @param outputStream destination of the saved stream
     * @throws PredictiveServerException
     */
    public void storeStream(Session session, OutputStream outputStream) throws PredictiveServerException {
        // The diagram is cast for the save task, so a diagram that is not a ProcessorStream throws
        // ClassCastException.
        Task task = session.getTaskFactory().createSaveStreamTask((ProcessorStream) m_stream, outputStream);
        session.runTask(task);
    }

    /**
     * Inserts nodes from given stream into this stream. The nodes upstream of the terminal node (or of its
     * predecessor, if the node is terminal) are copied.
     * 
     * @param fromStream stream where the nodes are copied from
     * @param terminalId node ID of the terminal node in the fromStream
     * @return ID of the last node downstream of the first inserted node.
     * @throws PredictiveServerException
     */
    public String insertNodes(ProcessorDiagram fromStream, String terminalId) throws PredictiveServerException {
        // For a terminal node, the first predecessor (index 0) becomes the starting point, and the
        // nodes upstream of it are copied.
        Processor scoreNode = fromStream.findByID(terminalId);
        if (scoreNode.isTerminal()) {
            scoreNode = fromStream.predecessorAt(scoreNode, 0);
        }
        List<?> upstream = fromStream.findUpstream(Arrays.asList(scoreNode));
        // Copies the upstream nodes into this diagram. The true flag goes to insert unchanged.
        List<?> newNodes = m_stream.insert(fromStream, upstream, true);
        // An empty insert result throws IndexOutOfBoundsException here.
        Processor node = (Processor) newNodes.get(0);
        // Follows only the first successor at each step until it reaches a node with none, then
        // returns that node's ID. Other branches are ignored, so in A->B,C the walk from A ends at
        // B.
        while (m_stream.successorCount(node) > 0) {
            node = m_stream.successorAt(node, 0);
        }
        return node.getID();
    }

    /**
     * Inserts a node from given stream into this stream.
     * 
     * @param fromStream stream where the node is copied from
     * @param node node in fromStream to be copied
     * @return the new node inserted.
     * @throws PredictiveServerException
     */
    public Processor insertNodes(ProcessorDiagram fromStream, Processor node) throws PredictiveServerException {
        // Copies just this one node, with nothing upstream. The method returns the inserted node
        // in this diagram, not the node passed in.
        List<Processor> nodeList = new ArrayList<Processor>();
        nodeList.add(node);
        List<?> newNodes = m_stream.insert(fromStream, nodeList, true);
        return (Processor) newNodes.get(0);
    }

    /**
     * fieldName serves as both the node name and the name of the new field. expr is stored
     * unchanged as a formula.
     */
    public Processor createDeriveNode(String fieldName, String expr) throws PredictiveServerException {
        Processor deriveNode = m_stream.getProcessorFactory().createProcessor(ProcessorType.DERIVE, fieldName);
        deriveNode.setPropertyValue("new_name", fieldName);
        deriveNode.setPropertyValue("result_type", "Formula");
        deriveNode.setPropertyValue("formula_expr", expr);
        return deriveNode;
    }

    /**
     * Creates a derive node with the provided name that converts the quoted base field to the given data type.
     * 
     * @param fieldName name of the new field and the conversion node to be created
     * @param dataType converts base field to this data type
     * @param base name of the field to convert
     * @return the created convert node.
     * @throws PredictiveServerException
     */
    public Processor createConvertNode(String fieldName, String dataType, String base) throws PredictiveServerException {
        // Single quotes keep a base name with spaces or quotes as one field reference. Base my
        // field with dataType double gives to_real('my field').
        String baseName = enquote(base, "'");
        // A dataType that maps to unknown leaves the formula as just the quoted field, so the new
        // field copies the base field.
        String formula = convertExpressionStorageType(baseName, dataType);
        return createDeriveNode(fieldName, formula);
    }

    /**
     * Sets the storage of the derive node named by <i>parentId</i> to the given type.
     * 
     * @param parentId ID of the derive node to be converted
     * @param type conversion type
     * @return modified node.
     * @throws PredictiveServerException
     */
    public Processor setDerivedFormulaStorageType(String parentId, String type) throws PredictiveServerException {
        // Wraps the node's current formula in a conversion call. Calling it twice nests, giving
        // for example to_integer(to_integer(x)).
        Processor node = m_stream.findByID(parentId);
        String expression = (String) node.getPropertyValue("formula_expr");
        node.setPropertyValue("formula_expr", convertExpressionStorageType(expression, type));
        return node;
    }

    /**
     * This overload joins on the listed key fields with the caller's join type. The other overload
     * joins on a condition and always uses PartialOuter.
     */
    public Processor createMergeNode(String nodeName, List<String> keyFields, String joinType) throws PredictiveServerException {
        Processor mergeNode = m_stream.getProcessorFactory().createProcessor(ProcessorType.JOIN, nodeName);
        mergeNode.setPropertyValue("method", "Keys");
        mergeNode.setPropertyValue("key_fields", keyFields);
        mergeNode.setPropertyValue("join", joinType);
        mergeNode.setPropertyValue("common_keys", Boolean.TRUE);
        return mergeNode;
    }

    public Processor createMergeNode(String nodeName, List<Filter> keyFields) throws PredictiveServerException {
        Processor mergeNode = m_stream.getProcessorFactory().createProcessor(ProcessorType.JOIN, nodeName);
        mergeNode.setPropertyValue("method", "Condition");
        // The Filter list is stored as the condition value exactly as given, with no conversion.
        mergeNode.setPropertyValue("condition", keyFields);
        mergeNode.setPropertyValue("join", "PartialOuter");
        mergeNode.setPropertyValue("common_keys", Boolean.TRUE);
        return mergeNode;
    }

    /**
     * The outer_join_tag entry is keyed by the label of the node with that ID, not by the ID
     * itself.
     */
    public void addOuterJoinTag(Processor mergeNode, String id, Boolean isOuter) throws PredictiveServerException {
        Processor p = m_stream.findProcessorForID(id);
        mergeNode.setKeyedPropertyValue("outer_join_tag", p.getLabel(), isOuter);
    }

    /**
     * fieldMap runs from new name to existing name: each value is included and renamed to its key.
     * So an entry total to amt keeps amt under the name total. Fields not in the map follow
     * defaultInclude.
     */
    public Processor createFilterNode(Map<String, String> fieldMap, String name, boolean defaultInclude) throws PredictiveServerException {
        Processor filterNode = m_stream.getProcessorFactory().createProcessor(ProcessorType.FILTER, name);
        filterNode.setPropertyValue("default_include", defaultInclude);
        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
            filterNode.setKeyedPropertyValue("include", entry.getValue(), Boolean.TRUE);
            filterNode.setKeyedPropertyValue("new_name", entry.getValue(), entry.getKey());
        }
        return filterNode;
    }

    /**
     * With default_include false, only the listed fields pass through. A name listed twice just
     * sets the same key twice.
     */
    public Processor createFilterNode(Collection<String> fieldNames, String name) throws PredictiveServerException {
        Processor filterNode = m_stream.getProcessorFactory().createProcessor(ProcessorType.FILTER, name);
        filterNode.setPropertyValue("default_include", Boolean.FALSE);
        for (String fieldName : fieldNames) {
            filterNode.setKeyedPropertyValue("include", fieldName, Boolean.TRUE);
        }
        return filterNode;
    }

    /**
     * fileName is used both as the node name and as full_filename. output_mode is set to Screen.
     */
    public Processor createOutputNode(String fileName) throws PredictiveServerException {
        Processor outputNode = m_stream.getProcessorFactory().createProcessor(ProcessorType.BUILD_TABLE, fileName);
        outputNode.setPropertyValue("full_filename", fileName);
        outputNode.setPropertyValue("output_mode", "Screen");
        outputNode.setPropertyValue("output_format", "Output");
        return outputNode;
    }

    /**
     * Adds one field per member, named after the member. Its storage is the psapi type's string
     * form, its type is Discrete, it has no value check, and whitespace and missing-value handling
     * are off. An unlisted type string stores the UNKNOWN constant's string.
     */
    public Processor createUserInputNode(String table, Collection<? extends BomClassMemberType> inputs) throws PredictiveServerException {
        Processor inputNode = m_stream.getProcessorFactory().createProcessor(ProcessorType.USER_INPUT, table);
        for (BomClassMemberType member : inputs) {
            String fieldName = member.getName();
            inputNode.setKeyedPropertyValue("custom_storage", fieldName, getPsapiStorageType(member.getType()).toString());
            inputNode.setKeyedPropertyValue("include", fieldName, Boolean.TRUE);
            inputNode.setKeyedPropertyValue("type", fieldName, "Discrete");
            inputNode.setKeyedPropertyValue("check", fieldName, "None");
            inputNode.setKeyedPropertyValue("whitespace_missing", fieldName, Boolean.FALSE);
            inputNode.setKeyedPropertyValue("enable_missing", fieldName, Boolean.FALSE);
        }
        return inputNode;
    }

    /**
     * Creates the processor from the type name string xomgen. fieldName is used as the node name,
     * the field name and the instance name. A non-null keyFields turns on aggregation by those
     * keys with contiguous_keys false; null leaves those three properties unset.
     */
    public Processor createXomNode(String fieldName, List<String> xomFields, List<String> xmlFields, List<String> keyFields) throws PredictiveServerException {
        Processor xomNode = m_stream.getProcessorFactory().createProcessor("xomgen", fieldName);
        xomNode.setPropertyValue("xom_field_name", fieldName);
        xomNode.setPropertyValue("xom_instance_name", fieldName);
        xomNode.setPropertyValue("xom_instance_fields", xomFields);
        xomNode.setPropertyValue("xml_fields", xmlFields);
        if (keyFields != null) {
            xomNode.setPropertyValue("aggregate_by_key", true);
            xomNode.setPropertyValue("key_fields", keyFields);
            xomNode.setPropertyValue("contiguous_keys", false);
        }
        return xomNode;
    }

    /**
     * Every key gets the same direction, and each sort key is a two-element list of field and
     * direction. Keys [id] with isAscending false give [[id, Descending]].
     */
    public Processor createSortNode(List<String> keyFields, boolean isAscending, String name) throws PredictiveServerException {
        Processor sortNode = m_stream.getProcessorFactory().createProcessor(ProcessorType.SORT, name);
        List<Object> sortKeys = new ArrayList<Object>(keyFields.size());
        for (String keyField : keyFields) {
            sortKeys.add(Arrays.asList(keyField, isAscending ? "Ascending" : "Descending"));
        }
        sortNode.setPropertyValue("keys", sortKeys);
        return sortNode;
    }

    /**
     * Sets the stream's deployment area to Scoring and names the terminal node by id. The diagram
     * must also be a PropertiedObject, or the cast throws ClassCastException.
     */
    public void setScoreNodeId(String id) throws PredictiveServerException {
        ((PropertiedObject) m_stream).setPropertyValue("deployment_area", "Scoring");
        ((PropertiedObject) m_stream).setPropertyValue("scoring_terminal_node_id", id);
    }

    /**
     * Links each node in sourceList, found by ID, into node, in list order.
     */
    public void link(List<String> sourceList, Processor node) throws PredictiveServerException {
        for (String id : sourceList) {
            link(id, node);
        }
    }

    /**
     * Resolves the source by ID in this diagram, then links it to node.
     */
    public void link(String id, Processor node) throws PredictiveServerException {
        m_stream.link(m_stream.findProcessorForID(id), node);
    }

    public void link(Processor source, Processor target) throws PredictiveServerException {
        m_stream.link(source, target);
    }

    /**
     * Returns the raw property value, which callers must cast, as setDerivedFormulaStorageType
     * does for formula_expr.
     */
    public Object getPropertyValue(String nodeId, String property) throws PredictiveServerException {
        return m_stream.findByID(nodeId).getPropertyValue(property);
    }

    /**
     * Picks the conversion function from the storage that getStorageType gives for dataType.
     * "Integer" turns x into to_integer(x), and any type that maps to unknown returns the
     * expression unchanged. Nothing is quoted here, so callers must quote field names first, as
     * createConvertNode does.
     */
    private static String convertExpressionStorageType(String expression, String dataType) {
        String formula;
        switch (getStorageType(dataType)) {
        case string:
            formula = "to_string(" + expression + ")";
            break;
        case integer:
            formula = "to_integer(" + expression + ")";
            break;
        case real:
            formula = "to_real(" + expression + ")";
            break;
        case timestamp:
            formula = "to_timestamp(" + expression + ")";
            break;
        case date:
            formula = "to_date(" + expression + ")";
            break;
        case time:
            formula = "to_time(" + expression + ")";
            break;
        default:
            formula = expression;
        }
        return formula;
    }

    /**
     * The returned formatter belongs to the calling thread. Other threads should call this method
     * for their own instance rather than share it.
     */
    public static DateFormat getIsoDateFormat() {
        return threadLocalIsoDate.get();
    }

    /**
     * Per-thread HH:mm:ss formatter, under the same one-thread rule as getIsoDateFormat.
     */
    public static DateFormat getIsoTimeFormat() {
        return threadLocalIsoTime.get();
    }

    /**
     * Per-thread timestamp formatter, under the same one-thread rule as getIsoDateFormat.
     */
    public static DateFormat getIsoTimestampFormat() {
        return threadLocalIsoTimestamp.get();
    }
}
