package com.qualara.adv.dataService;

import com.qualara.adv.Copyright;
import com.qualara.scoring.AbstractException;
import com.qualara.scoring.ScoringMessage;

/**
 * The exception class for the Analytic Data View Service.
 */
@Copyright("\r\n\r\nLicensed Materials - Property of Example Corp.\r\n\r\nExample Products: Collaboration and Deployment Services\r\n\r\n\u00a9 Copyright Example Corp. 2013, 2016\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Example Corp.\r\n\r\n") //$NON-NLS-1$
public class AnalyticDataServiceException extends AbstractException {

	private static final long serialVersionUID = 1L;

	/**
	 * Create an exception with a ScoringMessage.
	 * 
	 * @param message
	 *            the message to include.
	 */
	public AnalyticDataServiceException(ScoringMessage message) {
		// Only ScoringMessage-based constructors exist, so every failure from this service carries
		// a ScoringMessage rather than a plain string.
		super(message);
	}

	/**
	 * Create an exception with a ScoringMessage and a Throwable cause.
	 * 
	 * @param message
	 *            the message to include.
	 * @param cause
	 *            the exception cause.
	 */
	public AnalyticDataServiceException(ScoringMessage message, Throwable cause) {
		// Use this form when wrapping a lower-level failure so its cause is kept.
		super(message, cause);
	}

}
