/*
 * An iterator over data rows that also has a release step.
 */
package com.qualara.adv.dataService;

import com.qualara.data.service.multipleinput.IDataRowIterator;

public interface IDataServiceRowIterator extends IDataRowIterator {
	void release();
}
