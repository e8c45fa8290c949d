// Stand-in for the scoring service's v2 web-service schema (host program, not available here):
// one input table of a model: the id of the node that reads it, its name and fields.
package com.qualara.scoring.schema.v2.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "metadataInputTable")
public class MetadataInputTable
{
    protected List<MetadataInputField> metadataInputField;
    @XmlAttribute(required = true)
    protected String id;
    @XmlAttribute
    protected String name;

    public List<MetadataInputField> getMetadataInputField()
    {
        if (metadataInputField == null)
        {
            metadataInputField = new ArrayList<MetadataInputField>();
        }
        return metadataInputField;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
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
