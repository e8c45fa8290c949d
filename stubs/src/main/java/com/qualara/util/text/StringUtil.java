// Stand-in for the platform's string utilities (outside code, not available here): fills the
// {0}, {1}.. placeholders of a pattern.
package com.qualara.util.text;

/**
 * String helpers.
 */
public final class StringUtil
{
    private StringUtil()
    {
    }

    /**
     * Replaces each <code>{n}</code> in the pattern with <code>String.valueOf(args[n])</code>.
     * Placeholders without an argument, and any other braces, are left as they are.
     *
     * @param pattern the text with placeholders; null gives null
     * @param args the values
     * @return the filled text
     */
    public static String format(String pattern, Object[] args)
    {
        if (pattern == null || args == null || args.length == 0)
        {
            return pattern;
        }
        StringBuilder sb = new StringBuilder(pattern.length() + 16);
        int pos = 0;
        while (pos < pattern.length())
        {
            char c = pattern.charAt(pos);
            int close = (c == '{') ? pattern.indexOf('}', pos) : -1;
            if (close > pos + 1 && isDigits(pattern, pos + 1, close))
            {
                int index = Integer.parseInt(pattern.substring(pos + 1, close));
                if (index < args.length)
                {
                    sb.append(String.valueOf(args[index]));
                    pos = close + 1;
                    continue;
                }
            }
            sb.append(c);
            pos++;
        }
        return sb.toString();
    }

    private static boolean isDigits(String s, int from, int to)
    {
        if (to - from > 9)
        {
            return false;
        }
        for (int i = from; i < to; i++)
        {
            if (!Character.isDigit(s.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }
}
