// Stand-in for the stream engine API (host program, not available here): a whole stream: a diagram with a name and stream properties.
package com.qualara.psapi.transform;

/**
 * A diagram that is a stream of its own: it has a name and its own properties (for example
 * scoring_terminal_node_id).
 */
public class ProcessorStream extends ProcessorDiagram implements PropertyHolder
{
    private final String m_name;
    final PropertyTable m_properties = new PropertyTable();

    public ProcessorStream(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public PropertyTable propertyTable()
    {
        return m_properties;
    }
}
