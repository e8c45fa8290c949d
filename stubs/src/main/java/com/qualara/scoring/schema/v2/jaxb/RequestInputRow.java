// Stand-in for the scoring service's v2 web-service schema (host program, not available here):
// one row of a request table.
package com.qualara.scoring.schema.v2.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "requestInputRow")
public class RequestInputRow
{
    protected List<Input> input;

    public List<Input> getInput()
    {
        if (input == null)
        {
            input = new ArrayList<Input>();
        }
        return input;
    }
}
