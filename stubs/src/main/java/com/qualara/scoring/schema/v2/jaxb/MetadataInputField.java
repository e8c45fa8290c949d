// Stand-in for the scoring service's v2 web-service schema (host program, not available here):
// one field of a model's input table.
package com.qualara.scoring.schema.v2.jaxb;

import com.qualara.pev.schema.types.jaxb.PevDataType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "metadataInputField")
public class MetadataInputField
{
    @XmlAttribute(required = true)
    protected String name;
    @XmlAttribute(required = true)
    protected PevDataType type;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public PevDataType getType()
    {
        return type;
    }

    public void setType(PevDataType type)
    {
        this.type = type;
    }
}
