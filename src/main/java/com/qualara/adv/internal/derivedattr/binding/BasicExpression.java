/*
 * Wraps a whole expression in exactly one child, a Condition for an operator node and an Argument
 * otherwise, and renders it through that child. insertAttribute turns the full expression string
 * into a single derive node named after the attribute and links it under parentUid.
 * addTypeConverter sets the storage type on an existing node instead of adding a convert node,
 * unlike Aggregate, which creates one.
 */
package com.qualara.adv.internal.derivedattr.binding;

import com.ibm.bdsl.runtime.DSLSemanticNode;
import com.qualara.adv.Copyright;
import com.qualara.adv.derivedattr.DerivedAttrException;
import com.qualara.adv.schema.jaxb.BomClassType;
import com.qualara.adv.util.INameMapper;
import com.qualara.adv.util.NodeHelper;
import com.qualara.psapi.PredictiveServerException;
import com.qualara.psapi.transform.Processor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of a top-level expression.
 */
@Copyright( value = "\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Collaboration and Deployment Services\r\n\r\n© Copyright IBM Corp. 2015, 2016\r\n\r\nUS Government Users "
        + "Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp." 
        + "\r\n\r\n" )
class BasicExpression extends SemanticElement
{
    protected BasicExpression( DSLSemanticNode node, Collection< BomClassType > tables ) throws DerivedAttrException
    {
        super( node, tables );
    }

    @Override
    protected void processChildren( DSLSemanticNode node, Collection< BomClassType > tables ) throws DerivedAttrException
    {
        // The same operator test as Argument's, so a top-level operator starts a Condition tree.
        if ( Condition.isOperator( node.getName() ) )
        {
            m_children = Collections.singletonList( new Condition( node, tables ) );
        }
        else
        {
            m_children = Collections.singletonList( new Argument( node, tables ) );
        }        
    }

    @Override
    public String getExpression( INameMapper mapper ) throws PredictiveServerException, DerivedAttrException
    {
        return m_children.get( 0 ).getExpression( mapper );
    }

    @Override
    public String insertAttribute( NodeHelper helper, List< String > baseAttributes, String parentUid, String attName, INameMapper mapper )
            throws PredictiveServerException, DerivedAttrException
    {
        // The complete expression text is built before any node exists, so any expression error is
        // thrown before the derive node is created.
        String expression = getExpression( mapper );
        Processor node = helper.createDeriveNode( attName, expression );
        // The new node's id is returned so that later steps link after it.
        helper.link( parentUid, node );
        return node.getID();
    }

    @Override
    public String addTypeConverter( NodeHelper helper, String name, String type, String parentUid, INameMapper mapper ) throws PredictiveServerException
    {
        // Sets the type on the node given by parentUid rather than creating a convert node.
        return helper.setDerivedFormulaStorageType( parentUid, type ).getID();
    }
}
