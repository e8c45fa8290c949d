package com.qualara.adv.internal.derivedattr.binding;

import com.ibm.bdsl.runtime.DSLSemanticNode;
import com.qualara.adv.Copyright;
import com.qualara.adv.derivedattr.DerivedAttrException;
import com.qualara.adv.schema.jaxb.BaseMemberAttribute;
import com.qualara.adv.schema.jaxb.BomClassType;
import com.qualara.adv.schema.jaxb.DerivedMemberAttribute;
import com.qualara.adv.util.INameMapper;
import com.qualara.adv.util.NodeHelper;
import com.qualara.psapi.PredictiveServerException;
import com.qualara.psapi.transform.Processor;

import ilog.rules.brl.util.IlrBRLVocUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the 'average/minimum/maximum/count/total(collection)' expression.
 */
@Copyright( value = "\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Collaboration and Deployment Services\r\n\r\n© Copyright IBM Corp. 2014, 2016\r\n\r\nUS Government Users "
+ "Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp."
+ "\r\n\r\n" )
class Aggregate extends SemanticElement
{
    /**
     * Maps each aggregate keyword to the PSAPI aggregate function name. A keyword missing here
     * makes insertAttribute throw, and the mapped name is also the suffix addTypeConverter appends
     * to the field name.
     */
    private static final HashMap< String, String > ILOG_PSAPI_AGG_MAP = new HashMap<>();
    static
    {
        ILOG_PSAPI_AGG_MAP.put( "average", "Mean" );
        ILOG_PSAPI_AGG_MAP.put( "minimum", "Min" );
        ILOG_PSAPI_AGG_MAP.put( "maximum", "Max" );
        ILOG_PSAPI_AGG_MAP.put( "count", "Count" );
        ILOG_PSAPI_AGG_MAP.put( "total", "Sum" );
    }
    
    /*
     * Used for creating aggregate node
     */
    private String m_aggType;
    private String m_aggField;
    
    // store class/attribute that needs to be deployed - for use in findReferencedVariables
    private BomClassType m_varReferenceClass;
    private DerivedMemberAttribute m_varReferenceAttribute;
    
    /**
     * Constructor
     * 
     * @param node
     *            the semantic node
     * @param tables
     *            a list of available tables for this AV
     * 
     * @throws DerivedAttrException
     */
    public Aggregate( DSLSemanticNode node, Collection< BomClassType > tables ) throws DerivedAttrException
    {
        super( node, tables );
        // the aggregate type follows a 10-character prefix in the parent node name
        m_aggType = node.getParent().getName().substring( 10 );
        m_name = node.getName();
        BomClassType bomClass = null;
        try
        {
            // If the fallback lookup in the catch also fails, its DerivedAttrException propagates
            // out of the constructor.
            bomClass = getBomClass( IlrBRLVocUtil.getName( node.getChild( 0 ).getConcept() ), tables );
        }
        catch( DerivedAttrException e )
        {
            // fall back to the concept one level deeper
            bomClass = getBomClass( IlrBRLVocUtil.getName( node.getChild( 0 ).getChild( 0 ).getConcept() ), tables );
        }
        
        // When the aggregated field is not a derived attribute of the class,
        // m_varReferenceAttribute stays null and findReferencedVariables adds nothing for it.
        if ( !"count".equals( m_aggType ) )
        {
            m_aggField = node.getName();
            // save class/attribute so it can be deployed, i.e. findReferencedVariables is called
            // note: count aggregates must ignore intervals in the collection, so use default field 
            // (determined in chooseOneName)
            for ( DerivedMemberAttribute mbr : bomClass.getDerivedMemberAttribute() )
            {
                // Only the first derived attribute with a matching name is recorded.
                if ( mbr.getName().equals( m_aggField ) )
                {
                    m_varReferenceClass = bomClass;
                    m_varReferenceAttribute = mbr;
                    break;
                }
            }
        }
        else
        {
            // Returns null when the class has no non-collection base attribute.
            m_aggField = chooseOneName( bomClass );
            // Two children means a collection plus a filter. Both casts assume child 0 is a
            // CollectionElement and child 1 a Condition. After the move, m_children holds only the
            // collection, and the filter is inserted and searched through the CollectionElement.
            if ( node.getChildCount() == 2 )
            {
                // has filter: move the condition onto the collection element
                Condition filter = ( Condition ) m_children.remove( 1 );
                ( ( CollectionElement ) m_children.get( 0 ) ).setFilter( filter );
            }
        }
    }
    
