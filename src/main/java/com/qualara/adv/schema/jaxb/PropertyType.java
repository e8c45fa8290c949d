package com.qualara.adv.schema.jaxb;

import com.qualara.adv.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A key/value pair; the value is given as element text or as the <code>value</code> attribute.
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertyType")
public class PropertyType
{
    @XmlAttribute(name = "key")
    protected String key;

    @XmlElement(name = "value")
    protected String value;

    @XmlAttribute(name = "value")
    protected String valueAttribute;

    /**
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the value
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @return the valueAttribute
     */
    public String getValueAttribute()
    {
        return valueAttribute;
    }
}
