// Stand-in for the scoring service's repository file (host program, not available here): a file
// the service read from the repository folder (LocalRepository).
package com.qualara.scoring.internal.engine;

import com.qualara.scoring.provider.IRepositoryFile;

/**
 * A file read from the repository, or the mark of one that could not be read.
 */
public class RepositoryFile implements IRepositoryFile
{
    private final String m_id;
    private final String m_label;
    private final String m_name;
    private final String m_mimeType;
    private final byte[] m_content;
    private final boolean m_valid;

    public RepositoryFile(String id, String label, String name, String mimeType, byte[] content, boolean valid)
    {
        m_id = id;
        m_label = label;
        m_name = name;
        m_mimeType = mimeType;
        m_content = content == null ? new byte[0] : content;
        m_valid = valid;
    }

    public byte[] getFileContent()
    {
        return m_content;
    }

    public String getFileName()
    {
        return m_name;
    }

    public String getObjectId()
    {
        return m_id;
    }

    public String getObjectLabel()
    {
        return m_label;
    }

    public String getMimeType()
    {
        return m_mimeType;
    }

    public boolean isValid()
    {
        return m_valid;
    }
}
