package com.qualara.adv.util;

import com.qualara.adv.Copyright;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads single entries of zip content.
 */
@Copyright
public final class ZipFileHelper
{
    private ZipFileHelper()
    {
    }

    /**
     * Returns the bytes of the entry with the given name (matched ignoring case, as
     * AnalyticObjectHelper finds dataview.xml); the first such entry wins. The stream is read up
     * to that entry and left open.
     *
     * @param zipContent the zip content
     * @param entryName the name of the entry, for example <code>dataview.xml</code>
     * @return the bytes of the entry
     * @throws FileNotFoundException when the zip holds no such entry
     * @throws IOException when the content cannot be read as a zip
     */
    public static byte[] getEntry(InputStream zipContent, String entryName) throws IOException
    {
        ZipInputStream zip = new ZipInputStream(zipContent);
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
        {
            if (!entry.isDirectory() && entry.getName().equalsIgnoreCase(entryName))
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = zip.read(buffer, 0, buffer.length)) > 0)
                {
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        }
        throw new FileNotFoundException("The zip holds no entry " + entryName);
    }

    /**
     * @param zipContent the zip content
     * @param entryName the name of the entry
     * @return the bytes of the entry
     * @throws FileNotFoundException when the zip holds no such entry
     * @throws IOException when the content cannot be read as a zip
     * @see #getEntry(InputStream, String)
     */
    public static byte[] getEntry(byte[] zipContent, String entryName) throws IOException
    {
        return getEntry(new ByteArrayInputStream(zipContent), entryName);
    }
}
