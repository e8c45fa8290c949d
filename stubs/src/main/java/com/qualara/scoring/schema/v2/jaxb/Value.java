// Stand-in for the scoring service's v2 web-service schema (host program, not available here):
// one value of a result row.
package com.qualara.scoring.schema.v2.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "value")
public class Value
{
    @XmlValue
    protected String value;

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
