// Stand-in for the business-rules vocabulary library (outside code, not available here): the concepts of one BOM with their terms, for one locale.
package ilog.rules.vocabulary.model;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The concepts (and concept instances) of one BOM, for one locale.
 */
public class IlrVocabulary
{
    private final Locale m_locale;
    private final Map<String, IlrConcept> m_concepts = new LinkedHashMap<String, IlrConcept>();
    private final Map<String, IlrConceptInstance> m_instances = new LinkedHashMap<String, IlrConceptInstance>();

    public IlrVocabulary(Locale locale)
    {
        m_locale = locale;
    }

    public Locale getLocale()
    {
        return m_locale;
    }

    public void addConcept(IlrConcept concept)
    {
        m_concepts.put(concept.getName(), concept);
    }

    public void addConceptInstance(IlrConceptInstance instance)
    {
        m_instances.put(instance.getName(), instance);
    }

    /**
     * @param nameOrTerm a concept's full name or its term
     * @return the concept, or null when the vocabulary has none of that name or term
     */
    public IlrConcept getConcept(String nameOrTerm)
    {
        IlrConcept c = m_concepts.get(nameOrTerm);
        if (c != null)
            return c;
        for (IlrConcept concept : m_concepts.values())
            if (concept.getTerm().equals(nameOrTerm))
                return concept;
        return null;
    }

    /**
     * @return the concept instance of that name, or null
     */
    public IlrConceptInstance getConceptInstance(String name)
    {
        return m_instances.get(name);
    }
}
