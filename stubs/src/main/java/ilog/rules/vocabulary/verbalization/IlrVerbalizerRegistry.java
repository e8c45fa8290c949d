// Stand-in for the business-rules vocabulary library (outside code, not available here): registration of the verbalizers (one per locale) before vocabularies are read.
package ilog.rules.vocabulary.verbalization;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The stand-in has one verbalizer, the plain "concept = term" reading of
 * IlrBOMVocabularyIOHelper; registering only notes that it is in place.
 */
public final class IlrVerbalizerRegistry
{
    private static volatile boolean s_initialized;

    private IlrVerbalizerRegistry()
    {
    }

    public static void initVerbalizers(Class<?> owner, Logger logger)
    {
        if (!s_initialized)
        {
            s_initialized = true;
            logger.log(Level.FINE, "Verbalizers registered for " + owner.getName());
        }
    }
}
