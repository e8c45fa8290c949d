// Stand-in for the business-rules language library (outside code, not available here): vocabulary helpers.
package ilog.rules.brl.util;

import ilog.rules.vocabulary.model.IlrConcept;

/**
 * Vocabulary helpers.
 */
public final class IlrBRLVocUtil
{
    private IlrBRLVocUtil()
    {
    }

    /**
     * @return the concept's full name, null for no concept
     */
    public static String getName(IlrConcept concept)
    {
        return concept == null ? null : concept.getName();
    }
}
