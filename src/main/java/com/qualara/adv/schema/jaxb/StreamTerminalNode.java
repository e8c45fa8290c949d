package com.qualara.adv.schema.jaxb;

import com.qualara.adv.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The terminal node of a stream: its fields are the data of the class.
 */
@Copyright
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamTerminalNode")
public class StreamTerminalNode extends StreamNodeType
{
}
