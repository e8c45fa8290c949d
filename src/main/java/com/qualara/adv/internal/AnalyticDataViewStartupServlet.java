package com.qualara.adv.internal;

import com.qualara.adv.Copyright;
import com.qualara.adv.internal.dataService.CacheManager;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * This servlet initializes (and terminates) the integration between the
 * Scoring Manager and this Analytic Data View service by registering (and
 * unregistering) the cache manager as a listener of the Scoring Manager MBean.
 */
@Copyright("\r\n\r\nLicensed Materials - Property of Example Corp.\r\n\r\nExample Products: Collaboration and Deployment Services\r\n\r\n\u00a9 Copyright Example Corp. 2015, 2016\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Example Corp.\r\n\r\n") //$NON-NLS-1$
public class AnalyticDataViewStartupServlet extends HttpServlet {

	/**
	 * Servlet init function
	 * 
	 * @throws ServletException
	 */
	@Override
	public void init() throws ServletException {
		// Registration errors are logged inside toggleBroadcastMBean, so init never fails on them.
		super.init();

		// initialize custom service components
		CacheManager.toggleBroadcastMBean(true);
	}

	/**
	 * Servlet destroy function.
	 */
	@Override
	public void destroy() {
		super.destroy();

		// Stops Scoring Manager notifications reaching the cache manager; if no matching MBean
		// remains, nothing is removed, and JMX failures are only logged.
		CacheManager.toggleBroadcastMBean(false);
		
	}

}
