// Stand-in for the scoring service's v2 web-service schema (host program, not available here):
// one result row, its values in column order.
package com.qualara.scoring.schema.v2.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rowValues")
public class RowValues
{
    protected List<Value> value;

    public List<Value> getValue()
    {
        if (value == null)
        {
            value = new ArrayList<Value>();
        }
        return value;
    }
}
