// Stand-in for the business-rules vocabulary library (outside code, not available here): reads a BOM text and its vocabulary text into a vocabulary.
package ilog.rules.vocabulary.model.bom.io;

import ilog.rules.bom.serializer.IlrSyntaxError;
import ilog.rules.vocabulary.model.IlrConcept;
import ilog.rules.vocabulary.model.IlrConceptInstance;
import ilog.rules.vocabulary.model.IlrVocabulary;
import ilog.rules.vocabulary.model.io.IlrSerializerError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the line form of a BOM ("class &lt;concept&gt;", "attribute &lt;type&gt; &lt;name&gt;",
 * "collection &lt;concept&gt; &lt;name&gt;", "derived &lt;type&gt; &lt;name&gt;", "end") and of its
 * vocabulary ("&lt;concept&gt; = &lt;term&gt;", "&lt;concept&gt;.&lt;member&gt; = &lt;term&gt;");
 * blank lines and lines starting with # are skipped. Every vocabulary also holds the built-in
 * concepts ilog.rules.brl.DayOfWeek (instances ilog.rules.brl.sunday ... saturday) and
 * ilog.rules.brl.Month (ilog.rules.brl.january ... december).
 */
public final class IlrBOMVocabularyIOHelper
{
    private static final String[] DAYS = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };
    private static final String[] MONTHS = { "january", "february", "march", "april", "may", "june", "july", "august", "september", "october", "november", "december" };

    private IlrBOMVocabularyIOHelper()
    {
    }

    /**
     * @param strict unused by the stand-in
     */
    public static IlrVocabulary readBOMVocabulary(Reader bom, Reader voc, Locale locale, boolean strict) throws IlrSyntaxError, IlrSerializerError
    {
        IlrVocabulary vocabulary = new IlrVocabulary(locale);
        addBuiltIns(vocabulary, "ilog.rules.brl.DayOfWeek", DAYS);
        addBuiltIns(vocabulary, "ilog.rules.brl.Month", MONTHS);
        List<String> lines;
        try
        {
            lines = readLines(bom);
        }
        catch (IOException e)
        {
            throw new IlrSerializerError("Cannot read the BOM: " + e.getMessage(), e);
        }
        IlrConcept current = null;
        int lineNo = 0;
        for (String line : lines)
        {
            lineNo++;
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] words = line.split("\\s+");
            if ("class".equals(words[0]) && words.length == 2 && current == null)
            {
                current = new IlrConcept(words[1]);
                vocabulary.addConcept(current);
            }
            else if ("end".equals(words[0]) && words.length == 1 && current != null)
                current = null;
            else if (("attribute".equals(words[0]) || "collection".equals(words[0]) || "derived".equals(words[0])) && words.length == 3 && current != null)
                current.addMember(words[2], words[1]);
            else
                throw new IlrSyntaxError("BOM line " + lineNo + ": cannot read '" + line + "'");
        }
        if (current != null)
            throw new IlrSyntaxError("BOM: class " + current.getName() + " has no end");
        try
        {
            lines = readLines(voc);
        }
        catch (IOException e)
        {
            throw new IlrSerializerError("Cannot read the vocabulary: " + e.getMessage(), e);
        }
        lineNo = 0;
        for (String line : lines)
        {
            lineNo++;
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            int eq = line.indexOf('=');
            if (eq < 0)
                throw new IlrSerializerError("Vocabulary line " + lineNo + ": '=' expected in '" + line + "'");
            String name = line.substring(0, eq).trim();
            String term = line.substring(eq + 1).trim();
            IlrConcept concept = vocabulary.getConcept(name);
            if (concept != null && concept.getName().equals(name))
            {
                concept.setTerm(term);
                continue;
            }
            int dot = name.lastIndexOf('.');
            concept = dot < 0 ? null : vocabulary.getConcept(name.substring(0, dot));
            if (concept == null || !concept.getMembers().containsKey(name.substring(dot + 1)))
                throw new IlrSerializerError("Vocabulary line " + lineNo + ": no concept or member " + name);
        }
        return vocabulary;
    }

    private static void addBuiltIns(IlrVocabulary vocabulary, String conceptName, String[] instances)
    {
        IlrConcept concept = new IlrConcept(conceptName);
        vocabulary.addConcept(concept);
        for (String i : instances)
            vocabulary.addConceptInstance(new IlrConceptInstance("ilog.rules.brl." + i, concept));
    }

    private static List<String> readLines(Reader reader) throws IOException
    {
        List<String> lines = new ArrayList<String>();
        BufferedReader r = new BufferedReader(reader);
        String line;
        while ((line = r.readLine()) != null)
            lines.add(line.trim());
        return lines;
    }
}
