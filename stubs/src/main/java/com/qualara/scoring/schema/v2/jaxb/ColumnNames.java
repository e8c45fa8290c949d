// Stand-in for the scoring service's v2 web-service schema (host program, not available here):
// the column names of a score result.
package com.qualara.scoring.schema.v2.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "columnNames")
public class ColumnNames
{
    protected List<String> name;

    public List<String> getName()
    {
        if (name == null)
        {
            name = new ArrayList<String>();
        }
        return name;
    }
}
