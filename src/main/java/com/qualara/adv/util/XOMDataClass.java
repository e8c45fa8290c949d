/*
 * Models one business-object class as a node in a tree of classes and grows a processor stream for
 * it through a shared NodeHelper. Each instance tracks three stream endpoints: a primary source, a
 * secondary source that takes over once a merge is added, and a final node. getSourceNode picks
 * which endpoint new nodes attach to. Nodes are laid out left to right: m_xpos starts at the
 * position taken in setPrimarySourceNode and grows by X_OFFSET for each node. The base generate
 * methods do nothing; a subclass fills them in, and a parent later calls mergeBackToParent with a
 * child to join that child's output back into its own stream.
 */
package com.qualara.adv.util;

import com.qualara.adv.Copyright;
import com.qualara.adv.schema.jaxb.BaseMemberAttribute;
import com.qualara.adv.schema.jaxb.BomClassType;
import com.qualara.psapi.PredictiveServerException;
import com.qualara.psapi.transform.Processor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@Copyright(
"\r\n\r\n" +
"Licensed Materials - Property of IBM\r\n\r\n" +
"IBM SPSS Products: Collaboration and Deployment Services\r\n\r\n" +
"\u00A9 Copyright IBM Corp. 2013, 2016\r\n\r\n" +
"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\n" +
"Schedule Contract with IBM Corp.\r\n\r\n")
class XOMDataClass {
    /**
     * Horizontal gap added to m_xpos before each new node is placed, so consecutive nodes on a row
     * sit 100 units apart.
     */
    static final int
        X_OFFSET = 100,
        Y_OFFSET = 100;

    private static Logger m_logger =
        Logger.getLogger(XOMDataClass.class);

    /**
     * Builds, positions and links every node. It is normally passed to the second constructor and
     * must be set before any generate method runs, or those calls throw NullPointerException.
     */
    NodeHelper m_nodeHelper = null;
    /**
     * Layout cursor, reset to the primary source node's position by setPrimarySourceNode and moved
     * right by X_OFFSET as each node is added.
     */
    int m_xpos, m_ypos;

    private XOMDataClass parent = null;
    private String className = null;
    private BomClassType m_bomClass = null;
    /**
     * Stream endpoints. Once set, the secondary node takes precedence over the primary in
     * getSourceNode. The final node ends this class's output, and mergeBackToParent joins it into
     * the parent, falling back to the secondary node when it is unset.
     */
    private Processor
        primarySourceNode = null,
        secondarySourceNode = null,
        finalSourceNode = null;
    /**
     * Key fields of this class's stream. A subclass pairs them by position with
     * parentIndexFieldNames, so entry i here corresponds to entry i there.
     */
    private List<String> indexFieldNames = new ArrayList<String>();
    private List<String> parentIndexFieldNames = null;
    /**
     * Caches filled on first use by getFieldNames and getCollectionFieldNames.
     */
    private List<String> m_allFieldNames = null;
    private List<String> m_allCollectionFieldNames = null;
    /**
     * Keyed by attribute name. A non-null entry makes a non-collection attribute count in
     * getFieldNames, and the whole map is handed to the source filter node.
     */
    Map<String,String> m_fieldMap2Attributes = null;

    private String xomDataFieldName = null;

    private List<XOMDataClass> children = null;

    /*
     * For merge child back method
     */

    Processor m_tempFilterNode = null;
    Processor m_mergeWithParentNode = null;
    Processor m_sortRelatedSourceNode = null;
    Processor m_selectRelatedSourceNode = null;
    Processor m_deriveRelatedXOMDataNode = null;
    Processor m_deriveAggregateRelatedXOMDataNode = null;
    Processor m_selectRelatedSummarizedNode = null;
    Processor m_aggregationFilterNode = null;
    Processor m_mergeBackToParentNode = null;

    Processor m_deriveTopLevelXOMDataNode = null;

    public XOMDataClass() {
        children = new ArrayList<XOMDataClass>();
    }

    public XOMDataClass(NodeHelper nodeHelper) {
        children = new ArrayList<XOMDataClass>();
        m_nodeHelper = nodeHelper;
    }

