/*
 * Holds one user name and password pair behind the ASCredentialDescriptor getters. Both values are
 * stored in final fields exactly as given, with no checks, and are returned unchanged.
 */
package com.qualara.adv.util;

import com.qualara.adv.Copyright;
import com.qualara.psapi.core.ASCredentialDescriptor;

@Copyright("\r\n\r\n" + "Licensed Materials - Property of Northwind\r\n\r\n" + "Northwind SPSS Products: Collaboration and Deployment Services\r\n\r\n" + "© Copyright Northwind Ltd. 2013, 2016\r\n\r\n" + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\n" + "Schedule Contract with Northwind Ltd.\r\n\r\n")
final class ASCredentialDescriptorImpl implements ASCredentialDescriptor {

    final private String m_user;
    final private String m_password;

    /**
     * Package-private, so only code in this package can build one. Null arguments are kept and
     * later returned as null.
     */
    ASCredentialDescriptorImpl(String userName, String pass) {
        m_user = userName;
        m_password = pass;
    }

    public String getPassword() {
        return m_password;
    }

    public String getUserName() {
        return m_user;
    }

}
