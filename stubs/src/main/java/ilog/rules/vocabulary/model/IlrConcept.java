// Stand-in for the business-rules vocabulary library (outside code, not available here): a concept (a BOM class) with its term and member names.
package ilog.rules.vocabulary.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A concept: a class of the BOM (or a built-in one), its term and its members (name to type).
 */
public class IlrConcept implements IlrVocabularyElement
{
    private final String m_name;
    private String m_term;
    private final Map<String, String> m_members = new LinkedHashMap<String, String>();

    public IlrConcept(String name)
    {
        m_name = name;
        m_term = name;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * @return the concept's term (its name when the vocabulary gives none)
     */
    public String getTerm()
    {
        return m_term;
    }

    public void setTerm(String term)
    {
        m_term = term;
    }

    /**
     * @return member name to member type, in BOM order
     */
    public Map<String, String> getMembers()
    {
        return Collections.unmodifiableMap(m_members);
    }

    public void addMember(String name, String type)
    {
        m_members.put(name, type);
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
