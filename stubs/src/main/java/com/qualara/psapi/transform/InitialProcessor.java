// Stand-in for the stream engine API (host program, not available here): a source node (a node whose type reads data).
package com.qualara.psapi.transform;

/**
 * A source node. The diagram makes a node of a source type (see {@link ProcessorType#isSourceType})
 * an InitialProcessor.
 */
public class InitialProcessor extends Processor
{
    InitialProcessor(ProcessorDiagram owner, String id, String typeName, String name)
    {
        super(owner, id, typeName, name);
    }
}
