// Stand-in for the scoring service's application-server data source document (host program, not
// available here): names a javax.sql.DataSource bound in JNDI. Form:
// <appServerDataSource><jndiName>lookupdb</jndiName></appServerDataSource>
package com.qualara.pev.schema.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A data source of the application server, found by its JNDI name.
 */
@XmlRootElement(name = "appServerDataSource")
@XmlAccessorType(XmlAccessType.FIELD)
public class AppServerDataSource
{
    @XmlElement(required = true)
    protected String jndiName;

    public String getJndiName()
    {
        return jndiName;
    }
}