    /**
     * Create a filter node after the current source node and make it the
     * new primary source node.
     */
    public void generateSourceFilter()
        throws PredictiveServerException, IOException {

        // Example: class name Order gives the node name FilterSource_Order.
        String filterNodeName = "FilterSource_";
        filterNodeName += this.getClassName();

        Processor tempFilterSourceNode = m_nodeHelper.createFilterNode(
            this.getFieldMap2Attributes(),
            filterNodeName,
            false);

        m_xpos = m_xpos + X_OFFSET;
        tempFilterSourceNode.setXYPosition(m_xpos, m_ypos);
        // Attaches to getSourceNode, so after a merge the filter follows the secondary node rather
        // than the original primary.
        m_nodeHelper.link(
            this.getSourceNode().getID(),
            tempFilterSourceNode
            );

        // Making the filter primary also moves the layout cursor to the filter's position. The
        // secondary node is not cleared, so if one was set, getSourceNode keeps returning it.
        this.setPrimarySourceNode(tempFilterSourceNode);
    }

    public void generateMergeToChild()
        throws PredictiveServerException, IOException {

        // Do nothing, implemented in derived class
    }

    public void generateXOMDataStream()
        throws PredictiveServerException, IOException {

        // Do nothing, implemented in derived class
    }

    public List<String> getFieldNames() {

        // Computed once and cached, so later changes to the bom class or the field map are not
        // reflected. A non-collection attribute needs m_fieldMap2Attributes to be set, or the
        // lookup throws NullPointerException.
        if (m_allFieldNames == null) {
            // retrive all fields of class
            m_allFieldNames = new ArrayList<String>();
            for ( BaseMemberAttribute baseAttr : m_bomClass.getBaseMemberAttribute()) {
                String
                    attributeName = baseAttr.getName(),
                    value = null;

                // If it is collection, ignore m_fieldMap2Attributes and
                // always add the attribute.
                if ( baseAttr.isCollection() ) {
                    m_allFieldNames.add(attributeName);
                }
                else {
                    value = m_fieldMap2Attributes.get(attributeName);
                    if ( value != null ) {
                        m_allFieldNames.add(attributeName);
                    }
                }
            }
        }

        return m_allFieldNames;
    }


    public List<String> getCollectionFieldNames() {

        // Cached like getFieldNames, but needs no field map, because only the collection flag
        // decides membership.
        if ( m_allCollectionFieldNames == null ) {
            m_allCollectionFieldNames = new ArrayList<String>();
            for ( BaseMemberAttribute baseAttr : m_bomClass.getBaseMemberAttribute()) {
                String attributeName = baseAttr.getName();
                boolean isCollectionOrArray = baseAttr.isCollection();

                // If is it collection, update the
                // collection field map
                if ( isCollectionOrArray ) {
                    m_allCollectionFieldNames.add(attributeName);
                }
            }
        }

        return m_allCollectionFieldNames;
    }


    /**
     * Generate parent filter node used parent source node and same key fields as
     * MergeWithParent node.
     *
     * @param indexFieldNames
     * @return newNode.
     * @throws PredictiveServerException
     */
    protected Processor generateMergeFilter(List<String> indexFieldNames)
        throws PredictiveServerException {

        // A child calls this on its parent. It builds an aggregate node keyed on the given fields
        // from the parent's stream, named FilterByID_ followed by this class name.
        Processor tempFilterParentNode = m_nodeHelper.createAggregateNode(
            "FilterByID_"+getClassName(),
            null,
            indexFieldNames
            );

        m_xpos = m_xpos + X_OFFSET;
        // Raised 30 units above this class's row, while still advancing the cursor.
        tempFilterParentNode.setXYPosition(m_xpos, m_ypos-30);
        // Inserted right after the current source node (the secondary one if set). The caller
        // links the returned node into its own merge.
        m_nodeHelper.insertNodeAfter(
            this.getSourceNode(),
            tempFilterParentNode);

        return tempFilterParentNode;
    }


    protected Map<String,String> convertFieldNamesToMap(List<String> fieldNames) {

        Map<String,String> mapIndexFieldNames = new HashMap<String,String>();
        // Null gives an empty map. Each name maps to itself, and duplicate names collapse into one
        // entry.
        if ( fieldNames == null ) {
            return mapIndexFieldNames;
        }

        for ( String index : fieldNames ) {
            mapIndexFieldNames.put(index, index);
        }

        return mapIndexFieldNames;
    }

