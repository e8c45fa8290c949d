package com.qualara.adv.schema.jaxb;

import com.qualara.adv.Copyright;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Where the value of a filter comes from.
 */
@Copyright
@XmlType(name = "FilterType")
@XmlEnum
public enum FilterType
{
    /**
     * The filter's value itself.
     */
    CONSTANT,

    /**
     * A column (the filter's value) of a request input table (the filter's node id).
     */
    PARAMETER,

    /**
     * A column (the filter's value) of another node (class id and node id).
     */
    REFERENCE;
}
