/*
 * Holds the single expression that defines a derived variable, either a basic expression or an
 * aggregate. The base constructor calls the overridden processChildren, which stores that
 * expression as the only entry of m_children. isAggregate, insertAttribute and addTypeConverter
 * all work on that entry.
 */
package com.qualara.adv.internal.derivedattr.binding;

import com.ibm.bdsl.runtime.DSLSemanticNode;
import com.qualara.adv.Copyright;
import com.qualara.adv.derivedattr.DerivedAttrException;
import com.qualara.adv.schema.jaxb.BomClassType;
import com.qualara.adv.util.INameMapper;
import com.qualara.adv.util.NodeHelper;
import com.qualara.psapi.PredictiveServerException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

// A VariableDeclaration wraps a single expression: either a basic expression
// or an aggregate expression.

@Copyright("\r\n\r\nLicensed Materials - Property of Example Corp.\r\n\r\nExample Products: Example Services\r\n\r\n\u00a9 Copyright Example Corp. 2013, 2016\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Example Corp.\r\n\r\n")
public class VariableDeclaration extends SemanticElement {

	public VariableDeclaration(DSLSemanticNode entity, Collection<BomClassType> objects) 
	throws DerivedAttrException  {
		super(entity, objects);
	}

	// returns true if the return type is aggregate or false for basicExpression
	public boolean isAggregate() {
		// processChildren stores exactly one element, so index 0 exists once construction has
		// succeeded.
		if (m_children.get(0) instanceof Aggregate) {
			return true;
		}
		return false;
	}

	@Override
	protected void processChildren(DSLSemanticNode entity, 
			Collection<BomClassType> objects) 
	throws DerivedAttrException {
		// A declaration node must have exactly one child; any other count fails construction.
		if (entity.getChildCount()  != 1) {
			throw new IllegalStateException();
		}
		DSLSemanticNode child = entity.getChild(0);
		// The expression sits at the first child of the first child of that child.
		DSLSemanticNode expression = child.getChild(0).getChild(0);
		// Only this name selects BasicExpression; every other name is built as an Aggregate.
		if ("basicExpressions.basicExpression".equals(child.getName())) {
			m_children = Collections.singletonList(new BasicExpression(expression, objects));
		} else {
			m_children = Collections.singletonList(new Aggregate(expression, objects));
		}
	}

	public String insertAttribute(NodeHelper factory, 
			List<String> baseInput, 
			String connector, 
			String outputAttr,
			INameMapper nameMapper) 
	throws PredictiveServerException, DerivedAttrException {
		// Returns whatever node ID the wrapped expression returns, so the caller links after that
		// node.
		return(m_children.get(0).insertAttribute(factory, baseInput, connector, outputAttr, nameMapper));
	}
	
	public String addTypeConverter(NodeHelper factory, String name, String type, String connector, INameMapper nameMapper) 
		throws PredictiveServerException{
		return(m_children.get(0).addTypeConverter(factory, name, type, connector, nameMapper));
	}

}
