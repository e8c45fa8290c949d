package com.qualara.adv.schema.jaxb;

import com.qualara.adv.Copyright;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The business object model of a data view: its BOM entries and the relationships between their classes.
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataModel")
public class DataModel
{
    @XmlElement(name = "bomEntry")
    protected List<BomEntry> bomEntry;

    @XmlElement(name = "relationship")
    protected List<Relationship> relationship;

    /**
     * The live list of bomEntry values: changes to it change this object.
     *
     * @return the bomEntry list, never null
     */
    public List<BomEntry> getBomEntry()
    {
        if (bomEntry == null)
        {
            bomEntry = new ArrayList<BomEntry>();
        }
        return bomEntry;
    }

    /**
     * The live list of relationship values: changes to it change this object.
     *
     * @return the relationship list, never null
     */
    public List<Relationship> getRelationship()
    {
        if (relationship == null)
        {
            relationship = new ArrayList<Relationship>();
        }
        return relationship;
    }
}
