// Stand-in for the scoring service's stream scoring engine (host program, not available here):
// runs a stream plainly, shared by the score provider (ScoreProviderAdapter's path) and the
// simulation service (SimulationAdapter's path). The rows of the source on the scoring terminal
// node's first-predecessor path flow through it; filter nodes keep and rename fields; a field that
// no node computes here (derive, aggregate, xom) is nil. It never invents a value.
package com.qualara.scoring.internal.engine;

import com.qualara.pev.schema.types.PevDataType;
import com.qualara.psapi.PredictiveServerException;
import com.qualara.psapi.core.PropertiedObject;
import com.qualara.psapi.data.Column;
import com.qualara.psapi.ra.SessionFactory;
import com.qualara.psapi.session.Session;
import com.qualara.psapi.task.Task;
import com.qualara.psapi.transform.InitialProcessor;
import com.qualara.psapi.transform.Processor;
import com.qualara.psapi.transform.ProcessorDiagram;
import com.qualara.scoring.ScoringMessage;
import com.qualara.scoring.provider.ScoreProviderException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.resource.ResourceException;

import org.apache.log4j.Logger;

/**
 * A stream loaded for scoring: its input tables (the source nodes upstream of the scoring
 * terminal node, keyed by node id), its output fields (those reaching the terminal node) and a
 * plain run over the rows of the source on the terminal node's first-predecessor path.
 */
public class StreamEngine
{
    /** The MIME type of a stream. */
    public static final String STREAM_MIME = "application/x-vnd.spss-clementine-stream";

    /** The stream property naming the node whose input is the score. */
    private static final String SCORING_NODE_PROPERTY = "scoring_terminal_node_id";

    private static final Logger LOGGER = Logger.getLogger(StreamEngine.class);

    private final Map<String, InitialProcessor> m_sources = new LinkedHashMap<String, InitialProcessor>();
    private final Map<String, List<Column>> m_inputs = new LinkedHashMap<String, List<Column>>();
    private final List<Column> m_outputs;
    /** The nodes from the path's source (first) to the terminal node (last). */
    private final List<Processor> m_path = new ArrayList<Processor>();
    /** The output field names of each path node after the source. */
    private final List<List<String>> m_pathFields = new ArrayList<List<String>>();

    private StreamEngine(ProcessorDiagram diagram) throws PredictiveServerException, ScoreProviderException
    {
        Object terminalId = diagram instanceof PropertiedObject ? ((PropertiedObject) diagram).getPropertyValue(SCORING_NODE_PROPERTY) : null;
        Processor terminal = diagram.findProcessorForID(terminalId == null ? null : terminalId.toString());
        if (terminal == null)
        {
            throw new ScoreProviderException(new ScoringMessage("The stream has no scoring terminal node ({0}).", terminalId));
        }
        for (Processor p : diagram.findUpstream(Arrays.asList(terminal)))
        {
            if (p instanceof InitialProcessor)
            {
                m_sources.put(p.getID(), (InitialProcessor) p);
                m_inputs.put(p.getID(), Collections.unmodifiableList(p.getOutputDataModel().getColumns()));
            }
        }
        m_outputs = Collections.unmodifiableList(terminal.getInputDataModel().getColumns());

        // the first-predecessor path, walked upstream from the terminal node to a source
        Set<Processor> seen = new HashSet<Processor>();
        Processor node = terminal;
        while (!(node instanceof InitialProcessor))
        {
            if (!seen.add(node) || diagram.predecessorCount(node) == 0)
            {
                throw new ScoreProviderException(new ScoringMessage("The first input of node {0} leads to no source node.", node.getID()));
            }
            m_path.add(0, node);
            node = diagram.predecessorAt(node, 0);
        }
        m_path.add(0, node);
        for (Processor p : m_path.subList(1, m_path.size()))
        {
            List<String> names = new ArrayList<String>();
            for (Column c : p.getOutputDataModel().getColumns())
            {
                names.add(c.getColumnName());
            }
            m_pathFields.add(names);
        }
    }

