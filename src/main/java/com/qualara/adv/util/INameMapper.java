/*
 * Declares the lookup that turns a data table and attribute pair into a field name.
 */
package com.qualara.adv.util;

import com.qualara.adv.Copyright;

@Copyright("\r\n\r\n" + "Licensed Materials - Property of Northwind\r\n\r\n" + "Northwind SPSS Products: Collaboration and Deployment Services\r\n\r\n" + "© Copyright Northwind Ltd. 2013, 2016\r\n\r\n" + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\n" + "Schedule Contract with Northwind Ltd.\r\n\r\n")
public interface INameMapper {

    /**
     * Within the package's implementation, a repeated table and attribute pair gets back the same
     * name.
     */
    String getFieldName(String table, String attribute);
}
