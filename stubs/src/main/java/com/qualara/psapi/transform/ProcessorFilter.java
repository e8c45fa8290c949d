// Stand-in for the stream engine API (host program, not available here): a test on nodes for ProcessorDiagram.findAll.
package com.qualara.psapi.transform;

/**
 * Selects nodes in {@link ProcessorDiagram#findAll(ProcessorFilter, boolean)}.
 */
public interface ProcessorFilter
{
    boolean accept(Processor processor);
}
