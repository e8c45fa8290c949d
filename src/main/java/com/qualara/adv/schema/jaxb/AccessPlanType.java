package com.qualara.adv.schema.jaxb;

import com.qualara.adv.Copyright;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * The kind of an access plan.
 */
@Copyright
@XmlType(name = "AccessPlanType")
@XmlEnum
public enum AccessPlanType
{
    /**
     * Data looked up while scoring, one request at a time.
     */
    REAL_TIME,

    /**
     * Data read in bulk; source node overrides are applied to the stream.
     */
    BATCH;
}
