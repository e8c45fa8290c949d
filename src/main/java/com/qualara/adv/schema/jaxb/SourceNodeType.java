package com.qualara.adv.schema.jaxb;

import com.qualara.adv.Copyright;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * The kind of node a source node override turns a source node into.
 */
@Copyright
@XmlType(name = "SourceNodeType")
@XmlEnum
public enum SourceNodeType
{
    /**
     * An analytic server source node: its user and password go to the session, never onto the node.
     */
    NODE_TYPE_ANALYTIC_SERVER;
}
