// Stand-in for the scoring service's message type (host program, not available here): a
// localizable text or a "$$bundle/Key" string plus its arguments; toString() is the localized text.
package com.qualara.scoring;

import com.qualara.scoring.context.ThreadContextHelper;

import java.io.Serializable;

/**
 * A message for the user: a key and the values of its placeholders.
 */
public class ScoringMessage implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The localization key (<code>$$bundle/Key</code>) or a plain text.
     */
    private final String m_key;

    private final Object[] m_args;

    /**
     * @param text the localizable text
     * @param args the values of its placeholders
     */
    public ScoringMessage(ILocalizableText text, Object... args)
    {
        this(text.getKey(), args);
    }

    /**
     * @param key a <code>$$bundle/Key</code> key or a plain text
     * @param args the values of its placeholders
     */
    public ScoringMessage(String key, Object... args)
    {
        m_key = key;
        m_args = (args == null) ? new Object[0] : args;
    }

    public String getKey()
    {
        return m_key;
    }

    /**
     * @return the localized text with its placeholders filled
     */
    @Override
    public String toString()
    {
        return ThreadContextHelper.getLocalizedMessage(m_key, m_args);
    }
}
