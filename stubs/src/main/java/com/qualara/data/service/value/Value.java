// Stand-in for the scoring service's typed value (host program, not available here): a value of
// a PevDataType, or nil; made by ValueHelper.getValue.
package com.qualara.data.service.value;

import com.qualara.pev.schema.types.PevDataType;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A typed field value. Numbers are held as Long, Integer, Double or Float; DATE, DAYTIME and
 * TIMESTAMP as java.util.Date; STRING as String. A nil value holds nothing.
 */
public final class Value
{
    private final PevDataType m_type;

    private final Object m_value;

    /**
     * @param type the data type
     * @param value the Java value of the type, or null for nil
     */
    public Value(PevDataType type, Object value)
    {
        m_type = type;
        m_value = value;
    }

    /**
     * @return true when the value holds nothing (SQL NULL, an absent field)
     */
    public boolean isNil()
    {
        return m_value == null;
    }

    /**
     * @return the value as text in the form ValueHelper reads back (dates as yyyy-MM-dd,
     *         times as HH:mm:ss, timestamps as yyyy-MM-dd'T'HH:mm:ss), or null when nil
     */
    public String stringValue()
    {
        if (m_value == null)
        {
            return null;
        }
        if (m_value instanceof Date)
        {
            return new SimpleDateFormat(datePattern(m_type)).format((Date) m_value);
        }
        return m_value.toString();
    }

    /**
     * The text form of the temporal types.
     */
    public static String datePattern(PevDataType type)
    {
        switch (type)
        {
            case DATE:
                return "yyyy-MM-dd";
            case DAYTIME:
                return "HH:mm:ss";
            default:
                return "yyyy-MM-dd'T'HH:mm:ss";
        }
    }
}
