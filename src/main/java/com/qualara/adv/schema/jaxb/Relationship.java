package com.qualara.adv.schema.jaxb;

import com.qualara.adv.Copyright;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A relationship between a source and a target BOM class, joined on the listed attributes (the i-th source attribute matches the i-th target attribute).
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Relationship")
public class Relationship
{
    @XmlAttribute(name = "id")
    protected String id;

    @XmlAttribute(name = "name")
    protected String name;

    @XmlAttribute(name = "srcClassId")
    protected String srcClassId;

    @XmlAttribute(name = "srcCardinality")
    protected String srcCardinality;

    @XmlAttribute(name = "targetClassId")
    protected String targetClassId;

    @XmlAttribute(name = "targetCardinality")
    protected String targetCardinality;

    @XmlElement(name = "srcAttributeId")
    protected List<String> srcAttributeId;

    @XmlElement(name = "targetAttributeId")
    protected List<String> targetAttributeId;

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
     * @return the srcClassId
     */
    public String getSrcClassId()
    {
        return srcClassId;
    }

    /**
     * @return the srcCardinality
     */
    public String getSrcCardinality()
    {
        return srcCardinality;
    }

    /**
     * @return the targetClassId
     */
    public String getTargetClassId()
    {
        return targetClassId;
    }

    /**
     * @return the targetCardinality
     */
    public String getTargetCardinality()
    {
        return targetCardinality;
    }

    /**
     * The live list of srcAttributeId values: changes to it change this object.
     *
     * @return the srcAttributeId list, never null
     */
    public List<String> getSrcAttributeId()
    {
        if (srcAttributeId == null)
        {
            srcAttributeId = new ArrayList<String>();
        }
        return srcAttributeId;
    }

    /**
     * The live list of targetAttributeId values: changes to it change this object.
     *
     * @return the targetAttributeId list, never null
     */
    public List<String> getTargetAttributeId()
    {
        if (targetAttributeId == null)
        {
            targetAttributeId = new ArrayList<String>();
        }
        return targetAttributeId;
    }
}
