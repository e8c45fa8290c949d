/*
 * Represents a reference to one attribute of a class. The constructor resolves the class from the
 * concept in the node's IlrTypeInfo value and takes the attribute name from the parent node.
 * getExpression maps the class id and name to a field name and single-quotes it. Both reference
 * finders report the attribute only when it is a derived member of that class; base attributes are
 * not reported.
 */
package com.qualara.adv.internal.derivedattr.binding;

import com.ibm.bdsl.runtime.DSLSemanticNode;
import com.qualara.adv.Copyright;
import com.qualara.adv.derivedattr.DerivedAttrException;
import com.qualara.adv.schema.jaxb.BomClassType;
import com.qualara.adv.schema.jaxb.DerivedMemberAttribute;
import com.qualara.adv.util.INameMapper;
import com.qualara.adv.util.NodeHelper;
import com.qualara.psapi.PredictiveServerException;

import ilog.rules.brl.brldf.IlrTypeInfo;
import ilog.rules.brl.util.IlrBRLVocUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of an attribute reference
 */
@Copyright( value = "\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Collaboration and Deployment Services\r\n\r\n© Copyright IBM Corp. 2014, 2016\r\n\r\nUS Government Users "
        + "Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp." 
        + "\r\n\r\n" )
class AttributeElement extends SemanticElement
{
    /*
     * Class object from referenced class
     */
    BomClassType m_bomClass;
    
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
    public AttributeElement( DSLSemanticNode node, Collection< BomClassType > tables ) throws DerivedAttrException
    {
        super( node, tables );

        // The node value must be an IlrTypeInfo; Argument creates this element only in that case.
        String className = IlrBRLVocUtil.getName( ( ( IlrTypeInfo ) node.getValue() ).getConcept() );
        m_bomClass = getBomClass( className, tables );
        // The name comes from the parent because this node carries the type, not the attribute
        // name.
        m_name = node.getParent().getName();
    }
    
    @Override
    public String getExpression( INameMapper mapper ) throws PredictiveServerException, DerivedAttrException
    {
        String attName = mapper.getFieldName( m_bomClass.getClassId(), m_name );
        return NodeHelper.enquote( attName, "'" );
    }
    
    @Override
    public void findReferencedVariables( Map< String, Set< DerivedMemberAttribute > > variables )
    {
        // Only the first derived member with a matching name is recorded, and base members are
        // ignored.
        for ( DerivedMemberAttribute mbr : m_bomClass.getDerivedMemberAttribute() )
        {
            if ( mbr.getName().equals( m_name ) )
            {
                String clazzId = m_bomClass.getClassId();
                // The set for a class id is created on first use and shared by later references to
                // the same class.
                Set< DerivedMemberAttribute > set = variables.get( clazzId );
                if ( set == null )
                {
                    set = new HashSet< >();
                    variables.put( clazzId, set );
                }
                set.add( mbr );
                break;
            }
        }
    }

    @Override
    public void findLocalDirectReferences( List< String > usedAttributes )
    {
        // check if this is a derived attribute and if so, add it to the direct references
        for ( DerivedMemberAttribute mbr : m_bomClass.getDerivedMemberAttribute() )
        {
            if ( mbr.getName().equals( m_name ) )
            {
                // Only the bare name is added, so same-named attributes in different classes are
                // not told apart here.
                usedAttributes.add( m_name );
                break;
            }
        }
    }
}
