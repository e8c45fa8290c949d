package com.qualara.adv.derivedattr;

import com.qualara.adv.Copyright;

/**
 * Error while building derived attributes. The message is a localization key
 * (<code>$$analyticdataview/&lt;Key&gt;</code>) and the arguments fill its placeholders; callers
 * turn both into a localized scoring message.
 */
@Copyright
public class DerivedAttrException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final String[] m_args;

    /**
     * @param key the localization key, for example <code>$$analyticdataview/ClassNotFound</code>
     * @param args the arguments of the message text
     */
    public DerivedAttrException(String key, String[] args)
    {
        super(key);
        m_args = (args == null) ? new String[0] : args;
    }

    /**
     * @return the arguments of the message text
     */
    public String[] getArgs()
    {
        return m_args;
    }
}
