// Stand-in for the scoring service's value helper (host program, not available here): turns
// text into a typed Value.
package com.qualara.scoring.provider.record;

import com.qualara.data.service.value.Value;
import com.qualara.pev.schema.types.PevDataType;
import com.qualara.scoring.ScoringMessage;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Makes typed values.
 */
public final class ValueHelper
{
    private ValueHelper()
    {
    }

    /**
     * Reads a text as a value of the type. Numbers are read as Java reads them (surrounding
     * blanks ignored); DATE as yyyy-MM-dd, DAYTIME as HH:mm:ss, TIMESTAMP as
     * yyyy-MM-dd'T'HH:mm:ss; STRING as it is.
     *
     * @param type the data type
     * @param text the text; null gives a nil value
     * @return the value
     * @throws ValueException when the text does not fit the type
     */
    public static Value getValue(PevDataType type, String text) throws ValueException
    {
        if (text == null)
        {
            return new Value(type, null);
        }
        try
        {
            switch (type)
            {
                case LONG:
                    return new Value(type, Long.valueOf(text.trim()));
                case INTEGER:
                    return new Value(type, Integer.valueOf(text.trim()));
                case DOUBLE:
                    return new Value(type, Double.valueOf(text.trim()));
                case FLOAT:
                    return new Value(type, Float.valueOf(text.trim()));
                case DATE:
                case DAYTIME:
                case TIMESTAMP:
                    return new Value(type, parseDate(type, text.trim()));
                default:
                    return new Value(type, text);
            }
        }
        catch (NumberFormatException e)
        {
            throw new ValueException(new ScoringMessage(INVALID_VALUE, text, type), e);
        }
        catch (ParseException e)
        {
            throw new ValueException(new ScoringMessage(INVALID_VALUE, text, type), e);
        }
    }

    private static Date parseDate(PevDataType type, String text) throws ParseException
    {
        SimpleDateFormat format = new SimpleDateFormat(Value.datePattern(type));
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = format.parse(text, pos);
        // The whole text must be read, so "2024-01-05x" is not a date.
        if (date == null || pos.getIndex() != text.length())
        {
            throw new ParseException(text, pos.getErrorIndex());
        }
        return date;
    }

    /**
     * Text: The value "{0}" is not of type {1}.
     */
    private static final String INVALID_VALUE = "$$scoring/InvalidValue"; //$NON-NLS-1$
}
