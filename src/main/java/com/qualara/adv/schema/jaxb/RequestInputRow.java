package com.qualara.adv.schema.jaxb;

import com.qualara.adv.Copyright;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A row of a request input table.
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestInputRow")
public class RequestInputRow
{
    @XmlElement(name = "input")
    protected List<Input> input;

    /**
     * The live list of input values: changes to it change this object.
     *
     * @return the input list, never null
     */
    public List<Input> getInput()
    {
        if (input == null)
        {
            input = new ArrayList<Input>();
        }
        return input;
    }
}
