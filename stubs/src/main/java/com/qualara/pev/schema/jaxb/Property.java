// Stand-in for the scoring service's data service property (host program, not available here):
// <property name="k" value="v"/>.
package com.qualara.pev.schema.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One name/value property of a data service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Property
{
    @XmlAttribute(required = true)
    protected String name;

    @XmlAttribute
    protected String value;

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
