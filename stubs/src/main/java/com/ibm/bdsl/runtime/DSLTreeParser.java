// Stand-in for the rules-DSL runtime (outside code, not available here): reads a definition written in an explicit notation of the semantic tree.
package com.ibm.bdsl.runtime;

import ilog.rules.brl.brldf.IlrTypeInfo;
import ilog.rules.vocabulary.model.IlrConcept;
import ilog.rules.vocabulary.model.IlrConceptInstance;
import ilog.rules.vocabulary.model.IlrSentence;
import ilog.rules.vocabulary.model.IlrVocabulary;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Parses the tree notation of a definition instead of business-rule language:
 * <pre>
 * node  := '(' [name] ['#' label] ['@' ref] ['=' value] node* ')'
 * value := number | "text" | date "yyyy-MM-dd[THH:mm:ss]" | type ref | instance name | sentence
 * ref   := a concept's name or term (a word or "quoted")
 * </pre>
 * Words are runs of characters other than blanks and <code>( ) # @ = " ;</code>; a
 * <code>;</code> starts a comment up to the end of the line. Concepts, terms and instances
 * resolve through the vocabularies, as do the members that attribute references name; an unknown
 * one is a parse error.
 */
public class DSLTreeParser
{
    private final List<IlrVocabulary> m_vocabularies;
    private String m_text;
    private int m_pos;

    public DSLTreeParser(List<IlrVocabulary> vocabularies)
    {
        m_vocabularies = vocabularies;
    }

    /**
     * @return the concept of that name or term in the first vocabulary that knows it, or null
     */
    public IlrConcept findConcept(String nameOrTerm)
    {
        for (IlrVocabulary v : m_vocabularies)
        {
            IlrConcept c = v.getConcept(nameOrTerm);
            if (c != null)
                return c;
        }
        return null;
    }

    public synchronized DSLSemanticTree parse(String text) throws DSLParseException
    {
        m_text = text == null ? "" : text;
        m_pos = 0;
        skip();
        if (atEnd())
            throw error("the definition is empty", null);
        DSLSemanticNode root = node();
        skip();
        if (!atEnd())
            throw error("text after the end of the tree", null);
        return new DSLSemanticTree(root);
    }

    private DSLSemanticNode node() throws DSLParseException
    {
        expect('(');
        skip();
        String name = "";
        if (!atEnd() && "#@=()".indexOf(peek()) < 0)
            name = wordOrText();
        skip();
        String label = null;
        if (!atEnd() && peek() == '#')
        {
            m_pos++;
            label = word();
            skip();
        }
        IlrConcept concept = null;
        if (!atEnd() && peek() == '@')
        {
            m_pos++;
            concept = concept();
            skip();
        }
        Object value = null;
        if (!atEnd() && peek() == '=')
        {
            m_pos++;
            skip();
            value = value();
            skip();
        }
        DSLSemanticNode node = new DSLSemanticNode(name, label, value, concept);
        while (!atEnd() && peek() == '(')
        {
            int at = m_pos;
            DSLSemanticNode child = node();
            // an attribute reference (member (x = type C)) names one of C's members
            if (!name.isEmpty() && child.getValue() instanceof IlrTypeInfo
                && !((IlrTypeInfo) child.getValue()).getConcept().getMembers().containsKey(name))
            {
                m_pos = at;
                throw error("unknown member " + name, ((IlrTypeInfo) child.getValue()).getConcept() + "." + name);
            }
            node.addChild(child);
            skip();
        }
        expect(')');
        return node;
    }

    private Object value() throws DSLParseException
    {
        if (atEnd())
            throw error("a value is expected", null);
        if (peek() == '"')
            return text();
        int start = m_pos;
        String w = word();
        if ("sentence".equals(w))
            return new IlrSentence();
        if ("type".equals(w))
        {
            skip();
            return new IlrTypeInfo(concept());
        }
        if ("instance".equals(w))
        {
            skip();
            int at = m_pos;
            String name = wordOrText();
            for (IlrVocabulary v : m_vocabularies)
            {
                IlrConceptInstance i = v.getConceptInstance(name);
                if (i != null)
                    return i;
            }
            m_pos = at;
            throw error("unknown concept instance " + name, name);
        }
        if ("date".equals(w))
        {
            skip();
            int at = m_pos;
            String d = text();
            SimpleDateFormat f = new SimpleDateFormat(d.length() > 10 ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd");
            f.setLenient(false);
            try
            {
                Date date = f.parse(d);
                if (f.format(date).equals(d))
                    return date;
            }
            catch (ParseException e)
            {
                // reported below
            }
            m_pos = at;
            throw error("date \"" + d + "\" is not yyyy-MM-dd or yyyy-MM-ddTHH:mm:ss", null);
        }
        try
        {
            if (w.matches("[+-]?\\d+"))
            {
                long l = Long.parseLong(w);
                return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
            }
            if (w.matches("[+-]?\\d*\\.\\d+([eE][+-]?\\d+)?|[+-]?\\d+(\\.\\d*)?[eE][+-]?\\d+|[+-]?\\d+\\."))
                return Double.valueOf(w);
        }
        catch (NumberFormatException e)
        {
            // reported below
        }
        m_pos = start;
        throw error("'" + w + "' is no value (number, \"text\", date, type, instance or sentence)", null);
    }

    private IlrConcept concept() throws DSLParseException
    {
        int at = m_pos;
        String ref = wordOrText();
        IlrConcept c = findConcept(ref);
        if (c == null)
        {
            m_pos = at;
            throw error("unknown concept " + ref, ref);
        }
        return c;
    }

    private String wordOrText() throws DSLParseException
    {
        return !atEnd() && peek() == '"' ? text() : word();
    }

    private String word() throws DSLParseException
    {
        int start = m_pos;
        while (!atEnd() && !Character.isWhitespace(peek()) && "()#@=\";".indexOf(peek()) < 0)
            m_pos++;
        if (start == m_pos)
            throw error(atEnd() ? "unexpected end of the definition" : "a word is expected at '" + peek() + "'", null);
        return m_text.substring(start, m_pos);
    }

    private String text() throws DSLParseException
    {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (!atEnd() && peek() != '"')
        {
            char c = m_text.charAt(m_pos++);
            if (c == '\\' && !atEnd())
            {
                char e = m_text.charAt(m_pos++);
                sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
            }
            else
                sb.append(c);
        }
        expect('"');
        return sb.toString();
    }

    private void expect(char c) throws DSLParseException
    {
        if (atEnd())
            throw error("'" + c + "' is expected before the end of the definition", null);
        if (peek() != c)
            throw error("'" + c + "' is expected, found '" + peek() + "'", null);
        m_pos++;
    }

    private void skip()
    {
        while (!atEnd())
        {
            if (Character.isWhitespace(peek()))
                m_pos++;
            else if (peek() == ';')
                while (!atEnd() && peek() != '\n')
                    m_pos++;
            else
                break;
        }
    }

    private boolean atEnd()
    {
        return m_pos >= m_text.length();
    }

    private char peek()
    {
        return m_text.charAt(m_pos);
    }

    private DSLParseException error(String reason, String unknownName)
    {
        int line = 1, column = 1;
        for (int i = 0; i < m_pos && i < m_text.length(); i++)
        {
            if (m_text.charAt(i) == '\n')
            {
                line++;
                column = 1;
            }
            else
                column++;
        }
        return new DSLParseException(reason, line, column, unknownName);
    }
}
