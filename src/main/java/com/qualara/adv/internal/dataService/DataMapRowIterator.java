/*
 * Walks a list of column-to-value maps, handing out each map as a row that reads values by column
 * name. The iterator returns itself as its Iterable and needs no release.
 */
package com.qualara.adv.internal.dataService;

import com.qualara.adv.Copyright;
import com.qualara.adv.dataService.IDataServiceRowIterator;
import com.qualara.data.service.multipleinput.IDataRow;
import com.qualara.data.service.value.Value;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Copyright("\r\n\r\nLicensed Materials - Property of Example Corp.\r\n\r\nExample Products: Collaboration and Deployment Services\r\n\r\n\u00a9 Copyright Example Corp. 2013, 2016\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Example Corp.\r\n\r\n") //$NON-NLS-1$
public class DataMapRowIterator implements IDataServiceRowIterator {
	
	/**
	 * The caller's list is kept as it is, so remove() deletes rows from it.
	 */
	private List<Map<String,Value>> m_data;
	/**
	 * Holds the index of the next row to return, from 0 up to the list size.
	 */
	private int m_row;

	public DataMapRowIterator(List<Map<String,Value>> data) {
		m_data = data;
		m_row = 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset() {
		m_row = 0;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasNext() {
		if (m_row < m_data.size()) {
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IDataRow next() {
		// Calling next() past the end makes the list lookup throw. The row reads from the map at
		// the time of each call.
		final Map<String,Value> dataRow = m_data.get(m_row++);
		return new IDataRow() {
			@Override
			public Value getValue(String column) {
				return dataRow.get(column);
			}
		};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void remove() {
		if (m_row == 0) {
			throw new IllegalStateException();
		}
		// Deletes the row last returned and steps back, so the following row is not skipped. For
		// example, after two next() calls m_row is 2, the row at index 1 is removed, and m_row
		// becomes 1.
		m_data.remove(--m_row);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterator<IDataRow> iterator() {
		// Every loop shares this position, so a second pass needs reset().
		return this;
	}
	
	@Override
	public void release () {		
	}

}
