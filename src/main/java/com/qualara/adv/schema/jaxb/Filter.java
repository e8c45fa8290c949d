package com.qualara.adv.schema.jaxb;

import com.qualara.adv.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A filter on a source node field: a constant, a request parameter or a reference to a field of another node.
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Filter")
public class Filter
{
    @XmlAttribute(name = "name")
    protected String name;

    @XmlAttribute(name = "type")
    protected FilterType type;

    @XmlAttribute(name = "value")
    protected String value;

    @XmlAttribute(name = "classId")
    protected String classId;

    @XmlAttribute(name = "nodeId")
    protected String nodeId;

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
     * @return the type
     */
    public FilterType getType()
    {
        return type;
    }

    /**
     * @param value the type
     */
    public void setType(FilterType value)
    {
        this.type = value;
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

    /**
     * @return the classId
     */
    public String getClassId()
    {
        return classId;
    }

    /**
     * @param value the classId
     */
    public void setClassId(String value)
    {
        this.classId = value;
    }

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
}
