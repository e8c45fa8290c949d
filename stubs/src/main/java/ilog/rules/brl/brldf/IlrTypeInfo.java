// Stand-in for the business-rules language library (outside code, not available here): the type of a semantic node's value, a concept.
package ilog.rules.brl.brldf;

import ilog.rules.vocabulary.model.IlrConcept;

/**
 * Says that a semantic node stands for an object of a concept.
 */
public class IlrTypeInfo
{
    private final IlrConcept m_concept;

    public IlrTypeInfo(IlrConcept concept)
    {
        m_concept = concept;
    }

    public IlrConcept getConcept()
    {
        return m_concept;
    }

    @Override
    public String toString()
    {
        return "type " + m_concept;
    }
}
