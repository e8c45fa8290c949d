// Stand-in for the rules-DSL runtime (outside code, not available here): a node of a semantic tree: name, label, value, concept, parent and children.
package com.ibm.bdsl.runtime;

import ilog.rules.vocabulary.model.IlrConcept;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a {@link DSLSemanticTree}.
 */
public class DSLSemanticNode
{
    private final String m_name;
    private final String m_label;
    private final Object m_value;
    private final IlrConcept m_concept;
    private DSLSemanticNode m_parent;
    private final List<DSLSemanticNode> m_children = new ArrayList<DSLSemanticNode>();

    /**
     * @param name the node's name (never null; "" when none)
     * @param label its label, or null
     * @param value its value (number, text, date, type info, sentence or concept instance), or null
     * @param concept its concept, or null
     */
    public DSLSemanticNode(String name, String label, Object value, IlrConcept concept)
    {
        m_name = name;
        m_label = label;
        m_value = value;
        m_concept = concept;
    }

    public void addChild(DSLSemanticNode child)
    {
        child.m_parent = this;
        m_children.add(child);
    }

    public String getName()
    {
        return m_name;
    }

    public String getLabel()
    {
        return m_label;
    }

    public Object getValue()
    {
        return m_value;
    }

    public IlrConcept getConcept()
    {
        return m_concept;
    }

    public DSLSemanticNode getParent()
    {
        return m_parent;
    }

    public int getChildCount()
    {
        return m_children.size();
    }

    public DSLSemanticNode getChild(int index)
    {
        return m_children.get(index);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("(").append(m_name);
        if (m_label != null)
            sb.append(" #").append(m_label);
        if (m_concept != null)
            sb.append(" @").append(m_concept.getName());
        if (m_value != null)
            sb.append(" = ").append(m_value);
        for (DSLSemanticNode c : m_children)
            sb.append(' ').append(c);
        return sb.append(')').toString();
    }
}
