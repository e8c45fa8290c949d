package com.qualara.adv.schema.jaxb;

import com.qualara.adv.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Maps a field of the terminal node of a stream to a base attribute of the class.
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FieldToAttributeMapping")
public class FieldToAttributeMapping
{
    @XmlAttribute(name = "field")
    protected String field;

    @XmlAttribute(name = "attributeId")
    protected String attributeId;

    /**
     * @return the field
     */
    public String getField()
    {
        return field;
    }

    /**
     * @return the attributeId
     */
    public String getAttributeId()
    {
        return attributeId;
    }
}
