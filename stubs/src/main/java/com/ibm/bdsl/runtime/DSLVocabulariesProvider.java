// Stand-in for the rules-DSL runtime (outside code, not available here): the source of the vocabularies a DSL parser reads names through.
package com.ibm.bdsl.runtime;

import ilog.rules.vocabulary.model.IlrVocabulary;

import java.util.List;
import java.util.Locale;

/**
 * Supplies vocabularies for a locale.
 */
public interface DSLVocabulariesProvider
{
    void loadVocabularies(Locale locale, List<IlrVocabulary> vocabularies);

    boolean vocabularyChanged(Locale locale);
}
