// Stand-in for the scoring service's real-time data service document (host program, not
// available here): names a driver class (an IDataAdapter) and its properties. Form:
// <dataService><driver>pkg.Class</driver><property name="k" value="v"/>...</dataService>
package com.qualara.pev.schema.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A real-time data service: its driver class and properties.
 */
@XmlRootElement(name = "dataService")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataService
{
    @XmlElement(required = true)
    protected String driver;

    protected List<Property> property;

    public String getDriver()
    {
        return driver;
    }

    public List<Property> getProperty()
    {
        if (property == null)
        {
            property = new ArrayList<Property>();
        }
        return property;
    }
}
