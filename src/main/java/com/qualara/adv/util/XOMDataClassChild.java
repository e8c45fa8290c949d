/*
 * Supplies the child-side steps for a class that sits under a parent in the class tree.
 * generateMergeToChild first renames any child keys that differ from the parent's. It then joins
 * this class's primary stream with a filter node built on the parent's stream, and the merge
 * becomes the secondary source. generateXOMDataStream sorts whatever getSourceNode returns on the
 * parent keys and ends in a XOM node, which it records as the final source. Called in that order
 * and followed by the parent's mergeBackToParent, the sort works on merged records and the parent
 * joins in the XOM node.
 */
package com.qualara.adv.util;

import com.qualara.adv.Copyright;
import com.qualara.psapi.PredictiveServerException;
import com.qualara.psapi.transform.Processor;
import com.qualara.psapi.transform.ProcessorDiagram;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@Copyright(
"\r\n\r\n" +
"Licensed Materials - Property of IBM\r\n\r\n" +
"IBM SPSS Products: Collaboration and Deployment Services\r\n\r\n" +
"\u00A9 Copyright IBM Corp. 2013, 2016\r\n\r\n" +
"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\n" +
"Schedule Contract with IBM Corp.\r\n\r\n")
class XOMDataClassChild extends XOMDataClass {

    private static Logger m_logger =
        Logger.getLogger(XOMDataClassChild.class);

    public XOMDataClassChild() {

    }

    public XOMDataClassChild(NodeHelper nodeHelper) {
        super(nodeHelper);
    }

    @Override
    public void generateMergeToChild()
        throws PredictiveServerException, IOException {

        ProcessorDiagram pstream = m_nodeHelper.getStream();

        // Restarts the layout cursor at the primary node, since earlier steps may have moved it.
        m_xpos = getPrimarySourceNode().getXPosition();
        m_ypos = getPrimarySourceNode().getYPosition();

        // Requires a parent. The filter is built on, and placed in, the parent's stream.
        Processor
            mergeParentFilterNode =
                this.getParent().generateMergeFilter(
                    this.getParentIndexFieldNames());

        Processor currentSourceNode = this.getPrimarySourceNode();

        // Walks the child's keys by position, so parentIndexFieldNames must be at least as long or
        // get(i) throws. Example: child keys [ORDER_ID] against parent keys [ID] add one derive
        // node producing ID from ORDER_ID. Matching names add nothing.
        for ( int i = 0; i < this.getIndexFieldNames().size(); i++) {

            String
                attrName = this.getIndexFieldNames().get(i),
                parentAttrName = this.getParentIndexFieldNames().get(i);

            if ( !attrName.equals(parentAttrName) ) {
                // generate derive node to map the index field
                // to the parent's index field name.

                m_logger.debug(
                    "create DeriveNode for mapping " +
                    attrName +
                    " to " +
                    parentAttrName);

                Processor
                    fixAttributeNode =
                        m_nodeHelper.createDeriveNode(
                            parentAttrName,
                            attrName);

                m_xpos = m_xpos + X_OFFSET;
                fixAttributeNode.setXYPosition(m_xpos, m_ypos);
                pstream.link(currentSourceNode, fixAttributeNode);
                currentSourceNode = fixAttributeNode;
            }
        }


        // Name of the merge node
        String fieldName = "merge_";
        // Example: child Line under parent Order gives merge_Line_and_Order.
        fieldName += this.getClassName();
        fieldName += "_and_";
        fieldName += this.getParent().getClassName();

        List<String> keyFields = new ArrayList<String>();
        keyFields.addAll(this.getParentIndexFieldNames());

        // An inner join keeps only child records whose keys match a record from the parent filter.
        String joinType = "Inner";

        // Create merge with parent node
        m_mergeWithParentNode = m_nodeHelper.createMergeNode(
            fieldName,
            keyFields,
            joinType
            );

        m_xpos = m_xpos + X_OFFSET;
        m_mergeWithParentNode.setXYPosition(m_xpos, m_ypos);

        pstream.link(
            currentSourceNode,
            m_mergeWithParentNode);

        pstream.link(
            mergeParentFilterNode,
            m_mergeWithParentNode);

        // The merge now feeds getSourceNode, so generateXOMDataStream sorts merged records.
        setSecondarySourceNode(m_mergeWithParentNode);

    }


    @Override
    public void generateXOMDataStream()
        throws PredictiveServerException, IOException {

        /*
         * Create final sort node to adjust sort
         * order for importXOM node
         */
        String sortNodeName = "Sort_";
        sortNodeName += this.getClassName();

        // Sorts on the parent keys, reading from getSourceNode, which returns the merge when
        // generateMergeToChild ran first.
        m_sortRelatedSourceNode = m_nodeHelper.createSortNode(
            this.getParentIndexFieldNames(),
            true,
            sortNodeName);

        m_xpos = m_xpos + X_OFFSET;
        m_sortRelatedSourceNode.setXYPosition(m_xpos, m_ypos);
        m_nodeHelper.link(this.getSourceNode().getID(), m_sortRelatedSourceNode);

        // The XOM node receives the included attributes, the collection attributes and the parent
        // keys.
        Processor
            xomNode =
                m_nodeHelper.createXomNode(
                    this.getXomDataFieldName(),
                    this.getFieldNames(),
                    this.getCollectionFieldNames(),
                    this.getParentIndexFieldNames());

        m_xpos = m_xpos + X_OFFSET;
        xomNode.setXYPosition(m_xpos, m_ypos);
        m_nodeHelper.link(m_sortRelatedSourceNode.getID(), xomNode);

        // Remember the final node of this stream
        this.setFinalSourceNode(xomNode);
    }
}
