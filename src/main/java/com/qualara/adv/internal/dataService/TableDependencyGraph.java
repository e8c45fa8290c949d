/*
 * Keeps a directed graph of TableMetadata nodes as a map from each source node to its outgoing
 * edges, where each edge carries a target and an attribute string. Nodes enter through add or
 * addNeighbor, and setRoot must be called before iteration, toArray or hasCycle, since those walk
 * only from the root. Iteration is breadth-first over the nodes the root can reach, while size,
 * contains and isEmpty look only at map keys, so the two views can differ. Calls to remove throw
 * UnsupportedOperationException, and so do removeAll and retainAll whenever they reach it.
 */
package com.qualara.adv.internal.dataService;

import com.qualara.adv.Copyright;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Directed graph implementation of <code>Collection&lt;TableMetadata&gt;</code> that maintains the relationships
 * between a <code>TableMetadata</code> node having a data dependency on another <code>TableMetadata</code> node.
 */
@Copyright("" +
        "\r\n" +
        "\r\n" +
        "Licensed Materials - Property of Example Corp.\r\n" +
        "\r\n" +
        "Example Products: Example Suite\r\n" +
        "\r\n" +
        "\u00a9 Copyright Example Corp. 2015, 2016\r\n" +
        "\r\n" +
        "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\n" + "Schedule Contract with Example Corp.\r\n" +
        "\r\n")
public class TableDependencyGraph implements Collection<TableMetadata> {

    /**
     * One outgoing link: tm is the target node and attribute is the label stored with it, which
     * getAttributes reads back.
     */
    private static final class Edge {

        TableMetadata tm;

        String attribute;

        Edge(TableMetadata tm, String attribute) {
            this.tm = tm;
            this.attribute = attribute;
        }

    }

    /**
     * A node added through add gets an empty edge list; addNeighbor creates only the source key,
     * so a target counts in size and contains only once it is added itself.
     */
    private Map<TableMetadata, List<Edge>> neighbors = new HashMap<TableMetadata, List<Edge>>();
    private TableMetadata root;

    /**
     * Returns true even when tm is already a key and leaves its edges untouched, so addAll reports
     * a change for any non-empty input.
     */
    @Override
    public boolean add(TableMetadata tm) {
        List<Edge> edges = neighbors.get(tm);
        if (edges == null) {
            edges = new ArrayList<Edge>();
            neighbors.put(tm, edges);
        }
        return true;
    }

    /**
     * Edges are appended with no duplicate check, so the same target can appear twice, with equal
     * or different attributes.
     */
    public boolean addNeighbor(TableMetadata source, TableMetadata target, String attribute) {
        List<Edge> edges = neighbors.get(source);
        if (edges == null) {
            edges = new ArrayList<Edge>();
            neighbors.put(source, edges);
        }
        edges.add(new Edge(target, attribute));
        return true;
    }

    @Override
    public boolean addAll(final Collection<? extends TableMetadata> collection) {
        boolean modified = false;
        for (TableMetadata tm : collection) {
            modified |= add(tm);
        }
        return modified;
    }

    @Override
    public void clear() {
        neighbors.clear();
    }

    @Override
    public boolean contains(Object object) {
        return neighbors.containsKey(object);
    }

