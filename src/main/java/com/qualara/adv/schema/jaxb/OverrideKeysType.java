package com.qualara.adv.schema.jaxb;

import com.qualara.adv.Copyright;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * The keys of the key/value pairs of a source node override (the <code>key</code> of each <code>overrideKeyValuePairs</code>).
 */
@Copyright
@XmlType(name = "OverrideKeysType")
@XmlEnum
public enum OverrideKeysType
{
    /**
     * Repository id of the data source document the node reads from.
     */
    DATA_SOURCE_ID,

    /**
     * Repository id of the credential (user and password) for the data source.
     */
    CREDENTIAL_ID,

    /**
     * Repository path of the data source document.
     */
    FILE_FULL_PATH,

    /**
     * The database table the node reads.
     */
    TABLE_NAME,

    /**
     * The SQL query the node reads when it names no table.
     */
    QUERY_DEFINITION,

    /**
     * The most rows the node may return.
     */
    ROW_LIMIT;
}
