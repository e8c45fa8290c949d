package com.qualara.adv.dataService;

import com.qualara.adv.Copyright;
import com.qualara.data.service.multipleinput.IDataRowIterator;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The interface for a data access adapter used by the Analytic Data View.
 */
@Copyright("\r\n\r\nLicensed Materials - Property of Example Corp.\r\n\r\nExample Products: Collaboration and Deployment Services\r\n\r\n\u00a9 Copyright Example Corp. 2013, 2016\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Example Corp.\r\n\r\n") //$NON-NLS-1$
public interface IDataAdapter {

	/**
	 * Table identifier used for "property" data.
	 */
	public static final String PROPERTY_TABLE_ID = "property"; //$NON-NLS-1$

	/**
	 * Execute the data access.
	 * 
	 * @param fields
	 *            the fields to select.
	 * @param keyFields
	 *            the key fields to match in keyFieldValues.
	 * @param keyFieldValues
	 *            the value(s) of the key fields to use to fetch the data or
	 *            null.
	 * @param contextData
	 *            the data rows that may have come from a custom input or null.
	 * 
	 * @return the rows fetched.
	 * 
	 * @throws AnalyticDataServiceException
	 */
	public IDataServiceRowIterator execute(Collection<String> fields, List<String> keyFields, IDataRowIterator keyFieldValues,
			Map<String, IDataRowIterator> contextData) throws AnalyticDataServiceException;

	/**
	 * Release the data access.
	 * 
	 * @throws AnalyticDataServiceException
	 */
	public void release() throws AnalyticDataServiceException;

}
