/*
 * Builds a tree of XOMDataClass objects from an analytic data view, then turns that tree into
 * stream processors. buildXOMData starts at the datasource's class and follows each collection
 * attribute through its relationship to the target class, recursing until no unvisited target
 * remains. The visited set m_XomClazzIDs keeps each class ID to one node in the tree. m_ads and
 * m_datasource are set by buildXOMData and read later by generateFieldMap2Attributes, so
 * buildXOMData must run before any traversal helper. processClassHierarchy then walks the finished
 * tree depth first, merging parent and child data before each class generates its own stream.
 */
package com.qualara.adv.util;

import com.qualara.adv.Copyright;
import com.qualara.adv.schema.jaxb.AccessPlan;
import com.qualara.adv.schema.jaxb.AnalyticDataView;
import com.qualara.adv.schema.jaxb.BaseMemberAttribute;
import com.qualara.adv.schema.jaxb.BomClassType;
import com.qualara.adv.schema.jaxb.BomEntry;
import com.qualara.adv.schema.jaxb.DataBranch;
import com.qualara.adv.schema.jaxb.DataModel;
import com.qualara.adv.schema.jaxb.DataSource;
import com.qualara.adv.schema.jaxb.FieldToAttributeMapping;
import com.qualara.adv.schema.jaxb.Relationship;
import com.qualara.psapi.PredictiveServerException;
import com.qualara.psapi.core.OwnerException;
import com.qualara.psapi.core.PropertyFactory;
import com.qualara.psapi.session.Session;
import com.qualara.psapi.transform.Processor;
import com.qualara.psapi.transform.ProcessorDiagram;
import com.qualara.psapi.transform.ProcessorFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Holds the lookups needed to map data-model class IDs to stream processors while the class tree
 * is built.
 */
@Copyright("\r\n\r\nLicensed Materials - Property of Example Vendor\r\n\r\nExample Products: Example Suite\r\n\r\n\u00a9 Copyright Example Vendor Corp. 2013, 2016\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Example Vendor Corp.\r\n\r\n")
class XOMDataClassHierarchy {

    private static Logger m_logger = Logger.getLogger(XOMDataClassHierarchy.class);

    /**
     * Maps a data-model class ID to the ID of its processor in the stream; getNodeForClass reads
     * it.
     */
    Map<String, String> m_classNodeIdMap = null;
    NodeHelper m_nodeHelper = null;
    Session m_session = null;
    /**
     * Becomes the XOM field name of the top-level class only; each child class takes its
     * relationship name instead.
     */
    String m_xomDataFieldName = null;
    protected PropertyFactory m_propertyFactory;
    protected ProcessorFactory m_processorFactory;
    protected AnalyticDataView m_ads;
    protected DataSource m_datasource;

    /**
     * Class IDs already placed in the tree. Entries are never removed, so a second buildXOMData
     * call on the same instance treats earlier classes as visited.
     */
    protected Set<String>  m_XomClazzIDs = new HashSet<String>();

    /**
     * Both factories are taken from the session and the node helper's stream at construction.
     */
    public XOMDataClassHierarchy(Map<String, String> classNodeIdMap, NodeHelper nodeHelper,
            Session session, String xomDataFieldName) {
        m_classNodeIdMap = classNodeIdMap;
        m_nodeHelper = nodeHelper;
        m_session = session;
        m_xomDataFieldName = xomDataFieldName;

        m_propertyFactory = m_session.getPropertyFactory();
        ProcessorDiagram pstream = nodeHelper.getStream();
        m_processorFactory = pstream.getProcessorFactory();

    }

    /**
     * The order of steps matters: the source filter comes first, then data from the parent is
     * merged in, then every child is processed and merged back, and only then is this class's XOM
     * stream generated, so it sees all its children's data.
     */
    public static void processClassHierarchy(XOMDataClass xomDataClass)
            throws PredictiveServerException, IOException {
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("");
            m_logger.debug("processClassHierarchy for class = " + xomDataClass.getClassName());
            m_logger.debug("className = " + xomDataClass.getClassName());

            m_logger.debug("indexFieldNames = " + xomDataClass.getIndexFieldNames());
        }

