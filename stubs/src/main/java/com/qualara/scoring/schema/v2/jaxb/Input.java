// Stand-in for the scoring service's v2 web-service schema (host program, not available here):
// one named input value of a request row.
package com.qualara.scoring.schema.v2.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "input")
public class Input
{
    @XmlAttribute(required = true)
    protected String name;
    @XmlAttribute
    protected String value;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /** The value's text; null for a missing value. */
    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
