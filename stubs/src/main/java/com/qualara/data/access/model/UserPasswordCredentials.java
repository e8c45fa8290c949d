// Stand-in for the platform's credential document (outside code, not available here). The
// document is a Java properties text (UTF-8) with keys "username" and "password", e.g.
//   username=scorer
//   password=secret
package com.qualara.data.access.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.xml.soap.SOAPException;

import org.exolab.castor.xml.XMLException;

/**
 * A user name and password.
 */
public class UserPasswordCredentials
{
    private final String m_username;

    private final String m_password;

    /**
     * Reads a credential document.
     *
     * @param in the document (properties text)
     * @throws IOException when it cannot be read or lacks "username"; a missing password is empty
     * @throws SOAPException not raised by this stand-in (the real reader may)
     * @throws XMLException not raised by this stand-in (the real reader may)
     */
    public UserPasswordCredentials(InputStream in) throws SOAPException, XMLException, IOException
    {
        Properties props = new Properties();
        props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        m_username = JdbcDataSource.required(props, "username");
        m_password = props.getProperty("password", "");
    }

    public String getUsername()
    {
        return m_username;
    }

    public String getPassword()
    {
        return m_password;
    }
}
