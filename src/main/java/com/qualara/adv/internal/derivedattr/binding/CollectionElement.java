/*
 * Represents a collection, meaning a relationship member of a class, that Aggregate summarizes.
 * processChildren resolves the owning class and the member name. findRelationships must run before
 * getTargetTableId, which Aggregate uses for field names, returns anything but null.
 * insertAttribute first inserts the optional filter Condition's nodes, then an aggregate node
 * linked after them, so filtering comes before aggregation. The filter comes either from the
 * two-node constructor or from setFilter, which Aggregate uses for count expressions.
 */
package com.qualara.adv.internal.derivedattr.binding;

import com.ibm.bdsl.runtime.DSLSemanticNode;
import com.qualara.adv.Copyright;
import com.qualara.adv.derivedattr.DerivedAttrException;
import com.qualara.adv.schema.jaxb.BaseMemberAttribute;
import com.qualara.adv.schema.jaxb.BomClassType;
import com.qualara.adv.schema.jaxb.DerivedMemberAttribute;
import com.qualara.adv.schema.jaxb.Relationship;
import com.qualara.adv.util.INameMapper;
import com.qualara.adv.util.NodeHelper;
import com.qualara.psapi.PredictiveServerException;
import com.qualara.psapi.transform.Processor;

import ilog.rules.brl.brldf.IlrTypeInfo;
import ilog.rules.brl.util.IlrBRLVocUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of a collection reference
 */
@Copyright( value = "\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Collaboration and Deployment Services\r\n\r\n© Copyright IBM Corp. 2013, 2016\r\n\r\nUS Government Users "
        + "Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp." 
        + "\r\n\r\n" )
class CollectionElement extends SemanticElement
{
    /**
     * The class that owns the relationship member, not the table being summarized.
     */
    private BomClassType m_bomClass;
    
    // summarize from this table
    private String m_targetClazzId;

    // where filter condition
    private Condition m_filter = null;

    protected CollectionElement( DSLSemanticNode node, Collection< BomClassType > tables ) throws DerivedAttrException
    {
        super( node, tables );
    }

    /**
     * Builds the filter from its own node, separately from the collection node.
     */
    public CollectionElement( DSLSemanticNode node, DSLSemanticNode filterNode, Collection< BomClassType > tables ) throws DerivedAttrException
    {
        super( node, tables );
        m_filter = new Condition( filterNode, tables );
    }

    @Override
    protected void processChildren( DSLSemanticNode node, Collection< BomClassType > tables ) throws DerivedAttrException
    {
        // The node's child is the collection's type, not a semantic element, so there are no
        // children to walk.
        m_children = Collections.emptyList();
        // More than one child is rejected with an unchecked exception rather than a
        // DerivedAttrException.
        if ( node.getChildCount() > 1 )
        {
            throw new IllegalStateException();
        }
        if ( node.getChildCount() == 1 )
        {
            // With one child, the node names the member and the child's type gives the class.
            m_name = node.getName();
            IlrTypeInfo type = ( IlrTypeInfo ) node.getChild( 0 ).getValue();
            m_bomClass = getBomClass( IlrBRLVocUtil.getName( type.getConcept() ), tables );
        }
        else if ( node.getChildCount() == 0 )
        {
            // With no children, the member name comes from the parent and the class from this
            // node's concept.
            DSLSemanticNode parent = node.getParent();
            m_name = parent.getName();
            m_bomClass = getBomClass( IlrBRLVocUtil.getName( node.getConcept() ), tables );
        }
    }

    /**
     * Add the relationship referenced by this collection and record the
     * target class of that relationship.
     */
    @Override
    public void findRelationships(final Collection<String> ids, final Collection<Relationship> relationships)
    {
        // The relationship id is read from the base member whose name matches m_name.
        String relId = getRelationshipId();
        ids.add( relId );
        // The loop does not break, so when ids repeat the last match wins; with no match,
        // m_targetClazzId stays null.
        for( Relationship r : relationships )
        {
            if ( r.getId().equals( relId ) )
            {
                m_targetClazzId = r.getTargetClassId();
            }
        }
    }

    @Override
    public void findReferencedVariables( Map< String, Set< DerivedMemberAttribute > > variables )
    {
        // Only the filter contributes variables; the collection itself adds none.
        if ( m_filter != null )
        {
            m_filter.findReferencedVariables( variables );
        }
    }

    @Override
    public String insertAttribute( NodeHelper helper, List< String > baseAttributes, String parentUid, String attName, INameMapper mapper )
            throws PredictiveServerException, DerivedAttrException
    {
        // Without a filter, the aggregate node hangs directly off the parent.
        String filterUid = parentUid;
        if ( m_filter != null )
        {
            filterUid = m_filter.insertAttribute( helper, baseAttributes, parentUid, attName, mapper );
        }
        // Aggregate.insertAttribute adds its operation to the node whose id is returned here.
        Processor node = helper.createAggregateNode( "variable", null, baseAttributes );
        helper.link( filterUid, node );
        return node.getID();
    }

    /**
     * Loop through all members of this class and return ID for relationship,
     * otherwise return null
     * 
     */
    private String getRelationshipId()
    {
        // Only base members are searched, and the first name match wins.
        for ( BaseMemberAttribute att : m_bomClass.getBaseMemberAttribute() )
        {
            if ( att.getName().equals( m_name ) )
            {
                return att.getRelationshipId();
            }
        }
        return null;
    }

    /**
     * Get the target class ID of the referenced relationship
     */
    public String getTargetTableId()
    {
        // Null until findRelationships has matched the relationship id.
        return m_targetClazzId;
    }

    /**
     * Set the where filter condition
     */
    void setFilter( Condition filter )
    {
        // Replaces any filter the constructor set.
        m_filter = filter;
    }
}
