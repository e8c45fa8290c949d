package com.qualara.adv.internal.dataService;

import com.qualara.adv.Copyright;
import com.qualara.adv.dataService.AnalyticDataServiceException;
import com.qualara.adv.dataService.IDataServiceRowIterator;
import com.qualara.data.service.exception.DataServiceException;
import com.qualara.data.service.exception.DataServiceExceptionErrorCode;
import com.qualara.data.service.internal.cache.ICacheWrapper;
import com.qualara.data.service.internal.cache.IListenerRegister;
import com.qualara.data.service.multipleinput.IDataRowIterator;
import com.qualara.data.service.multipleinput.IDataServiceHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Data service handler that queries table data, using the data cache when a cache timeout is set.
 * 
 */
@Copyright("\r\n\r\nLicensed Materials - Property of Example Corp.\r\n\r\nExample Corp. Products: Collaboration and Deployment Services\r\n\r\n\u00a9 Copyright Example Corp. 2013, 2016\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Example Corp.\r\n\r\n")
public class DataServiceHandlerImpl implements IDataServiceHandler {
	
	/**
	 * The cache state enumeration
	 * 
	 * Used for deterministic cache values
	 */
	private enum cacheState {
		
		/**
		 * Each state carries fixed 0 or 1 counts. The reported hits and misses therefore describe
		 * only the latest query, not a running total.
		 */
		CANT_MISS(0, 0), CAN_MISS(0, 0), MISSED(0, 1), HIT(1, 0);

		/**
		 * Cache hit count
		 */
		final int hits;
		
		/**
		 * Cache miss count
		 */
		final int misses;

		/**
		 * Constructor
		 * <p> Sets the cache interaction states</p>
		 * 
		 * @param hits Cache hit count
		 * @param misses Cache miss count
		 */
		cacheState(int hits, int misses) {

			this.hits = hits;
			this.misses = misses;
		}
	}
	
	/**
	 * The input data to filter
	 */
	private Map<String, IDataRowIterator> m_data;
	
	/**
	 * The table definition to filter on
	 */
	private TableMetadata m_tableMetadata;
	
	/**
	 * The keyed object used to filter on
	 */
	private KeyValueRowIterator m_key;
	
	/**
	 * The cache interaction state
	 */
	private cacheState m_cacheState;
	
	/**
	 * Creates a data filter using the supplied instance of TableMetadata as reference
	 * 
	 * @param table table to filter
	 * @param key the keys to filter on
	 * @param data the input data
	 */
	public DataServiceHandlerImpl(TableMetadata table, KeyValueRowIterator key, Map<String, ? extends IDataRowIterator> data) {

		m_tableMetadata = table;
		// The map is copied, so later caller changes to it are not seen. The iterators inside are
		// shared, not copied.
		m_data = new HashMap<String, IDataRowIterator>(data);
		m_key = key;
		
		// only tables that access a database can miss the cache
		if (table.accessesDatabase()) {

			m_cacheState = cacheState.CAN_MISS;
			
		} else {
			m_cacheState = cacheState.CANT_MISS;
		}
	}

	/**
	 * Retrieve all records corresponding to the filter.
	 * 
	 * @return the filtered table data
	 * @throws DataServiceException If an error occurs
	 */
	public IDataRowIterator queryData() throws DataServiceException {

		IDataServiceRowIterator iter = null;
		ICacheWrapper dataCache = null;
		IListenerRegister cacheKey = null;
		
		// if non-zero caching required
		if (m_tableMetadata.getCacheTimeout() > 0 && m_key != null) {

			// get the appropriate cache, and try to get the table from there
			dataCache = CacheManager.getDataCache();
			// Caching applies only when a timeout above zero is set and a cache is available.
			// Otherwise cacheKey stays null and nothing is stored.
			if (dataCache != null) {

				// generate the key, and try to retrieve from cache
				cacheKey = m_tableMetadata.generateCacheKey(m_key);
				
				iter = (IDataServiceRowIterator) dataCache.get(cacheKey);
			}
		}
		
		if (iter == null) {
			
			try {

				iter = m_tableMetadata.execute(m_key, m_data);
				
				// if the cache was initialized, stash the iterator
				// in cache for next access
				if (cacheKey != null) {

					// Do the put
					dataCache.put(cacheKey, iter, m_tableMetadata.getCacheTimeout(), cacheKey);
				}

				// a cache miss has occurred at this point, so if it is an DB access and was not
				// previously flagged, flag it
				if (this.m_cacheState == cacheState.CAN_MISS) {
					// Only database tables move to MISSED; a CANT_MISS handler reports no miss
					// even when the lookup failed.
					m_cacheState = cacheState.MISSED;
				}
				
			} catch (AnalyticDataServiceException ade) {
				
				// change the exception type
				throw new DataServiceException(DataServiceExceptionErrorCode.RUNTIME_ERROR, ade.getScoringMessage(), ade);
			}
		} else {
			
			// A hit replaces any earlier state, including MISSED.
			m_cacheState = cacheState.HIT;
		}
			
		return iter;
	}

	/**
	 * Called to check how many cache hits occurred during existence of the object
	 * 
	 * @return the cache hit count
	 */
	public int getCacheHits() {
		
		return this.m_cacheState.hits;
	}
	
	/**
	 * Called to check how many cache misses occurred during existence of the object
	 * 
	 * @return the cache miss count
	 */
	public int getCacheMisses() {
		
		return this.m_cacheState.misses;
	}

}
