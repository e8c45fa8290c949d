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
 * An access plan: where the data of each BOM class comes from.
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccessPlan")
public class AccessPlan
{
    @XmlAttribute(name = "id")
    protected String id;

    @XmlAttribute(name = "name")
    protected String name;

    @XmlAttribute(name = "type")
    protected AccessPlanType type;

    @XmlElement(name = "dataSource")
    protected List<DataSource> dataSource;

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
    public AccessPlanType getType()
    {
        return type;
    }

    /**
     * The live list of dataSource values: changes to it change this object.
     *
     * @return the dataSource list, never null
     */
    public List<DataSource> getDataSource()
    {
        if (dataSource == null)
        {
            dataSource = new ArrayList<DataSource>();
        }
        return dataSource;
    }
}
