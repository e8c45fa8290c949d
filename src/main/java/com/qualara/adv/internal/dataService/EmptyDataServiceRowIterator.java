package com.qualara.adv.internal.dataService;

import com.qualara.adv.Copyright;
import com.qualara.adv.dataService.IDataServiceRowIterator;
import com.qualara.data.service.multipleinput.IDataRow;

import java.util.Iterator;

/**
 * An empty data service iterator ( returns nothing )
 */
@Copyright("\r\n\r\nLicensed Materials - Property of Example Corp.\r\n\r\nExample Corp. Products: Collaboration and Deployment Services\r\n\r\n\u00a9 Copyright Example Corp. 2013, 2016\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Example Corp.\r\n\r\n")
public class EmptyDataServiceRowIterator implements IDataServiceRowIterator
{
    /**
     * Constructor for EmptyDataServiceRowIterator.
     * doesn't do anything
     */
    public EmptyDataServiceRowIterator()
    {
    }

    /* (non-Javadoc)
     * @see com.qualara.data.service.multipleinput.IDataRowIterator#reset()
     */
    @Override
    public void reset()
    {
        // does nothing
    }

    /* (non-Javadoc)
     * @see com.qualara.data.service.multipleinput.IDataRowIterator#hasNext()
     */
    @Override
    public boolean hasNext()
    {
        // Always empty, so loops over it never call next.
        return false;
    }

    /* (non-Javadoc)
     * @see com.qualara.data.service.multipleinput.IDataRowIterator#next()
     */
    @Override
    public IDataRow next()
    {
        // Returns null instead of throwing, so a caller that skips hasNext gets null.
        return null;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    @Override
    public void remove()
    {
        // does nothing
    }

    /* (non-Javadoc)
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<IDataRow> iterator()
    {
        // Returning itself is harmless because there is no cursor state to share.
        return this;
    }

    /* (non-Javadoc)
     * @see com.qualara.data.service.multipleinput.IDataRowIterator#release()
     */
    @Override
    public void release()
    {
        // does nothing
    }
}
