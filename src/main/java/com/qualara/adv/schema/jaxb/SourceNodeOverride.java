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
 * Overrides the source node of a stream: its key/value pairs name the table or query and the data source, its filters select the rows.
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SourceNodeOverride")
public class SourceNodeOverride
{
    @XmlAttribute(name = "fromNodeID")
    protected String fromNodeID;

    @XmlAttribute(name = "toNodeType")
    protected SourceNodeType toNodeType;

    @XmlElement(name = "overrideKeyValuePairs")
    protected List<PropertyType> overrideKeyValuePairs;

    @XmlElement(name = "filter")
    protected List<Filter> filter;

    /**
     * @return the fromNodeID
     */
    public String getFromNodeID()
    {
        return fromNodeID;
    }

    /**
     * @param value the fromNodeID
     */
    public void setFromNodeID(String value)
    {
        this.fromNodeID = value;
    }

    /**
     * @return the toNodeType
     */
    public SourceNodeType getToNodeType()
    {
        return toNodeType;
    }

    /**
     * The live list of overrideKeyValuePairs values: changes to it change this object.
     *
     * @return the overrideKeyValuePairs list, never null
     */
    public List<PropertyType> getOverrideKeyValuePairs()
    {
        if (overrideKeyValuePairs == null)
        {
            overrideKeyValuePairs = new ArrayList<PropertyType>();
        }
        return overrideKeyValuePairs;
    }

    /**
     * The live list of filter values: changes to it change this object.
     *
     * @return the filter list, never null
     */
    public List<Filter> getFilter()
    {
        if (filter == null)
        {
            filter = new ArrayList<Filter>();
        }
        return filter;
    }
}