        xomDataClass.generateSourceFilter();

        // The top-level class built by startTraversal never gets a parent, so it skips this merge.
        if (xomDataClass.getParent() != null) {
            m_logger.debug("merge parent " + xomDataClass.getParent().getClassName() + " and child "
                    + xomDataClass.getClassName());
            xomDataClass.generateMergeToChild();

        }

        if (xomDataClass.getChildren() != null) {
            m_logger.debug("processing children....");
            for (XOMDataClass child : xomDataClass.getChildren()) {
                // process children
                processClassHierarchy(child);

                // merge to parent
                m_logger.debug("merge back to parent " + xomDataClass.getClassName()
                        + " from child " + child.getClassName());
                // For classes built by traverseObjects, child.getParent() is the class being
                // processed here.
                XOMDataClass parentClass = child.getParent();
                parentClass.mergeBackToParent(child);
            }
        }

        m_logger.debug("generate XOMData for " + xomDataClass.getClassName());
        xomDataClass.generateXOMDataStream();

    }

    /**
     * The top class is marked visited before traversal so that a relationship pointing back to it
     * creates no child.
     */
    public XOMDataClass buildXOMData(AnalyticDataView ads, DataSource datasource) {
        m_logger.debug("start building xomData...");

        // get all child classes
        m_ads = ads;
        m_datasource = datasource;

        String topLevelClassID = datasource.getClassId();

        m_XomClazzIDs.add(topLevelClassID);

        XOMDataClass topLevelClass = startTraversal(ads, topLevelClassID);
        return topLevelClass;
    }

    /**
     * If no BOM class matches classId, findBomClassById returns null and the setClassName call
     * throws NullPointerException.
     */
    private XOMDataClass startTraversal(AnalyticDataView ads, String classId) {
        BomClassType bomClass = findBomClassById(ads, classId);
        XOMDataClass parentClass = new XOMDataClassTopLevel(m_nodeHelper, m_xomDataFieldName);

        // set the className
        parentClass.setClassName(bomClass.getClassName());
        parentClass.setBomClass(bomClass);

        Processor node = getNodeForClass(classId);
        parentClass.setPrimarySourceNode(node);
        parentClass.setFieldMap2Attributes(generateFieldMap2Attributes(bomClass));

        traverseClazz4Collections(ads, bomClass, parentClass);

        return parentClass;
    }

    /**
     * Returns the first predecessor (input 0) of the class's mapped processor, i.e. the node
     * feeding it. If that lookup throws OwnerException, the mapped node itself is returned. If no
     * processor is found, the result is null.
     */
    private Processor getNodeForClass(String clazzID) {

        String nodeid = m_classNodeIdMap.get(clazzID);
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("nodeid = " + nodeid);
        }
        Processor node = m_nodeHelper.getStream().findProcessorForID(nodeid);
        if (node != null) {

            try {
                node = m_nodeHelper.getStream().predecessorAt(node, 0);
            } catch (OwnerException ex) {
               m_logger.debug("Error getting class node", ex);
            }
        }
        return node;

    }

    /**
     * A child is created and linked only when a source node exists. Otherwise null is returned,
     * yet the caller has already marked the class visited, so it is never tried again and its own
     * collections are not followed.
     */
    private XOMDataClass traverseObjects(AnalyticDataView ads, String clazzID, XOMDataClass parent) {

        BomClassType bomClass = findBomClassById(ads, clazzID);

        XOMDataClass childClass = null;

        Processor node = getNodeForClass(clazzID);
        if (node != null) {
            childClass = new XOMDataClassChild(m_nodeHelper);
            childClass.setClassName(bomClass.getClassName());
            childClass.setPrimarySourceNode(node);
            childClass.setParent(parent);
            childClass.setBomClass(bomClass);

            childClass.setFieldMap2Attributes(generateFieldMap2Attributes(bomClass));

            parent.addChild(childClass);

            traverseClazz4Collections(ads, bomClass, childClass);
        }

        return childClass;

    }

    /**
     * Only collection attributes lead to child classes; each one is resolved through its
     * relationship ID.
     */
    private void traverseClazz4Collections(AnalyticDataView ads, BomClassType bomClass,
            XOMDataClass parentClass) {

        if (m_logger.isDebugEnabled()) {
            m_logger.debug("traverseClazz4Collections for clazz name = " + bomClass.getClassName());
        }

        // for each attribute, check for collection, then get the relationshipID then get the
        // attributeID
        for (BaseMemberAttribute attr : bomClass.getBaseMemberAttribute()) {

            String attrName = attr.getName();
            String attrType = attr.getType();

            if (attr.isCollection()) {
                String relpID = attr.getRelationshipId();

                if (m_logger.isDebugEnabled()) {
                    m_logger.debug("\t attrName=" + attrName);
                    m_logger.debug("\t attrType=" + attrType);
                    m_logger.debug("\t\t relpID=" + relpID);
                }
                // traverse relationships on the parent
                traverseRelationships(ads, bomClass, parentClass, relpID);
            }
        }
    }

    /**
     * Finds the first relationship whose ID matches parentRelpID and stops there. Example:
     * relationship "orders" from Customer(id) to Order(customerId) gives the parent index [id] and
     * a child named "orders" with index [customerId] and parent index [id].
     */
    private void traverseRelationships(AnalyticDataView ads, BomClassType parentBomClass, XOMDataClass parentClass, String parentRelpID) {

        List<Relationship> relationships = ads.getDataModel().getRelationship();

        for (Relationship relp : relationships) {
            String relpName = relp.getName();
            String relpID = relp.getId();
            String srcClazzID = relp.getSrcClassId();
            String tgtClazzID = relp.getTargetClassId();

            if (parentRelpID.equals(relpID)) {
                if (m_logger.isDebugEnabled()) {
                    m_logger.debug("\t relpName=" + relpName);
                    m_logger.debug("\t relpID  =" + relpID);

                    m_logger.debug("\t\t srcClazzID=" + srcClazzID);
                    m_logger.debug("\t\t srcAttrs=" + relp.getSrcAttributeId());
                    m_logger.debug("\t\t srcCard=" + relp.getSrcCardinality());
                    m_logger.debug("\t\t tgtClazzID=" + tgtClazzID);
                    m_logger.debug("\t\t tgtAttrs=" + relp.getTargetAttributeId());
                    m_logger.debug("\t\t tgtCard=" + relp.getTargetCardinality());
                }

                List<String> parentAttrNames = convertRelpAttrIDsToNames(parentBomClass, relp.getSrcAttributeId());
                m_logger.debug(parentAttrNames);
                parentClass.setIndexFieldNames(parentAttrNames);

                // The ID is added before recursing, so a cycle in the relationships ends here
                // instead of looping.
                if (!m_XomClazzIDs.contains(tgtClazzID)) {
                    m_XomClazzIDs.add(tgtClazzID);
                    XOMDataClass childClass = traverseObjects(ads, tgtClazzID, parentClass);
                    if (childClass != null) {
                        // should only have one relp here
                        childClass.setXomDataFieldName(relpName);

                        BomClassType targetBomClass = findBomClassById(ads, tgtClazzID);
                        List<String> childAttrNames = convertRelpAttrIDsToNames(targetBomClass, relp.getTargetAttributeId());
                        m_logger.debug(childAttrNames);

                        childClass.setIndexFieldNames(childAttrNames);
                        childClass.setParentIndexFieldNames(parentAttrNames);

                    }

                }

                break;
            }

        }

    }

    /**
     * Finds the access plan that holds the current datasource, then that plan's first datasource
     * whose class ID matches case-insensitively. It maps attribute name to field name. If nothing
     * matches, the map is empty. An attribute ID unknown to the class gives a null key, and later
     * duplicate names overwrite earlier ones.
     */
    private Map<String, String> generateFieldMap2Attributes(BomClassType bomClass) {

        Map<String, String> fieldMap2Attributes = new HashMap<String, String>();

        m_logger.debug("generateFieldMap2Attributes... ");
        m_logger.debug("class name = " + bomClass.getClassName());
        m_logger.debug("class id   = " + bomClass.getClassId());

        // getAccessPlan returns null when no plan holds m_datasource, and the next line then
        // throws NullPointerException.
        AccessPlan accessPlan = getAccessPlan(m_datasource);
        List<DataSource> datasources = accessPlan.getDataSource();
        for (DataSource datasource : datasources) {
            // datasource for this class
            if (datasource.getClassId().equalsIgnoreCase(bomClass.getClassId())) {

                DataBranch databranch = datasource.getDataBranch();

                List<FieldToAttributeMapping> field2Attrs = databranch.getFieldToAttributeMapping();
                for (FieldToAttributeMapping field2Attr : field2Attrs) {
                    String fieldName = field2Attr.getField();
                    String attrID = field2Attr.getAttributeId();
                    String attributeName = getAttributeName(bomClass, attrID);
                    if (m_logger.isDebugEnabled()) {
                        m_logger.debug("fieldName = " + fieldName);
                        m_logger.debug("\t attrID = " + attrID);
                        m_logger.debug("\t attributeName = " + attributeName);
                    }

                    fieldMap2Attributes.put(attributeName, fieldName);

                }
                break;
            }
        }

        return fieldMap2Attributes;
    }

    /**
     * Compares with DataSource.equals and returns the first plan that contains a match.
     */
    private AccessPlan getAccessPlan(DataSource dataSource) {

        for (AccessPlan ap : m_ads.getAccessPlan()) {
            for (DataSource ds : ap.getDataSource()) {
                if (ds.equals(dataSource)) {
                    return ap;
                }
            }
        }

        return null;
    }

    /**
     * Linear search by attribute ID. Returns null when the ID is absent.
     */
    private String getAttributeName(BomClassType bomClass, String attributeID) {
        String attributeName = null;

        List<BaseMemberAttribute> attributes = bomClass.getBaseMemberAttribute();

        for (BaseMemberAttribute attr : attributes) {
            if (attr.getId().equals(attributeID)) {
                attributeName = attr.getName();
                break;
            }
        }

        return attributeName;
    }

    /**
     * The break leaves only the inner loop, so the scan goes on through later BOM entries, and a
     * later class with the same ID replaces an earlier match. Every scanned class is logged at
     * debug level.
     */
    private BomClassType findBomClassById(AnalyticDataView ads, String selectClazzID) {
        BomClassType bomClass = null;
        DataModel dataModel = ads.getDataModel();

        List<BomEntry> bomEntries = dataModel.getBomEntry();
        for (BomEntry bomEntry : bomEntries) {
            for (BomClassType searchBomClass : bomEntry.getBomClass()) {
                String clazzName = searchBomClass.getClassName();
                String clazzID = searchBomClass.getClassId();
                m_logger.debug("clazzName = " + clazzName);
                m_logger.debug("clazzID = " + clazzID);

                if (clazzID.equals(selectClazzID)) {
                    if (m_logger.isDebugEnabled()) {
                        m_logger.debug("found clazz ID: ");
                        m_logger.debug("clazzName = " + clazzName);
                        m_logger.debug("clazzID = " + clazzID);
                    }
                    bomClass = searchBomClass;
                    break;
                }

            }

        }

        return bomClass;

    }

    /**
     * The result keeps the input's order and length; unknown IDs become null entries.
     */
    private List<String> convertRelpAttrIDsToNames(BomClassType bomClass, List<String> relpAttrIDs) {
        List<String> relpAttrNames = new ArrayList<String>();
        for (String attrID : relpAttrIDs) {
            relpAttrNames.add(findAttributeName(bomClass, attrID));
        }

        return relpAttrNames;

    }

    private String findAttributeName(BomClassType bomClass, String attributeID) {
        List<BaseMemberAttribute> memberAttrs = bomClass.getBaseMemberAttribute();
        for (BaseMemberAttribute bma : memberAttrs) {
            if (bma.getId().equals(attributeID)) {
                return bma.getName();
            }
        }

        return null;
    }

}
