// Stand-in for the stream engine API (host program, not available here): makes nodes in one diagram.
package com.qualara.psapi.transform;

import com.qualara.psapi.PredictiveServerException;

/**
 * Creates nodes, with new ids, and adds them to its diagram (unlinked, at position 0,0).
 */
public class ProcessorFactory
{
    private final ProcessorDiagram m_diagram;

    ProcessorFactory(ProcessorDiagram diagram)
    {
        m_diagram = diagram;
    }

    public Processor createProcessor(ProcessorType type, String name) throws PredictiveServerException
    {
        return createProcessor(type.getTypeName(), name);
    }

    public Processor createProcessor(String typeName, String name) throws PredictiveServerException
    {
        if (typeName == null || typeName.isEmpty() || typeName.matches(".*\\s.*"))
            throw new PredictiveServerException("Invalid node type: " + typeName);
        return m_diagram.addNode(null, typeName, name);
    }
}
