// Stand-in for the stream engine API (host program, not available here): an in-memory diagram of nodes and links.
package com.qualara.psapi.transform;

import com.qualara.psapi.PredictiveServerException;
import com.qualara.psapi.core.OwnerException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Nodes (kept in the order added) and directed links between them. A node's predecessors and
 * successors are kept in link order, so predecessorAt(node, 0) is the first node linked to it.
 */
public class ProcessorDiagram
{
    private final Map<String, Processor> m_nodes = new LinkedHashMap<String, Processor>();
    private final Map<Processor, List<Processor>> m_successors = new HashMap<Processor, List<Processor>>();
    private final Map<Processor, List<Processor>> m_predecessors = new HashMap<Processor, List<Processor>>();
    private final ProcessorFactory m_factory = new ProcessorFactory(this);
    private int m_nextId = 1;

    public ProcessorFactory getProcessorFactory()
    {
        return m_factory;
    }

    /**
     * Adds a node. A null id, or one already used here, gets a new id ("id1", "id2", ...).
     */
    Processor addNode(String id, String typeName, String name)
    {
        if (id == null || m_nodes.containsKey(id))
        {
            do
            {
                id = "id" + (m_nextId++);
            }
            while (m_nodes.containsKey(id));
        }
        Processor p = ProcessorType.isSourceType(typeName) ? new InitialProcessor(this, id, typeName, name) : new Processor(this, id, typeName, name);
        m_nodes.put(id, p);
        m_successors.put(p, new ArrayList<Processor>());
        m_predecessors.put(p, new ArrayList<Processor>());
        return p;
    }

    /**
     * @return the node with this id, or null
     */
    public Processor findProcessorForID(String id)
    {
        return id == null ? null : m_nodes.get(id);
    }

    /**
     * @return the node with this id, or null
     */
    public Processor findByID(String id)
    {
        return findProcessorForID(id);
    }

    /**
     * @param recursive unused: a diagram holds no nested diagrams here
     * @return the nodes the filter accepts, in the order they were added
     */
    public Collection<Processor> findAll(ProcessorFilter filter, boolean recursive)
    {
        List<Processor> result = new ArrayList<Processor>();
        for (Processor p : m_nodes.values())
            if (filter.accept(p))
                result.add(p);
        return result;
    }

    public List<Processor> successors(Processor node) throws PredictiveServerException
    {
        return new ArrayList<Processor>(own(node, m_successors));
    }

    public List<Processor> predecessors(Processor node) throws PredictiveServerException
    {
        return new ArrayList<Processor>(own(node, m_predecessors));
    }

    public int successorCount(Processor node) throws PredictiveServerException
    {
        return own(node, m_successors).size();
    }

    public int predecessorCount(Processor node) throws PredictiveServerException
    {
        return own(node, m_predecessors).size();
    }

    public Processor successorAt(Processor node, int index) throws OwnerException
    {
        return at(own(node, m_successors), index, node);
    }

    public Processor predecessorAt(Processor node, int index) throws OwnerException
    {
        return at(own(node, m_predecessors), index, node);
    }

    /**
     * Links source to target (appended to both neighbour lists). Linking twice is refused.
     */
    public void link(Processor source, Processor target) throws PredictiveServerException
    {
        List<Processor> succ = own(source, m_successors);
        List<Processor> pred = own(target, m_predecessors);
        if (source == target)
            throw new PredictiveServerException("Cannot link node " + source.getID() + " to itself");
        if (succ.contains(target))
            throw new PredictiveServerException("Nodes " + source.getID() + " and " + target.getID() + " are already linked");
        succ.add(target);
        pred.add(source);
    }

    /**
     * Links source to each node of targets, in list order.
     */
    public void link(Processor source, List<?> targets) throws PredictiveServerException
    {
        for (Object t : targets)
            link(source, (Processor) t);
    }

    /**
     * Removes the links from source to each node of targets.
     */
    public void unlink(Processor source, List<?> targets) throws PredictiveServerException
    {
        List<Processor> succ = own(source, m_successors);
        for (Object t : new ArrayList<Object>(targets))
        {
            Processor target = (Processor) t;
            if (!succ.remove(target))
                throw new PredictiveServerException("Nodes " + source.getID() + " and " + target.getID() + " are not linked");
            own(target, m_predecessors).remove(source);
        }
    }

    /**
     * @return the given nodes and every node upstream of them, in the order the nodes were added
     */
    public List<Processor> findUpstream(List<?> nodes) throws PredictiveServerException
    {
        Set<Processor> found = new HashSet<Processor>();
        List<Processor> todo = new ArrayList<Processor>();
        for (Object n : nodes)
            todo.add((Processor) n);
        while (!todo.isEmpty())
        {
            Processor p = todo.remove(todo.size() - 1);
            if (found.add(p))
                todo.addAll(own(p, m_predecessors));
        }
        List<Processor> result = new ArrayList<Processor>();
        for (Processor p : m_nodes.values())
            if (found.contains(p))
                result.add(p);
        return result;
    }

    /**
     * Copies nodes of another diagram into this one: type, name, label, position and properties,
     * and the links among the copied nodes.
     *
     * @param newIds true gives every copy a new id; false keeps each id that is free here
     * @return the copies, in the order of nodes
     */
    public List<Processor> insert(ProcessorDiagram from, List<?> nodes, boolean newIds) throws PredictiveServerException
    {
        Map<Processor, Processor> copies = new LinkedHashMap<Processor, Processor>();
        for (Object n : nodes)
        {
            Processor p = (Processor) n;
            from.own(p, from.m_successors);
            if (copies.containsKey(p))
                continue;
            Processor copy = addNode(newIds ? null : p.getID(), p.getTypeName(), p.getName());
            copy.setLabel(p.getOwnLabel());
            copy.setXYPosition(p.getXPosition(), p.getYPosition());
            copy.m_properties.copyFrom(p.m_properties);
            copies.put(p, copy);
        }
        for (Map.Entry<Processor, Processor> e : copies.entrySet())
            for (Processor succ : from.m_successors.get(e.getKey()))
                if (copies.containsKey(succ))
                    link(e.getValue(), copies.get(succ));
        return new ArrayList<Processor>(copies.values());
    }

    private List<Processor> own(Processor node, Map<Processor, List<Processor>> neighbours) throws OwnerException
    {
        List<Processor> list = node == null ? null : neighbours.get(node);
        if (list == null)
            throw new OwnerException("Node " + node + " is not in this diagram");
        return list;
    }

    private static Processor at(List<Processor> list, int index, Processor node) throws OwnerException
    {
        if (index < 0 || index >= list.size())
            throw new OwnerException("Node " + node.getID() + " has no neighbour at " + index);
        return list.get(index);
    }
}
