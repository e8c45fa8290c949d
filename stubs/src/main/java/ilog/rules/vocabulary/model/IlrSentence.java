// Stand-in for the business-rules vocabulary library (outside code, not available here): a sentence: the value of a semantic node that stands for a nested phrase.
package ilog.rules.vocabulary.model;

/**
 * Marks a semantic node as a nested phrase (an expression below it).
 */
public class IlrSentence
{
    @Override
    public String toString()
    {
        return "sentence";
    }
}
