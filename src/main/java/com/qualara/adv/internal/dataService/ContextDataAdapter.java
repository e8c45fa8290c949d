package com.qualara.adv.internal.dataService;

import com.qualara.adv.Copyright;
import com.qualara.adv.dataService.AnalyticDataServiceException;
import com.qualara.adv.dataService.IDataAdapter;
import com.qualara.adv.dataService.IDataServiceRowIterator;
import com.qualara.data.service.multipleinput.IDataRowIterator;
import com.qualara.scoring.ScoringMessage;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A data adapter that returns data rows provided in the context data rather
 * than fetching them.
 */
@Copyright("\r\n\r\nLicensed Materials - Property of Example Corp.\r\n\r\nExample Products: Collaboration and Deployment Services\r\n\r\n\u00a9 Copyright Example Corp. 2013, 2016\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Example Corp.\r\n\r\n") //$NON-NLS-1$
public class ContextDataAdapter implements IDataAdapter {

	/**
	 * Key of the context data input this adapter returns.
	 */
	private String m_table;

	/**
	 * Constructor that determines the input to locate.
	 * 
	 * @param table
	 *            the name of the context data input to return.
	 */
	public ContextDataAdapter(String table) {
		m_table = table;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IDataServiceRowIterator execute(Collection<String> fields, List<String> keyFields,
			IDataRowIterator keyFieldValues, Map<String, IDataRowIterator> contextData) throws AnalyticDataServiceException {
		// A null map and a missing input both fail with MISSING_DATA instead of returning null.
		if (contextData == null || contextData.get(m_table) == null) {
			throw new AnalyticDataServiceException(new ScoringMessage(DataServiceText.MISSING_DATA));
		}

		// Field and key arguments are ignored; the stored iterator itself is returned, so it must
		// already implement IDataServiceRowIterator.
		return (IDataServiceRowIterator) contextData.get(m_table);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void release() {
	}

}
