package com.qualara.adv.schema.jaxb;

import com.qualara.adv.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A named value of a request input row.
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Input")
public class Input
{
    @XmlAttribute(name = "name")
    protected String name;

    @XmlAttribute(name = "value")
    protected String value;

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param value the name
     */
    public void setName(String value)
    {
        this.name = value;
    }

    /**
     * @return the value
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @param value the value
     */
    public void setValue(String value)
    {
        this.value = value;
    }
}
