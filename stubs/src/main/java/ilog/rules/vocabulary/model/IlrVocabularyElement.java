// Stand-in for the business-rules vocabulary library (outside code, not available here): an element of a vocabulary, known by its name.
package ilog.rules.vocabulary.model;

/**
 * A named element of a vocabulary (a concept or a concept instance).
 */
public interface IlrVocabularyElement
{
    /**
     * @return the element's full name, e.g. "com.example.Customer" or "ilog.rules.brl.monday"
     */
    String getName();
}
