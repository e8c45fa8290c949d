/*
 * Top-level node of the class tree. It does no merge from a parent, and its generateXOMDataStream
 * appends two processors after the source node: a XOM node built from all fields, then a filter
 * that keeps the non-collection fields plus the XOM field. Each insertion moves the inherited x
 * position right by X_OFFSET and updates the final source node, so later nodes chain after the
 * last one.
 */
package com.qualara.adv.util;

import com.qualara.adv.Copyright;
import com.qualara.psapi.PredictiveServerException;
import com.qualara.psapi.transform.Processor;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@Copyright("\r\n\r\nLicensed Materials - Property of Example Vendor\r\n\r\nExample Products: Example Suite\r\n\r\n\u00a9 Copyright Example Vendor Corp. 2013, 2016\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Example Vendor Corp.\r\n\r\n")
class XOMDataClassTopLevel extends XOMDataClass {

    private static Logger m_logger = Logger.getLogger(XOMDataClassTopLevel.class);

    public XOMDataClassTopLevel() {
        super();
    }

    public XOMDataClassTopLevel(NodeHelper nodeHelper, String xomDataFieldName) {
       super(nodeHelper);
       setXomDataFieldName(xomDataFieldName);

    }

    /**
     * Only prints a message, because the top-level class has no parent to merge from.
     */
    @Override
    public void generateMergeToChild() throws PredictiveServerException, IOException {

        System.out.println(XOMDataClassTopLevel.class.getSimpleName()
                + " - generateMerge....");

    }

    @Override
    public void generateXOMDataStream() throws PredictiveServerException, IOException {

        if (m_logger.isDebugEnabled()) {
            m_logger.debug("xomDataFieldName = " + getXomDataFieldName());
        }

        // xom node
        // reduce final field list
        Processor node = getSourceNode();
        String fieldName = getXomDataFieldName();
        List<String> fieldNames = getFieldNames();
        List<String> collectionFieldNames = getCollectionFieldNames();
        // The XOM node gets the full field list, collection fields included, before those are
        // removed below.
        Processor xomNode = m_nodeHelper.createXomNode(fieldName, fieldNames, collectionFieldNames,
                null);
        xomNode.setPropertyValue("xom_instance_name", getClassName());
        // Each inserted node is placed one X_OFFSET to the right of the previous one on the same
        // row.
        m_xpos = m_xpos + X_OFFSET;
        xomNode.setXYPosition(m_xpos, m_ypos);
        m_nodeHelper.insertNodeAfter(node, xomNode);
        setFinalSourceNode(xomNode);

        // drop stage fields
        // also adding XOM field
        Map<String, String> finalFieldMap = new HashMap<String, String>();

        // build Final Filter node
        fieldNames.removeAll(collectionFieldNames);
        finalFieldMap.putAll(convertFieldNamesToMap(fieldNames));
        finalFieldMap.put(fieldName, fieldName);

        String finalFilterNodeName = "FinalFilter_";
        finalFilterNodeName = finalFilterNodeName + getClassName();
        Processor finalFilterNode = m_nodeHelper.createFilterNode(finalFieldMap,
                finalFilterNodeName, false);
        m_xpos = m_xpos + X_OFFSET;
        finalFilterNode.setXYPosition(m_xpos, m_ypos);
        m_nodeHelper.insertNodeAfter(xomNode, finalFilterNode);

        // Replaces the XOM node set above, so downstream nodes attach after the filter.
        setFinalSourceNode(finalFilterNode);

    }

}
