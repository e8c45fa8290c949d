// Stand-in for the setup framework's reader of a plug-in's files (host program, not available
// here): reads the files of a plug-in from a folder or a zip on this machine.
package com.qualara.util.diraccess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The files of one plug-in, named by their paths relative to the plug-in's root ('/' separated).
 */
public class InputStreamManager
{
    private final File m_folder;

    /** Contents of a zip's file entries by name; null for a folder. */
    private final Map<String, byte[]> m_zipEntries;

    private final List<String> m_names = new ArrayList<String>();

    /**
     * @param source a folder, or a zip file, holding the plug-in's files
     * @throws IOException when the source cannot be read
     */
    public InputStreamManager(File source) throws IOException
    {
        if (source.isDirectory())
        {
            m_folder = source;
            m_zipEntries = null;
            collect(source, "");
        }
        else
        {
            m_folder = null;
            m_zipEntries = new LinkedHashMap<String, byte[]>();
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(source)))
            {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
                {
                    if (!entry.isDirectory())
                    {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        zip.transferTo(bytes);
                        m_zipEntries.put(entry.getName(), bytes.toByteArray());
                        m_names.add(entry.getName());
                    }
                }
            }
        }
    }

    private void collect(File folder, String prefix)
    {
        File[] files = folder.listFiles();
        if (files == null)
        {
            return;
        }
        java.util.Arrays.sort(files);
        for (File file : files)
        {
            if (file.isDirectory())
            {
                collect(file, prefix + file.getName() + "/");
            }
            else
            {
                m_names.add(prefix + file.getName());
            }
        }
    }

    /**
     * @return the relative paths of the plug-in's files
     */
    public List<String> getNames()
    {
        return m_names;
    }

    /**
     * @param name a relative path from {@link #getNames()}
     * @return the file's content; the caller closes it
     * @throws IOException when there is no such file
     */
    public InputStream getInputStream(String name) throws IOException
    {
        if (m_zipEntries == null)
        {
            return new FileInputStream(new File(m_folder, name));
        }
        byte[] content = m_zipEntries.get(name);
        if (content == null)
        {
            throw new FileNotFoundException(name);
        }
        return new ByteArrayInputStream(content);
    }
}