    /**
     * Opens a stream for scoring.
     *
     * @param mimeType the model's MIME type: only streams are supported
     * @param model the stream in the stream engine's text form
     * @return the loaded stream
     * @throws ScoreProviderException when the model is no stream, cannot be read or has no scoring
     *             branch
     */
    public static StreamEngine open(String mimeType, InputStream model) throws ScoreProviderException
    {
        if (!STREAM_MIME.equals(mimeType))
        {
            throw new ScoreProviderException(new ScoringMessage("Unsupported model type: {0}", mimeType));
        }
        Session session = null;
        try
        {
            session = new SessionFactory().create(Locale.getDefault());
            Task task = session.getTaskFactory().createOpenStreamTask(model, false);
            session.runTask(task);
            if (!(task.getResult() instanceof ProcessorDiagram))
            {
                throw new ScoreProviderException(new ScoringMessage("The model holds no stream."));
            }
            return new StreamEngine((ProcessorDiagram) task.getResult());
        }
        catch (PredictiveServerException e)
        {
            throw new ScoreProviderException(new ScoringMessage("The stream cannot be read: {0}", e.getMessage()), e);
        }
        catch (ResourceException e)
        {
            throw new ScoreProviderException(new ScoringMessage("The stream cannot be read: {0}", e.getMessage()), e);
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
    }

    /**
     * @return the fields of each source node upstream of the terminal node, keyed by node id
     */
    public Map<String, List<Column>> getInputTables()
    {
        return Collections.unmodifiableMap(m_inputs);
    }

    /**
     * @return the fields reaching the scoring terminal node
     */
    public List<Column> getOutputFields()
    {
        return m_outputs;
    }

    /**
     * @return the id of the source node whose rows are scored
     */
    public String getPathSourceId()
    {
        return m_path.get(0).getID();
    }

    /**
     * Runs rows of the path's source through the path.
     *
     * @param rows the source's rows: field name to value (a source field not given is nil)
     * @return one row per input row: each output field to its value, null for nil
     */
    public List<Map<String, Object>> run(List<Map<String, Object>> rows) throws PredictiveServerException
    {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(rows.size());
        for (Map<String, Object> row : rows)
        {
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            for (Column c : m_inputs.get(getPathSourceId()))
            {
                values.put(c.getColumnName(), row.get(c.getColumnName()));
            }
            for (int i = 1; i < m_path.size(); i++)
            {
                values = step(m_path.get(i), m_pathFields.get(i - 1), values);
            }
            Map<String, Object> out = new LinkedHashMap<String, Object>();
            for (Column c : m_outputs)
            {
                out.put(c.getColumnName(), values.get(c.getColumnName()));
            }
            result.add(out);
        }
        LOGGER.debug("Scored " + rows.size() + " rows of " + getPathSourceId() + " through " + m_path.size() + " nodes");
        return result;
    }

    /**
     * One node's work on one row: a filter keeps and renames fields; any other node passes on the
     * fields it got and leaves nil those it makes itself or that come from its other inputs.
     */
    private static Map<String, Object> step(Processor node, List<String> fields, Map<String, Object> in) throws PredictiveServerException
    {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        if ("filter".equals(node.getTypeName()))
        {
            boolean defaultInclude = !Boolean.FALSE.equals(node.getPropertyValue("default_include"));
            Map<Object, Object> include = node.getKeyedProperties("include");
            Map<Object, Object> newName = node.getKeyedProperties("new_name");
            for (Map.Entry<String, Object> entry : in.entrySet())
            {
                Object inc = include.get(entry.getKey());
                if (inc == null ? defaultInclude : Boolean.TRUE.equals(inc))
                {
                    Object name = newName.get(entry.getKey());
                    out.put(name == null ? entry.getKey() : name.toString(), entry.getValue());
                }
            }
            return out;
        }
        Set<String> computed = computedFields(node, fields);
        for (String field : fields)
        {
            out.put(field, computed.contains(field) ? null : in.get(field));
        }
        return out;
    }

    /**
     * The fields a node computes, which the plain run leaves nil.
     */
    private static Set<String> computedFields(Processor node, List<String> fields) throws PredictiveServerException
    {
        Set<String> computed = new HashSet<String>();
        String type = node.getTypeName();
        if ("derive".equals(type))
        {
            computed.add(String.valueOf(node.getPropertyValue("new_name")));
        }
        else if ("xomgen".equals(type))
        {
            computed.add(String.valueOf(node.getPropertyValue("xom_field_name")));
        }
        else if ("aggregate".equals(type))
        {
            computed.addAll(fields);
            Object keys = node.getPropertyValue("keys");
            if (keys instanceof List)
            {
                for (Object key : (List<?>) keys)
                {
                    computed.remove(String.valueOf(key));
                }
            }
        }
        return computed;
    }

    /**
     * The value type of a stream field's storage.
     */
    public static PevDataType getDataType(Column column)
    {
        switch (column.getStorageType())
        {
            case INTEGER:
                return PevDataType.LONG;
            case REAL:
                return PevDataType.DOUBLE;
            case DATE:
                return PevDataType.DATE;
            case TIME:
                return PevDataType.DAYTIME;
            case TIMESTAMP:
                return PevDataType.TIMESTAMP;
            default:
                return PevDataType.STRING;
        }
    }
}
