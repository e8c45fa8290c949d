/*
 * Serves the rows of a list of plain Java objects as data-service rows, using the TableMetadata to
 * find each object's accessor methods and each column's data type. Rows are added with add or
 * addAll, then walked with hasNext and next; reset rewinds to the first row, and release drops
 * them all. Each returned row calls the accessor only when getValue is called, so it reads the
 * object's state at that moment.
 */
package com.qualara.adv.internal.dataService;

import com.qualara.adv.Copyright;
import com.qualara.adv.dataService.IDataServiceRowIterator;
import com.qualara.adv.util.NodeHelper;
import com.qualara.data.service.multipleinput.IDataRow;
import com.qualara.data.service.value.Value;
import com.qualara.pev.schema.types.PevDataType;
import com.qualara.scoring.provider.record.ValueHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * This class is the IDataServiceRowIterator for PojoTable objects implementing the Lookup Table
 */
@Copyright("\r\n\r\nLicensed Materials - Property of Example Corp\r\n\r\nExample Products: Collaboration and Deployment Services\r\n\r\n\u00a9 Copyright Example Corp. 2014, 2016\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Example Corp.\r\n\r\n")

public class PojoRowIterator implements IDataServiceRowIterator
{
    /** Reflection metadata for the PojoTable */
    private TableMetadata m_table;
    /** The table data */
    private ArrayList<Object> m_pojos;
    /** Current position in the table data */
    private int m_position;


    /**
     * Construct the IDataServiceRowIterator for a POJO Lookup Table
     * @param tm The metadata for the table from reflection
     */
    public PojoRowIterator(TableMetadata tm)
    {
        m_table = tm;
        m_pojos = new ArrayList<Object>();
        m_position = 0;
    }

    /**
     * Add a POJO row to the table data
     * @param pojo The POJO
     */
    public void add(Object pojo)
    {
        // hasNext compares against the current list size, so rows added during iteration are still
        // visited.
        m_pojos.add(pojo);
    }

    /**
     * Add a collection of POJOs rows to the table
     * @param pojos a collection of POJOs
     */
    public void addAll(Collection<?> pojos)
    {
        m_pojos.addAll(pojos);
    }

    @Override
    public void reset()
    {
        // Only the position is rewound; the rows stay, so the same data can be walked again.
        m_position = 0;
    }

    @Override
    public boolean hasNext()
    {
        if (m_position < m_pojos.size()) {
            return true;
        }

        return false;
    }

    @Override
    public IDataRow next()
    {
        try {
            // The position advances before the lookup: at position 0 this reads element 0 and
            // leaves position 1.
            Object object = m_pojos.get(m_position++);
            // The accessor map is resolved from the object itself; a missing method surfaces as
            // the IllegalStateException below.
            final Map<String, Method> methods = m_table.getPojoMethodMap(object);

            return new IDataRow() {
                @Override
                public Value getValue(String columnName) {
                    Method method = methods.get(columnName);
                    if (null == method) {
                        // No accessor for this column
                        return null;
                    }

                    try {
                        PevDataType pevDataType = m_table.getColumnDataType(columnName);
                        String value = null;
                        // The accessor runs on each getValue call, with no caching between calls.
                        Object o = method.invoke(object);
                        if (null != o) {
                            // For date-like types the result must be a java.util.Date; it is
                            // turned into an ISO string before conversion.
                            if (pevDataType == PevDataType.DATE) {
                                value = NodeHelper.getIsoDateFormat().format((Date)o);
                            }
                            else if (pevDataType == PevDataType.DAYTIME) {
                                value = NodeHelper.getIsoTimeFormat().format((Date)o);
                            }
                            else if (pevDataType == PevDataType.TIMESTAMP) {
                                value = NodeHelper.getIsoTimestampFormat().format((Date)o);
                            }
                            else {
                                value = o.toString();
                            }
                        }
                        // A null accessor result reaches ValueHelper as a null string with the
                        // column's type.
                        return ValueHelper.getValue(pevDataType, value);
                    }
                    catch(RuntimeException e) {
                        throw e;
                    }
                    catch(Exception e) {
                        // Checked reflection errors are wrapped; runtime ones pass through
                        // unchanged without a second wrapper.
                        throw new RuntimeException(e.getMessage(), e);
                    }
                }
            };
        }
        catch(NoSuchMethodException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        catch(IndexOutOfBoundsException e) {
            // Reading past the last row is reported as the Iterator contract expects.
            throw new NoSuchElementException();
        }
    }


    @Override
    public void remove() {
        // Removes the row last returned by next and steps back: after next returned element 2
        // (position 3), index 2 goes and position 2 now names the former element 3.
        m_pojos.remove(--m_position);
   }

    @Override
    public Iterator<IDataRow> iterator() {
        return this;
    }

    @Override
    public void release()
    {
        m_pojos.clear();
    }
}
