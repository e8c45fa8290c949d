// Stand-in for the business-rules vocabulary library (outside code, not available here): a named instance of a concept (e.g. a day of the week).
package ilog.rules.vocabulary.model;

/**
 * A named instance of a concept, such as ilog.rules.brl.monday of ilog.rules.brl.DayOfWeek.
 */
public class IlrConceptInstance implements IlrVocabularyElement
{
    private final String m_name;
    private final IlrConcept m_concept;

    public IlrConceptInstance(String name, IlrConcept concept)
    {
        m_name = name;
        m_concept = concept;
    }

    public String getName()
    {
        return m_name;
    }

    public IlrConcept getConcept()
    {
        return m_concept;
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
