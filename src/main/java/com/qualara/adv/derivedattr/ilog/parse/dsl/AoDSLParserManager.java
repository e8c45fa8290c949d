package com.qualara.adv.derivedattr.ilog.parse.dsl;

import com.ibm.bdsl.runtime.DSLParseException;
import com.ibm.bdsl.runtime.DSLSemanticTree;
import com.ibm.bdsl.runtime.DSLTreeParser;
import com.ibm.bdsl.runtime.DSLVocabulariesProvider;
import com.qualara.adv.Copyright;
import com.qualara.adv.derivedattr.DerivedAttrException;
import com.qualara.adv.schema.jaxb.DerivedMemberAttribute;

import ilog.rules.vocabulary.model.IlrVocabulary;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Parses the definitions of derived attributes into semantic trees. The vocabularies (the
 * concepts of every BOM entry of the view) are loaded once, for the default locale, from the
 * provider; names in a definition resolve through them.
 */
@Copyright
public class AoDSLParserManager
{
    /**
     * Key of the message for a definition whose notation is malformed:
     * {0} attribute, {1} line, {2} column, {3} reason.
     */
    public static final String DEFINITION_SYNTAX = "$$analyticdataview/DefinitionSyntax";

    /**
     * Key of the message for a name no vocabulary knows: {0} attribute, {1} the name.
     */
    public static final String UNKNOWN_CONCEPT = "$$analyticdataview/UnknownConcept";

    private static final Logger LOG = Logger.getLogger(AoDSLParserManager.class);

    private final DSLTreeParser m_parser;

    /**
     * @param classLoader the loader of the caller (the vocabularies come from the provider)
     * @param provider supplies the vocabularies
     */
    public AoDSLParserManager(ClassLoader classLoader, DSLVocabulariesProvider provider)
    {
        List<IlrVocabulary> vocabularies = new ArrayList<IlrVocabulary>();
        provider.loadVocabularies(Locale.getDefault(), vocabularies);
        LOG.debug("Loaded " + vocabularies.size() + " vocabularies for " + Locale.getDefault());
        m_parser = new DSLTreeParser(vocabularies);
    }

    /**
     * Parses the definition of a derived attribute.
     *
     * @param bomName the BOM entry the attribute's class belongs to (named in messages)
     * @param tableName the concept of the class the definition is read for; null skips its check
     * @param attribute the derived attribute
     * @return the semantic tree of the definition
     * @throws DerivedAttrException when the definition is malformed or names an unknown concept
     */
    public DSLSemanticTree parseAttribute(String bomName, String tableName, DerivedMemberAttribute attribute) throws DerivedAttrException
    {
        if (tableName != null && m_parser.findConcept(tableName) == null)
            throw new DerivedAttrException(UNKNOWN_CONCEPT, new String[] { attribute.getName(), tableName });
        try
        {
            DSLSemanticTree tree = m_parser.parse(attribute.getDefinition());
            if (LOG.isDebugEnabled())
                LOG.debug("Parsed " + bomName + "/" + tableName + "." + attribute.getName() + ": " + tree);
            return tree;
        }
        catch (DSLParseException e)
        {
            if (e.getUnknownName() != null)
                throw new DerivedAttrException(UNKNOWN_CONCEPT, new String[] { attribute.getName(), e.getUnknownName() });
            throw new DerivedAttrException(DEFINITION_SYNTAX, new String[] { attribute.getName(),
                Integer.toString(e.getLine()), Integer.toString(e.getColumn()), e.getMessage() });
        }
    }
}
