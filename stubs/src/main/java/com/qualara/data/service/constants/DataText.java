// Stand-in for the scoring service's data-service message keys (host program, not available
// here); the texts are in bundle dataservice.properties.
package com.qualara.data.service.constants;

import com.qualara.scoring.ILocalizableText;
import com.qualara.scoring.context.ThreadContextHelper;

/**
 * Message keys of the data service framework.
 */
public enum DataText implements ILocalizableText
{
    /**
     * The data cache is not available.
     */
    TEXT_DATA_NO_CACHE("$$dataservice/DataNoCache"); //$NON-NLS-1$

    private final String m_key;

    private DataText(String key)
    {
        m_key = key;
    }

    public String getKey()
    {
        return m_key;
    }

    public String toLocalizedText(Object... inParams)
    {
        return ThreadContextHelper.getLocalizedMessage(m_key, inParams);
    }
}
