package com.qualara.adv.schema.jaxb;

import com.qualara.adv.Copyright;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A source node of a stream, with the property values that identify it after the stream is copied.
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamSourceNode")
public class StreamSourceNode extends StreamNodeType
{
    @XmlElement(name = "streamNodeMetadata")
    protected List<StreamNodeMetadata> streamNodeMetadata;

    /**
     * The live list of streamNodeMetadata values: changes to it change this object.
     *
     * @return the streamNodeMetadata list, never null
     */
    public List<StreamNodeMetadata> getStreamNodeMetadata()
    {
        if (streamNodeMetadata == null)
        {
            streamNodeMetadata = new ArrayList<StreamNodeMetadata>();
        }
        return streamNodeMetadata;
    }
}
