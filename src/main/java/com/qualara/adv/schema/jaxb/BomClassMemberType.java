package com.qualara.adv.schema.jaxb;

import com.qualara.adv.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * What base and derived attributes of a BOM class have in common.
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BomClassMemberType")
public class BomClassMemberType
{
    @XmlAttribute(name = "id")
    protected String id;

    @XmlAttribute(name = "name")
    protected String name;

    @XmlAttribute(name = "type")
    protected String type;

    @XmlAttribute(name = "desc")
    protected String desc;

    /**
     * @return the id
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the type
     */
    public String getType()
    {
        return type;
    }

    /**
     * @return the desc
     */
    public String getDesc()
    {
        return desc;
    }
}
