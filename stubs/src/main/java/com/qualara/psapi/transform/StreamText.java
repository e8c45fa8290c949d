// Stand-in for the stream engine API (host program, not available here): the plain text form of a stream that the open and save tasks read and write (the .str files).
package com.qualara.psapi.transform;

import com.qualara.psapi.PredictiveServerException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Text form of a stream, one statement a line (blank lines and lines starting with # are skipped,
 * leading blanks are ignored, a # after a statement starts a comment):
 * <pre>
 * stream "name"
 * property &lt;name&gt; = &lt;value&gt;            (before the first node: a stream property)
 * keyed &lt;name&gt; &lt;key&gt; = &lt;value&gt;
 * node &lt;id&gt; &lt;type&gt; "name"
 *   label "label"
 *   position &lt;x&gt; &lt;y&gt;
 *   property &lt;name&gt; = &lt;value&gt;          (after a node line: a property of that node)
 *   keyed &lt;name&gt; &lt;key&gt; = &lt;value&gt;
 * link &lt;fromId&gt; &lt;toId&gt;
 * </pre>
 * A value (and a key) is "text" (escapes \" \\ \n \r \t), an integer, a decimal, true,
 * false, null or a list [v, v, ...]. Ids are kept as written; link lines come in link order.
 */
public final class StreamText
{
    private StreamText()
    {
    }

    public static void write(ProcessorStream stream, Writer out) throws PredictiveServerException
    {
        PrintWriter w = new PrintWriter(out);
        w.println("stream " + quote(stream.getName()));
        writeProperties(w, "", stream.m_properties);
        List<String[]> links = new ArrayList<String[]>();
        for (Processor p : stream.findAll(ALL, false))
        {
            w.println("node " + p.getID() + " " + p.getTypeName() + " " + quote(p.getName()));
            if (p.getOwnLabel() != null)
                w.println("  label " + quote(p.getOwnLabel()));
            w.println("  position " + p.getXPosition() + " " + p.getYPosition());
            writeProperties(w, "  ", p.m_properties);
            for (Processor s : stream.successors(p))
                links.add(new String[] { p.getID(), s.getID() });
        }
        for (String[] l : links)
            w.println("link " + l[0] + " " + l[1]);
        w.flush();
        if (w.checkError())
            throw new PredictiveServerException("Error writing stream " + stream.getName());
    }

    public static ProcessorStream read(Reader in) throws PredictiveServerException
    {
        BufferedReader r = new BufferedReader(in);
        ProcessorStream stream = null;
        Processor node = null;
        List<String[]> links = new ArrayList<String[]>();
        int lineNo = 0;
        try
        {
            String line;
            while ((line = r.readLine()) != null)
            {
                lineNo++;
                Scanner s = new Scanner(line.trim(), lineNo);
                if (s.atEnd() || s.peek() == '#')
                    continue;
                String word = s.word();
                if (stream == null)
                {
                    stream = new ProcessorStream("stream".equals(word) ? s.string() : "stream");
                    if ("stream".equals(word))
                    {
                        s.end();
                        continue;
                    }
                }
                if ("node".equals(word))
                {
                    String id = s.word();
                    String type = s.word();
                    String name = s.string();
                    s.end();
                    if (stream.findProcessorForID(id) != null)
                        throw s.error("node id " + id + " is used twice");
                    node = stream.addNode(id, type, name);
                }
                else if ("label".equals(word) && node != null)
                {
                    node.setLabel(s.string());
                    s.end();
                }
                else if ("position".equals(word) && node != null)
                {
                    node.setXYPosition(((Number) s.value()).intValue(), ((Number) s.value()).intValue());
                    s.end();
                }
                else if ("property".equals(word))
                {
                    String name = s.word();
                    s.expect('=');
                    Object value = s.value();
                    s.end();
                    (node == null ? stream.m_properties : node.m_properties).set(name, value);
                }
                else if ("keyed".equals(word))
                {
                    String name = s.word();
                    Object key = s.value();
                    s.expect('=');
                    Object value = s.value();
                    s.end();
                    (node == null ? stream.m_properties : node.m_properties).setKeyed(name, key, value);
                }
                else if ("link".equals(word))
                {
                    links.add(new String[] { s.word(), s.word(), Integer.toString(lineNo) });
                    s.end();
                }
                else
                    throw s.error("unknown statement '" + word + "'");
            }
        }
        catch (IOException e)
        {
            throw new PredictiveServerException("Error reading stream", e);
        }
        catch (ClassCastException e)
        {
            throw new PredictiveServerException("Stream text line " + lineNo + ": position needs two numbers");
        }
        if (stream == null)
            throw new PredictiveServerException("Stream text is empty");
        for (String[] l : links)
        {
            Processor from = stream.findProcessorForID(l[0]);
            Processor to = stream.findProcessorForID(l[1]);
            if (from == null || to == null)
                throw new PredictiveServerException("Stream text line " + l[2] + ": link names an unknown node");
            stream.link(from, to);
        }
        return stream;
    }

    private static final ProcessorFilter ALL = new ProcessorFilter()
    {
        public boolean accept(Processor processor)
        {
            return true;
        }
    };

    private static void writeProperties(PrintWriter w, String indent, PropertyTable table)
    {
        for (Map.Entry<String, Object> e : table.m_values.entrySet())
            w.println(indent + "property " + e.getKey() + " = " + format(e.getValue()));
        for (Map.Entry<String, Map<Object, Object>> e : table.m_keyed.entrySet())
            for (Map.Entry<Object, Object> k : e.getValue().entrySet())
                w.println(indent + "keyed " + e.getKey() + " " + format(k.getKey()) + " = " + format(k.getValue()));
    }

    /**
     * Writes a value in the text form. Objects other than text, numbers, booleans and lists are
     * written as the text of their toString().
     */
    public static String format(Object value)
    {
        if (value == null)
            return "null";
        if (value instanceof Boolean || value instanceof Integer || value instanceof Long || value instanceof Double || value instanceof Float)
            return value.toString();
        if (value instanceof List)
        {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (List<?>) value)
                sb.append(sb.length() > 1 ? ", " : "").append(format(o));
            return sb.append(']').toString();
        }
        return quote(value.toString());
    }

    private static String quote(String text)
    {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + '"';
    }

    /**
     * Reads the words and values of one line.
     */
    private static final class Scanner
    {
        private final String m_line;
        private final int m_lineNo;
        private int m_pos;

        Scanner(String line, int lineNo)
        {
            m_line = line;
            m_lineNo = lineNo;
        }

        boolean atEnd()
        {
            skipBlanks();
            return m_pos >= m_line.length();
        }

        char peek()
        {
            return m_line.charAt(m_pos);
        }

        PredictiveServerException error(String what)
        {
            return new PredictiveServerException("Stream text line " + m_lineNo + ": " + what);
        }

        void end() throws PredictiveServerException
        {
            // a '#' after the statement starts a comment
            if (!atEnd() && peek() != '#')
                throw error("unexpected text '" + m_line.substring(m_pos) + "'");
        }

        void expect(char c) throws PredictiveServerException
        {
            if (atEnd() || peek() != c)
                throw error("expected '" + c + "'");
            m_pos++;
        }

        String word() throws PredictiveServerException
        {
            if (atEnd())
                throw error("word expected");
            int start = m_pos;
            while (m_pos < m_line.length() && !Character.isWhitespace(m_line.charAt(m_pos)) && "=[],\"".indexOf(m_line.charAt(m_pos)) < 0)
                m_pos++;
            if (start == m_pos)
                throw error("word expected");
            return m_line.substring(start, m_pos);
        }

        String string() throws PredictiveServerException
        {
            Object v = value();
            if (!(v instanceof String))
                throw error("quoted text expected");
            return (String) v;
        }

        Object value() throws PredictiveServerException
        {
            if (atEnd())
                throw error("value expected");
            char c = peek();
            if (c == '"')
            {
                StringBuilder sb = new StringBuilder();
                m_pos++;
                while (m_pos < m_line.length() && m_line.charAt(m_pos) != '"')
                {
                    char ch = m_line.charAt(m_pos++);
                    if (ch == '\\' && m_pos < m_line.length())
                    {
                        char e = m_line.charAt(m_pos++);
                        sb.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e == 't' ? '\t' : e);
                    }
                    else
                        sb.append(ch);
                }
                if (m_pos >= m_line.length())
                    throw error("text not closed");
                m_pos++;
                return sb.toString();
            }
            if (c == '[')
            {
                m_pos++;
                List<Object> list = new ArrayList<Object>();
                if (!atEnd() && peek() == ']')
                {
                    m_pos++;
                    return list;
                }
                for (;;)
                {
                    list.add(value());
                    if (atEnd())
                        throw error("list not closed");
                    if (peek() == ']')
                    {
                        m_pos++;
                        return list;
                    }
                    expect(',');
                }
            }
            String w = word();
            if ("true".equals(w) || "false".equals(w))
                return Boolean.valueOf(w);
            if ("null".equals(w))
                return null;
            try
            {
                if (w.matches("[+-]?\\d+"))
                {
                    long l = Long.parseLong(w);
                    return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
                }
                return Double.valueOf(w);
            }
            catch (NumberFormatException e)
            {
                throw error("value expected, found '" + w + "'");
            }
        }

        private void skipBlanks()
        {
            while (m_pos < m_line.length() && Character.isWhitespace(m_line.charAt(m_pos)))
                m_pos++;
        }
    }
}
