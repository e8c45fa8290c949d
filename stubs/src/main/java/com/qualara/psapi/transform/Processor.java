// Stand-in for the stream engine API (host program, not available here): a node of a diagram: id, type, name, label, position, plain and keyed properties, and its data model.
package com.qualara.psapi.transform;

import com.qualara.psapi.PredictiveServerException;
import com.qualara.psapi.data.Column;
import com.qualara.psapi.data.DataModel;
import com.qualara.psapi.data.StorageType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a {@link ProcessorDiagram}. Nodes are made by the diagram's {@link ProcessorFactory}.
 */
public class Processor implements PropertyHolder
{
    private final ProcessorDiagram m_owner;
    private final String m_id;
    private final String m_typeName;
    private final String m_name;
    private String m_label;
    private int m_x, m_y;
    final PropertyTable m_properties = new PropertyTable();

    Processor(ProcessorDiagram owner, String id, String typeName, String name)
    {
        m_owner = owner;
        m_id = id;
        m_typeName = typeName;
        m_name = name;
    }

    public String getID()
    {
        return m_id;
    }

    public String getTypeName()
    {
        return m_typeName;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * @return the label, or the name when no label was set
     */
    public String getLabel()
    {
        return m_label == null ? m_name : m_label;
    }

    void setLabel(String label)
    {
        m_label = label;
    }

    /**
     * @return the label as set, null when none was
     */
    String getOwnLabel()
    {
        return m_label;
    }

    public boolean isTerminal()
    {
        return ProcessorType.isTerminalType(m_typeName);
    }

    public int getXPosition()
    {
        return m_x;
    }

    public int getYPosition()
    {
        return m_y;
    }

    public void setXYPosition(int x, int y) throws PredictiveServerException
    {
        m_x = x;
        m_y = y;
    }

    public PropertyTable propertyTable()
    {
        return m_properties;
    }

    /**
     * The fields reaching this node: the output fields of its predecessors, in link order, each
     * name once.
     */
    public DataModel getInputDataModel() throws PredictiveServerException
    {
        return new DataModel(new ArrayList<Column>(inputColumns().values()));
    }

    /**
     * The fields this node passes on, worked out plainly from its type and properties: a source
     * declares its fields with the keyed property custom_storage (field = storage name); filter
     * keeps (include, default_include) and renames (new_name); derive adds new_name; aggregate
     * gives its keys, each aggregated field as field_Operation and count_field; xomgen adds
     * xom_field_name (after key_fields only, when aggregate_by_key); other nodes pass their input on.
     */
    public DataModel getOutputDataModel() throws PredictiveServerException
    {
        Map<String, Column> in = inputColumns();
        Map<String, Column> out = new LinkedHashMap<String, Column>();
        if (ProcessorType.isSourceType(m_typeName))
        {
            for (Map.Entry<Object, Object> e : m_properties.keyed("custom_storage").entrySet())
                out.put(e.getKey().toString(), new Column(e.getKey().toString(), storage(e.getValue())));
        }
        else if ("filter".equals(m_typeName))
        {
            boolean defaultInclude = !Boolean.FALSE.equals(m_properties.get("default_include"));
            Map<Object, Object> include = m_properties.keyed("include");
            Map<Object, Object> newName = m_properties.keyed("new_name");
            for (Column c : in.values())
            {
                Object inc = include.get(c.getColumnName());
                if (inc == null ? defaultInclude : Boolean.TRUE.equals(inc))
                {
                    Object name = newName.get(c.getColumnName());
                    String n = name == null ? c.getColumnName() : name.toString();
                    out.put(n, new Column(n, c.getStorageType()));
                }
            }
        }
        else if ("derive".equals(m_typeName))
        {
            out.putAll(in);
            String n = String.valueOf(m_properties.get("new_name"));
            out.put(n, new Column(n, formulaStorage(String.valueOf(m_properties.get("formula_expr")))));
        }
        else if ("aggregate".equals(m_typeName))
        {
            Object keys = m_properties.get("keys");
            if (keys instanceof List)
                for (Object k : (List<?>) keys)
                    if (in.containsKey(k.toString()))
                        out.put(k.toString(), in.get(k.toString()));
            for (Map.Entry<Object, Object> e : m_properties.keyed("aggregates").entrySet())
            {
                Column c = in.get(e.getKey().toString());
                for (Object op : (List<?>) e.getValue())
                {
                    String n = e.getKey() + "_" + op;
                    StorageType s = "Count".equals(op) ? StorageType.INTEGER : "Mean".equals(op) ? StorageType.REAL : c == null ? StorageType.UNKNOWN : c.getStorageType();
                    out.put(n, new Column(n, s));
                }
            }
            if (Boolean.TRUE.equals(m_properties.get("inc_record_count")) && m_properties.get("count_field") != null)
            {
                String n = m_properties.get("count_field").toString();
                out.put(n, new Column(n, StorageType.INTEGER));
            }
        }
        else if ("xomgen".equals(m_typeName))
        {
            if (Boolean.TRUE.equals(m_properties.get("aggregate_by_key")) && m_properties.get("key_fields") instanceof List)
            {
                for (Object k : (List<?>) m_properties.get("key_fields"))
                    if (in.containsKey(k.toString()))
                        out.put(k.toString(), in.get(k.toString()));
            }
            else
                out.putAll(in);
            String n = String.valueOf(m_properties.get("xom_field_name"));
            out.put(n, new Column(n, StorageType.STRING));
        }
        else
            out.putAll(in);
        return new DataModel(new ArrayList<Column>(out.values()));
    }

    private Map<String, Column> inputColumns() throws PredictiveServerException
    {
        Map<String, Column> in = new LinkedHashMap<String, Column>();
        for (Processor p : m_owner.predecessors(this))
            for (Column c : p.getOutputDataModel().getColumns())
                if (!in.containsKey(c.getColumnName()))
                    in.put(c.getColumnName(), c);
        return in;
    }

    private static StorageType storage(Object name)
    {
        try
        {
            return StorageType.valueOf(String.valueOf(name).toUpperCase());
        }
        catch (IllegalArgumentException e)
        {
            return StorageType.UNKNOWN;
        }
    }

    /**
     * The storage a formula gives: that of its outer to_xxx(...) conversion, else unknown.
     */
    private static StorageType formulaStorage(String formula)
    {
        if (formula.startsWith("to_") && formula.indexOf('(') > 3)
            return storage(formula.substring(3, formula.indexOf('(')));
        if ("@INDEX".equals(formula))
            return StorageType.INTEGER;
        return StorageType.UNKNOWN;
    }

    @Override
    public String toString()
    {
        return m_typeName + " " + m_id + " \"" + getLabel() + "\"";
    }
}
