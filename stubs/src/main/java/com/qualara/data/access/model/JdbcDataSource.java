// Stand-in for the platform's JDBC connection document (outside code, not available here). The
// document is a Java properties text (UTF-8) with keys "driver" (the JDBC driver class) and
// "url" (the JDBC URL), e.g.
//   driver=org.h2.Driver
//   url=jdbc:h2:mem:lookup
package com.qualara.data.access.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.xml.soap.SOAPException;

import org.exolab.castor.xml.XMLException;

/**
 * A JDBC connection: driver class and URL.
 */
public class JdbcDataSource
{
    private final String m_driver;

    private final String m_url;

    /**
     * Reads a connection document.
     *
     * @param in the document (properties text)
     * @throws IOException when it cannot be read or lacks "driver" or "url"
     * @throws SOAPException not raised by this stand-in (the real reader may)
     * @throws XMLException not raised by this stand-in (the real reader may)
     */
    public JdbcDataSource(InputStream in) throws SOAPException, XMLException, IOException
    {
        Properties props = new Properties();
        props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        m_driver = required(props, "driver");
        m_url = required(props, "url");
    }

    static String required(Properties props, String key) throws IOException
    {
        String value = props.getProperty(key);
        if (value == null || value.trim().isEmpty())
        {
            throw new IOException("Document lacks \"" + key + "\"");
        }
        return value.trim();
    }

    /**
     * @return the JDBC driver class name
     */
    public String getName()
    {
        return m_driver;
    }

    public String getJdbcURL()
    {
        return m_url;
    }
}
