// Stand-in for the scoring service's schema form of the value data types (host program, not
// available here): the same constant names as com.qualara.pev.schema.types.PevDataType.
package com.qualara.pev.schema.types.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * The data type of a field, as written in the scoring schemas.
 */
@XmlType(name = "pevDataType")
@XmlEnum
public enum PevDataType
{
    STRING, INTEGER, LONG, FLOAT, DOUBLE, DATE, DAYTIME, TIMESTAMP;

    /**
     * @return the schema value, which is the constant name
     */
    public String value()
    {
        return name();
    }
}
