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
 * What source and terminal nodes of a stream have in common.
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamNodeType")
public class StreamNodeType
{
    @XmlAttribute(name = "nodeId")
    protected String nodeId;

    @XmlAttribute(name = "name")
    protected String name;

    @XmlAttribute(name = "label")
    protected String label;

    @XmlElement(name = "streamNodeField")
    protected List<StreamNodeField> streamNodeField;

    /**
     * @return the nodeId
     */
    public String getNodeId()
    {
        return nodeId;
    }

    /**
     * @param value the nodeId
     */
    public void setNodeId(String value)
    {
        this.nodeId = value;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the label
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * The live list of streamNodeField values: changes to it change this object.
     *
     * @return the streamNodeField list, never null
     */
    public List<StreamNodeField> getStreamNodeField()
    {
        if (streamNodeField == null)
        {
            streamNodeField = new ArrayList<StreamNodeField>();
        }
        return streamNodeField;
    }
}
