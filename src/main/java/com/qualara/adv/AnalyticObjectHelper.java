package com.qualara.adv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBException;

/**
 * Helper class to read the data view (dataview.xml) contained in an analytics object ZIP.
 */
@Copyright
public class AnalyticObjectHelper
{
    //content of the dataview.xml entry
    InputStream _dataview = null;

    /**
     * Constructor
     */
    public AnalyticObjectHelper()
    {
    }

    /**
     * Constructor reading the dataview.xml entry from the zip content in the stream
     * 
     * @param inputStream contains zip content
     * @throws JAXBException 
     * @throws IOException 
     */
    public AnalyticObjectHelper(InputStream inputStream) throws IOException, JAXBException
    {
        // Scans every entry; the name match ignores case, and if several entries match, the last
        // one is kept. With no match, _dataview stays null.
        final ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        ZipEntry zipEntry = zipInputStream.getNextEntry();
        while (zipEntry != null)
        {
            if (zipEntry.getName().equalsIgnoreCase("dataview.xml")) //$NON-NLS-1$    
            {
            	ByteArrayOutputStream bos = new ByteArrayOutputStream();
            	byte[] data = new byte[4096];
            	int bytesRead = 0;
            	while((bytesRead = zipInputStream.read(data, 0, data.length)) > 0) {
            		bos.write(data, 0, bytesRead);
            	}
            	bos.close();
            	// The entry is copied into memory so it stays readable after the zip stream is
            	// closed.
            	_dataview = new ByteArrayInputStream(bos.toByteArray());
                zipInputStream.closeEntry();
            }
            zipEntry = zipInputStream.getNextEntry();
        }
        // Closing the zip stream also closes the caller's inputStream.
        zipInputStream.close();
    }

    /**
     * Constructor reading the dataview.xml entry from a zip file
     * 
     * @param  filename a String specifying the zip file name
     * @throws JAXBException 
     * @throws IOException 
     */
    public AnalyticObjectHelper(String filename) throws IOException, JAXBException
    {
        // Unlike the stream constructor, ZipFile.getEntry matches the entry name exactly,
        // including case. Without that entry the data view stays null, as there.
        ZipFile zipFile = new ZipFile(filename);
        try {
            ZipEntry entry = zipFile.getEntry("dataview.xml"); //$NON-NLS-1$    
            if (entry == null) {
                return;
            }
            InputStream entryStream = zipFile.getInputStream(entry);
            //copy the entry, its stream is unusable once the zip file is closed
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int bytesRead = 0;
            while((bytesRead = entryStream.read(data, 0, data.length)) > 0) {
                bos.write(data, 0, bytesRead);
            }
            _dataview = new ByteArrayInputStream(bos.toByteArray());
        } finally {
            zipFile.close();
        }
    }

    /**
     * get InputStream for data view
     * @return the InputStream of dataview
     */
    public InputStream getDataview()
    {
        // Null when no dataview.xml entry was found. Reading consumes the stream, so later readers
        // see it at its end.
        return _dataview;
    }

    /**
     * set input stream for data view
     * @param dataview the InputStream of dataview
     */
    public void setDataview(InputStream dataview)
    {
        _dataview = dataview;
    }


}
