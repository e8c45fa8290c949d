// Stand-in for the scoring service's v2 web-service schema (host program, not available here):
// a named table of request rows.
package com.qualara.scoring.schema.v2.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "requestInputTable")
public class RequestInputTable
{
    protected List<RequestInputRow> requestInputRow;
    @XmlAttribute(required = true)
    protected String name;

    public List<RequestInputRow> getRequestInputRow()
    {
        if (requestInputRow == null)
        {
            requestInputRow = new ArrayList<RequestInputRow>();
        }
        return requestInputRow;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
