// Stand-in for the scoring service's repository file reference (host program, not available here).
package com.qualara.scoring.provider.types;

/**
 * Names a repository file by its path and id; the id, when given, decides.
 */
public class RepositoryFileReference
{
    private final String m_filePath;
    private final String m_fileId;

    public RepositoryFileReference(String filePath, String fileId)
    {
        m_filePath = filePath;
        m_fileId = fileId;
    }

    public String getFilePath()
    {
        return m_filePath;
    }

    public String getFileId()
    {
        return m_fileId;
    }

    @Override
    public String toString()
    {
        return m_fileId != null ? m_fileId : m_filePath;
    }
}
