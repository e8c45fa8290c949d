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
 * A table of input rows for a data preview.
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestInputTable")
public class RequestInputTable
{
    @XmlAttribute(name = "name")
    protected String name;

    @XmlElement(name = "requestInputRow")
    protected List<RequestInputRow> requestInputRow;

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
     * The live list of requestInputRow values: changes to it change this object.
     *
     * @return the requestInputRow list, never null
     */
    public List<RequestInputRow> getRequestInputRow()
    {
        if (requestInputRow == null)
        {
            requestInputRow = new ArrayList<RequestInputRow>();
        }
        return requestInputRow;
    }
}
