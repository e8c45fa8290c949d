// Stand-in for the scoring service's v2 web-service schema (host program, not available here):
// a model's input tables.
package com.qualara.scoring.schema.v2.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "metadataResult")
public class MetadataResult
{
    protected List<MetadataInputTable> metadataInputTable;

    public List<MetadataInputTable> getMetadataInputTable()
    {
        if (metadataInputTable == null)
        {
            metadataInputTable = new ArrayList<MetadataInputTable>();
        }
        return metadataInputTable;
    }
}
