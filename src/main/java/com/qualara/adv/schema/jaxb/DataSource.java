package com.qualara.adv.schema.jaxb;

import com.qualara.adv.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The data source of one BOM class in an access plan. Two data sources are equal only when they are the same object.
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataSource")
public class DataSource
{
    @XmlAttribute(name = "classId")
    protected String classId;

    @XmlAttribute(name = "cacheTimeout")
    protected long cacheTimeout;

    @XmlElement(name = "dataBranch")
    protected DataBranch dataBranch;

    /**
     * @return the classId
     */
    public String getClassId()
    {
        return classId;
    }

    /**
     * @return the cacheTimeout
     */
    public long getCacheTimeout()
    {
        return cacheTimeout;
    }

    /**
     * @return the dataBranch
     */
    public DataBranch getDataBranch()
    {
        return dataBranch;
    }

    /**
     * @param value the dataBranch
     */
    public void setDataBranch(DataBranch value)
    {
        this.dataBranch = value;
    }
}