    /**
     * Get the secondary source node if set, otherwise the primary one.
     *
     * @return
     */
    protected Processor getSourceNode() {

        Processor node = this.primarySourceNode;

        if ( secondarySourceNode != null ) {
            node = getSecondarySourceNode();
        }

        return node;
    }


    /**
     * @return the m_tempFilterNode
     */
    protected Processor getFilterByIDForMerge() {
        return m_tempFilterNode;
    }


    /**
     * Process merge node to add relationships back to parent stream. Here
     * is the steps:
     *
     * 1. Add a new merge node to <parent>,
     * 2. Link the current parent source node and the final node of the
     * child into the newly created merge node.
     * 3. Use the merge node as the secondary source node of the parent.
     */
    protected void mergeBackToParent(XOMDataClass child)
        throws PredictiveServerException, IOException {

        if ( m_logger.isDebugEnabled() ) {
            m_logger.debug("XOMDataClass.mergeBackToParent.... ");
            m_logger.debug(
                "parent = " + this.getClassName() +
                " child = " + child.getClassName());
        }

        // Example: parent Order and child Line give the node name mrg_b2_Order_from_Line.
        String mergeBackFieldName = "mrg_b2_";
        mergeBackFieldName += this.getClassName();
        mergeBackFieldName += "_from_";
        mergeBackFieldName += child.getClassName();

        List<String> keyFields = new ArrayList<String>();
        // Keys are the child's parent-side names, copied into a fresh list. A null list on the
        // child throws NullPointerException here.
        keyFields.addAll(child.getParentIndexFieldNames());

        String joinType = "PartialOuter";

        // Create merge with parent node
        m_mergeBackToParentNode = m_nodeHelper.createMergeNode(
            mergeBackFieldName,
            keyFields,
            joinType
            );

        m_xpos = m_xpos + X_OFFSET;
        m_mergeBackToParentNode.setXYPosition(m_xpos, m_ypos);

        Processor
            childFinalNode = child.finalSourceNode,
            currentSourceNode = this.getPrimarySourceNode();

        // A child that has not recorded a final node contributes its secondary node instead. If
        // neither is set, the link below throws NullPointerException.
        if ( childFinalNode == null ) {
            childFinalNode = child.secondarySourceNode;
        }

        // Same choice as getSourceNode: the latest merge wins, so merging several children chains
        // each new merge onto the previous one.
        if ( this.getSecondarySourceNode() != null ) {
            currentSourceNode = this.getSecondarySourceNode();
        }

        m_nodeHelper.link(currentSourceNode.getID(),
            m_mergeBackToParentNode);

        m_nodeHelper.link(childFinalNode.getID(),
            m_mergeBackToParentNode);

        // The merge becomes this parent's secondary node, so the next child merge or later node
        // attaches after it.
        setSecondarySourceNode(m_mergeBackToParentNode);

    }


    public static String generateXOMDataExpression(
        BomClassType bomClass) {

        // Delegates building the expression text for the given class to XOMDataExpression.
        return XOMDataExpression.getXOMExpression(bomClass);
    }


    //
    // Condition that is true on the first record of each group of
    // equal index field values.
    //
    public
    static
    String generateSummarizeCondition(
        List<String> indexFieldNames) {

        StringBuilder sb = new StringBuilder();
        int countFieldNames = 0;

        // For ["id"] this yields "(@NULL(@OFFSET('id', -1)) or \n   @OFFSET('id', -1) /= 'id') \n".
        // An empty list yields an empty string. Several fields are joined by "or", each in
        // parentheses, so a change in any of them starts a group.
        for ( String idField : indexFieldNames ) {

            if ( countFieldNames > 0 ) {
                sb.append("\n or ");
            }

            sb.append("(@NULL(@OFFSET('")
                .append(idField)
                .append("', -1)) or \n");

            sb.append("   @OFFSET('")
                .append(idField)
                .append("', -1) /= '")
                .append(idField)
                .append("') \n");

            countFieldNames = countFieldNames + 1;
        }

        return sb.toString();
    }