    /**
     * Build all nodes and links for this expression
     * This method will be invoked recursively.
     * 
     * @param helper
     *            A {@link NodeHelper} object
     * @param baseAttributes
     *            A list of available base attributes in AV's model
     * @param parentUid
     *            The unique ID of the parent node
     * @param attrName
     *            The name of the derived attribute
     * @param mapper
     *            A {@link INameMapper} object
     * @return The node ID for the last inserted node
     * @throws DerivedAttrException
     * @throws PredictiveServerException
     */
    @Override
    public String insertAttribute( NodeHelper helper, List< String > baseAttributes, String parentUid, String attrName,
            INameMapper mapper ) throws PredictiveServerException, DerivedAttrException
    {
        // The child inserts its filter and aggregate nodes first. The returned id is the node the
        // aggregate operation is attached to, so this call must come before addAggregateOperation.
        String uid = m_children.get( 0 ).insertAttribute( helper, baseAttributes, parentUid, attrName, mapper );
        // The keyword is validated only here, after the child nodes have already been added to the
        // helper.
        String aggType = ILOG_PSAPI_AGG_MAP.get( m_aggType );
        if ( aggType == null )
        {
            throw new DerivedAttrException("$$analyticdataview/InvalidExpressionElement", new String[] { m_aggType });
        }
        // Set by CollectionElement.findRelationships; it is null if that has not found the
        // relationship.
        String fromId = ( ( CollectionElement ) m_children.get( 0 ) ).getTargetTableId();
        helper.addAggregateOperation( uid, mapper.getFieldName( fromId, m_aggField ), aggType );
        return uid;
    }

    /**
     * Add a type conversion node for the aggregated field
     * 
     * @param helper
     *            A {@link NodeHelper} object
     * @param name
     *            The name of the derive attribute
     * @param type
     *            The derive type
     * @param parentUid
     *            The node ID of the parent node
     * @param mapper
     *            A {@link INameMapper} object
     * @return The node ID for the last inserted node
     * @throws PredictiveServerException
     */
    @Override
    public String addTypeConverter( NodeHelper helper, String name, String type, String parentUid, INameMapper mapper ) throws PredictiveServerException
    {
        // The name is the mapped field plus '_' plus the PSAPI function, e.g. mapped field
        // "amount" with "average" gives "amount_Mean". An unmapped type yields the suffix "null".
        String aggField = mapper.getFieldName( ( ( CollectionElement ) m_children.get( 0 ) ).getTargetTableId(),
                m_aggField ) + '_' + ILOG_PSAPI_AGG_MAP.get( m_aggType );
        Processor node = helper.createConvertNode( name, type, aggField );
        helper.link( parentUid, node );
        return node.getID();
    }

    @Override
    public void findLocalDirectReferences( List< String > usedAttributes )
    {
        // nothing to do
    }

    /**
     * Adds the aggregated derived attribute under its class id, creating that class's set on first
     * use.
     */
    @Override
    public void findReferencedVariables( Map< String, Set< DerivedMemberAttribute > > variables )
    {
        super.findReferencedVariables( variables );
        if ( m_varReferenceAttribute != null )
        {
            String clazzId = m_varReferenceClass.getClassId();
            Set< DerivedMemberAttribute > set = variables.get( clazzId );
            if ( set == null )
            {
                set = new HashSet< >();
                variables.put( clazzId, set );
            }
            set.add( m_varReferenceAttribute );
        }
    }
    
    @Override
    public String getExpression( INameMapper mapper ) throws PredictiveServerException, DerivedAttrException
    {
        // Returns the quoted node name, not a mapped field name.
        return NodeHelper.enquote( m_name, "'" );
    }

    /*
     * This method chooses one attribute name to perform counts for a Count() aggregation on a bin list.
     * Otherwise the count will always be for each interval.
     */
    private String chooseOneName( BomClassType bomClass )
    {
        // Picks the first non-collection base attribute; stays null when every attribute is a
        // collection or there are none.
        String key = null;
        for( BaseMemberAttribute att : bomClass.getBaseMemberAttribute() )
        {
            if ( !att.isCollection() )
            {
                key = att.getName();
                break;
            }
        }
        return key;
    }
}