    @Override
    public boolean containsAll(final Collection<?> collection) {
        for (Object o : collection) {
            if (!contains(o)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans every edge of every source and keeps the attribute of each edge whose target equals
     * tm; a repeated edge gives a repeated attribute, and no match gives an empty list.
     */
    public Collection<String> getAttributes(TableMetadata tm) {
        List<String> attributes = new ArrayList<String>();
        for (List<Edge> edges : neighbors.values()) {
            for (Edge e : edges) {
                if (e.tm.equals(tm)) {
                    attributes.add(e.attribute);
                }
            }
        }
        return attributes;
    }

    public TableMetadata getRoot() {
        return root;
    }

    /**
     * Only nodes reachable from the root are searched, so a cycle elsewhere goes unseen; a null
     * root returns false.
     */
    public boolean hasCycle() {
        return findCycle(new LinkedList<TableMetadata>(), root);
    }

    /**
     * Depth-first search where stack holds the current path. With edges A->B and B->A and root A,
     * the stack grows to [A, B], A is found on it, becomes [A, B, A], is logged, and true returns
     * without unwinding.
     */
    private boolean findCycle(Deque<TableMetadata> stack, TableMetadata node) {
        if (stack.contains(node)) {
            stack.add(node);
            Logger.getLogger(getClass()).info("Table Dependency Cycle: " + stack);
            return true;
        } else {
            stack.add(node);
        }
        // de-dup
        List<TableMetadata> dups = new ArrayList<TableMetadata>();
        List<Edge> edges = neighbors.get(node);
        if (edges != null) {
            for (Edge edge : edges) {
                // Skips repeated edges to the same target from this node. Nodes are not marked
                // globally, so a shared subgraph is searched again along each path.
                if (!dups.contains(edge.tm)) {
                    if (findCycle(stack, edge.tm)) {
                        return true;
                    }
                    dups.add(edge.tm);
                }
            }
        }
        // Popping on the way back keeps a node reached by two paths from looking like a cycle. For
        // example, with A->B, A->C, B->D and C->D, D is off the stack before C reaches it.
        stack.removeLast();
        return false;
    }

    @Override
    public boolean isEmpty() {
        return neighbors.isEmpty();
    }

    /**
     * Nodes are marked when queued, not when returned, so each reachable node is returned once.
     * With root A and edges A->B, A->C and B->C, the order is A, B, C.
     */
    @Override
    public Iterator<TableMetadata> iterator() {
        final List<TableMetadata> queue = new LinkedList<TableMetadata>();
        final List<TableMetadata> visited = new ArrayList<TableMetadata>();
        if (root != null) {
            queue.add(root);
            visited.add(root);
        }
        return new Iterator<TableMetadata>() {

            @Override
            public boolean hasNext() {
                return !queue.isEmpty();
            }

            @Override
            public TableMetadata next() {
                final TableMetadata tm = queue.remove(0);
                final List<Edge> edges = neighbors.get(tm);
                if (edges != null) {
                    for (Edge e : edges) {
                        if (!visited.contains(e.tm)) {
                            queue.add(e.tm);
                            visited.add(e.tm);
                        }
                    }
                }
                return tm;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

        };
    }

    @Override
    public boolean remove(Object object) {
        throw new UnsupportedOperationException();
    }

    /**
     * Empty input returns false; any element makes remove throw.
     */
    @Override
    public boolean removeAll(final Collection<?> collection) {
        boolean modified = false;
        for (Object o : collection) {
            modified |= remove(o);
        }
        return modified;
    }

    /**
     * Throws at the first key that collection lacks, so it returns false only when every key is
     * kept.
     */
    @Override
    public boolean retainAll(final Collection<?> collection) {
        boolean modified = false;
        for (Object o : neighbors.keySet()) {
            if (!collection.contains(o)) {
                modified |= remove(o);
            }
        }
        return modified;
    }

    public void setRoot(TableMetadata tm) {
        root = tm;
    }

    /**
     * Counts keys, not the nodes the iterator reaches.
     */
    @Override
    public int size() {
        return neighbors.size();
    }

    @Override
    public Object[] toArray() {
        // Collected by the walk, as the typed form, since the walk can reach targets that are no
        // keys and miss keys the root cannot reach, so size() does not fit.
        return toArray(new Object[0]);
    }

    /**
     * ArrayList.toArray fills array when it is large enough and otherwise allocates a new array of
     * the same runtime type.
     */
    @Override
    public <T > T[] toArray(final T[] array) {
        ArrayList<T> result = new ArrayList<T>();
        for (TableMetadata tm : this) {
            result.add((T) tm);
        }
        return result.toArray(array);
    }

    private List<Edge> getEdges(final TableMetadata tm) {
        List<Edge> edges = neighbors.get(tm);
        if (edges == null) {
            edges = Collections.emptyList();
        }
        return edges;
    }

}