    /**
     * Generate the aggregate expression
     *
     * @param indexFieldNames
     * @param xomFieldName
     * @return
     */
    public
    static
    String generateAggregateXOMExpression(
        List<String> indexFieldNames,
        String xomFieldName ) {

        // Example: for ["id"] and x the result is "if (@NULL(@OFFSET('id', 1)) or \n
        // @OFFSET('id', 1) /= 'id') \nthen \n   x\nelse \n   @OFFSET(x, 1) >< x\nendif".
        StringBuilder sb = new StringBuilder();
        sb.append("if ");

        int countFieldNames = 0;

        // This condition uses offset 1, the opposite direction to generateSummarizeCondition, and
        // joins the fields the same way. With an empty list nothing follows "if", so
        // indexFieldNames must not be empty.
        for ( String idField : indexFieldNames ) {

            if ( countFieldNames > 0 ) {
                sb.append("\n or ");
            }

            sb.append("(@NULL(@OFFSET('")
                .append(idField)
                .append("', 1)) or \n");

            sb.append("   @OFFSET('")
                .append(idField)
                .append("', 1) /= '")
                .append(idField)
                .append("') \n");

            countFieldNames = countFieldNames + 1;
        }

        // The then-branch restarts with the current record's own xomFieldName value. The
        // else-branch uses >< to join the value at offset 1 onto it. The xom field name is written
        // without quotes, unlike the index fields.
        sb.append("then \n");
        sb.append("   ").append(xomFieldName).append("\n");
        sb.append("else \n");
        sb.append("   @OFFSET(")
            .append(xomFieldName).append(", 1) >< ")
            .append(xomFieldName).append("\n");
        sb.append("endif");

        return sb.toString();
    }

    public
    XOMDataClass getParent() {
        return parent;
    }

    public
    void setParent(XOMDataClass parent) {
        this.parent = parent;
    }

    public
    String getClassName() {
        return className;
    }

    public
    void setClassName(String className) {
        this.className = className;
    }

    public BomClassType getBomClass() {
        return m_bomClass;
    }

    public void setBomClass(BomClassType bomClass) {
        m_bomClass = bomClass;
    }

    public Processor getPrimarySourceNode() {
        return primarySourceNode;
    }

    public void setPrimarySourceNode(Processor sourceNode) {
        this.primarySourceNode = sourceNode;
        // sourceNode must not be null, because its position is read at once to reset the layout
        // cursor.
        m_xpos = getPrimarySourceNode().getXPosition();
        m_ypos = getPrimarySourceNode().getYPosition();
    }

    public Processor getSecondarySourceNode() {
        return secondarySourceNode;
    }

    public void setSecondarySourceNode(Processor secondarySourceNode) {
        this.secondarySourceNode = secondarySourceNode;
    }

    public Processor getFinalSourceNode() {
        return finalSourceNode;
    }

    public void setFinalSourceNode(Processor finalSourceNode) {
        this.finalSourceNode = finalSourceNode;
    }

    public List<String> getIndexFieldNames() {
        return indexFieldNames;
    }

    public void setIndexFieldNames(List<String> indexFieldNames) {
        this.indexFieldNames = indexFieldNames;
    }


    /**
     * @return the parentIndexFieldNames
     */
    public List<String> getParentIndexFieldNames() {
        return parentIndexFieldNames;
    }


    /**
     * @param parentIndexFieldNames the parentIndexFieldNames to set
     */
    public void setParentIndexFieldNames(
        List<String> parentIndexFieldNames) {

        this.parentIndexFieldNames = parentIndexFieldNames;
    }


    public String getXomDataFieldName() {
        return xomDataFieldName;
    }

    public void setXomDataFieldName(String xomDataFieldName) {
        this.xomDataFieldName = xomDataFieldName;
    }

    public Map<String, String> getFieldMap2Attributes() {
        return m_fieldMap2Attributes;
    }

    public void setFieldMap2Attributes(Map<String, String> fieldMap2Attributes) {
        this.m_fieldMap2Attributes = fieldMap2Attributes;
    }

    public List<XOMDataClass> getChildren() {
        return children;
    }

    public void setChildren(List<XOMDataClass> children) {
        this.children = children;
    }

    // add child
    public void addChild(XOMDataClass child) {
        // Appends without checking for duplicates and does not set the child's parent; setParent
        // is a separate call.
        children.add(child);
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        sb.append("\t className = ").append(className).append("\n");
        sb.append("\t indexFieldNames = ").append(indexFieldNames).append("\n");
        sb.append("\t parent = ");
        // Prints only the parent's class name, not the parent's whole description; a missing
        // parent prints null.
        if ( parent == null ) {
            sb.append(parent);
        }
        else {
            sb.append(parent.className);
        }
        sb.append("\n");

        return sb.toString();
    }

}
