package com.qualara.adv.schema.jaxb;

import com.qualara.adv.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A property value of a source node.
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamNodeMetadata")
public class StreamNodeMetadata
{
    @XmlAttribute(name = "key")
    protected String key;

    @XmlAttribute(name = "value")
    protected String value;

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
     * @param value the value
     */
    public void setValue(String value)
    {
        this.value = value;
    }
}
