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
 * The stream of a data source: the stream file in the content repository, its terminal and source nodes, source node overrides and the mapping of stream fields to attributes.
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataBranch")
public class DataBranch
{
    @XmlAttribute(name = "fileID")
    protected String fileID;

    @XmlAttribute(name = "fileLabel")
    protected String fileLabel;

    @XmlAttribute(name = "filePath")
    protected String filePath;

    @XmlElement(name = "streamTerminalNode")
    protected StreamTerminalNode streamTerminalNode;

    @XmlElement(name = "streamSourceNode")
    protected List<StreamSourceNode> streamSourceNode;

    @XmlElement(name = "sourceNodeOverride")
    protected List<SourceNodeOverride> sourceNodeOverride;

    @XmlElement(name = "fieldToAttributeMapping")
    protected List<FieldToAttributeMapping> fieldToAttributeMapping;

    /**
     * @return the fileID
     */
    public String getFileID()
    {
        return fileID;
    }

    /**
     * @return the fileLabel
     */
    public String getFileLabel()
    {
        return fileLabel;
    }

    /**
     * @return the filePath
     */
    public String getFilePath()
    {
        return filePath;
    }

    /**
     * @return the streamTerminalNode
     */
    public StreamTerminalNode getStreamTerminalNode()
    {
        return streamTerminalNode;
    }

    /**
     * The live list of streamSourceNode values: changes to it change this object.
     *
     * @return the streamSourceNode list, never null
     */
    public List<StreamSourceNode> getStreamSourceNode()
    {
        if (streamSourceNode == null)
        {
            streamSourceNode = new ArrayList<StreamSourceNode>();
        }
        return streamSourceNode;
    }

    /**
     * The live list of sourceNodeOverride values: changes to it change this object.
     *
     * @return the sourceNodeOverride list, never null
     */
    public List<SourceNodeOverride> getSourceNodeOverride()
    {
        if (sourceNodeOverride == null)
        {
            sourceNodeOverride = new ArrayList<SourceNodeOverride>();
        }
        return sourceNodeOverride;
    }

    /**
     * The live list of fieldToAttributeMapping values: changes to it change this object.
     *
     * @return the fieldToAttributeMapping list, never null
     */
    public List<FieldToAttributeMapping> getFieldToAttributeMapping()
    {
        if (fieldToAttributeMapping == null)
        {
            fieldToAttributeMapping = new ArrayList<FieldToAttributeMapping>();
        }
        return fieldToAttributeMapping;
    }
}
