package com.qualara.adv.internal.derivedattr.binding;

import com.ibm.bdsl.runtime.DSLSemanticNode;
import com.qualara.adv.Copyright;
import com.qualara.adv.derivedattr.DerivedAttrException;
import com.qualara.adv.schema.jaxb.BomClassType;
import com.qualara.adv.schema.jaxb.DerivedMemberAttribute;
import com.qualara.adv.schema.jaxb.Relationship;
import com.qualara.adv.util.INameMapper;
import com.qualara.adv.util.NodeHelper;
import com.qualara.psapi.PredictiveServerException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

// SemanticElement models the semantic trees used in Business Rule Language expressions.
// A SemanticType indicates the type of object it is an instance of. The children
// are gathered and processed in order to build an expression. See class Condition and Argument for details.

// The following entities can appear in m_children:
//    CollectionElement - a collection, optionally filtered
//    BasicExpression - an expression resolved by ODM
//    Argument - an argument of an expression
//    Condition - an operator applied to its arguments
@Copyright("\r\n\r\nLicensed Materials - Property of Example Corp.\r\n\r\nExample Products: Example Services\r\n\r\n\u00a9 Copyright Example Corp. 2013, 2016\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Example Corp.\r\n\r\n")
abstract class SemanticElement {

	/**
	 * This is never null after construction. It holds either a list sized to the child count or an
	 * immutable empty list. Overrides of processChildren must assign it.
	 */
	protected List<SemanticElement> m_children; // a way to keep track of associated variable objects for processing
	/**
	 * This is not set here. Subclasses assign it.
	 */
	protected String m_name;

	// constructor that is invoked when new object is created
	protected SemanticElement(DSLSemanticNode entity, Collection<BomClassType> objects) throws DerivedAttrException  {
		// This runs before any subclass constructor body. Overrides must not rely on subclass
		// fields.
		processChildren(entity, objects);
	}

	protected void processChildren(DSLSemanticNode entity, Collection<BomClassType> objects) throws DerivedAttrException {
		int childCount = entity.getChildCount();
		if (childCount > 0) {
			// create an array list with one entry per child of the entity
			m_children = new ArrayList<SemanticElement>(childCount);
			for (int i = 0; i < childCount; i++) {
				processChild(entity.getChild(i), objects);
			}
			return;
		}
		// The empty list is immutable, so processChild must not be called on an element without
		// children.
		m_children = Collections.emptyList();
	}

	/**
	 * Node labels must match these constant names exactly, because valueOf is case-sensitive.
	 */
	public enum SemanticType {
		basicExpression, aggr, expr, filtered_collection,
		coll, condition, sub, arg0, arg1, arg2, min, max  
	}

	protected void processChild(DSLSemanticNode child, Collection<BomClassType> objects) throws DerivedAttrException {
		// get the child's label and see if it names a SemanticType
		SemanticType  semanticType = null;
		String className = child.getLabel();
		if (className != null) {
			// A label that is not a constant name is reported as an invalid expression element.
			try {
				semanticType = SemanticType.valueOf(className);
			}
			catch (Exception ex) {
				throw new DerivedAttrException("$$analyticdataview/InvalidExpressionElement", new String[]{className});
			}
		} else {
			// check if the child is actually a basic expression
			semanticType = SemanticType.coll;
			className = child.getName();
			if (className.startsWith("ilog.rules.brl.number") || className.startsWith("ilog.rules.brl.string")) {
				semanticType = SemanticType.basicExpression;
			}
		}

		// based on the child's SemanticType type, create the appropriate object
		switch (semanticType) {
			case basicExpression:
				m_children.add(new BasicExpression(child, objects));
				break;
			case filtered_collection:
					// Only the first two grandchildren are passed on; any further children are
					// ignored.
					m_children.add(new CollectionElement(child.getChild(0), child.getChild(1), objects));
					break;
			case coll:
					m_children.add(new CollectionElement(child, objects));
					break;
			case condition:
				m_children.add(new Condition(child, objects));
				break;
			case sub :
				// Operator names with a template become Conditions. Any other name becomes an
				// Argument.
				if (Condition.isOperator(child.getName())) {
					m_children.add(new Condition(child, objects));
				} else {
					m_children.add(new Argument(child, objects));
				}
				break;
			case min:
			case max:
			case arg0:
			case arg1:
			case arg2:
				m_children.add(new Argument(child, objects));
				break;
			// The labels aggr and expr end up here and throw IllegalStateException rather than
			// DerivedAttrException.
			default :  
				throw new IllegalStateException( "Unexpected Semantic Type: " + semanticType);
		}
	}

	/**
	 * Matches "package.Class", or just "Class" when the package is empty. The match is exact and
	 * the first one wins. No match throws ClassNotFound.
	 */
	protected BomClassType getBomClass(String className, Collection<BomClassType> objects) throws DerivedAttrException {
		for (BomClassType obj: objects) {
			String classNameModel = obj.getPackage();
			if (classNameModel.isEmpty()) {
				classNameModel = obj.getClassName();
			} else {
				classNameModel = classNameModel + '.' + obj.getClassName();
			}
			if (classNameModel.equals(className)) {
				return obj;
			}
		}
		throw new DerivedAttrException("$$analyticdataview/ClassNotFound", new String[]{className});
	}

	/**
	 * This recurses into the children in order, and leaf types override it to add their results.
	 */
	public void findRelationships(Collection<String> base, Collection<Relationship> result) {
		for (SemanticElement child: m_children) {
			child.findRelationships(base, result);
		}
	}


	/**
	 * Only types that can be emitted as nodes override this.
	 */
	public String insertAttribute(NodeHelper factory, List<String> baseInput, String connector, String outputAttr, INameMapper nameMapper) 
	throws PredictiveServerException, DerivedAttrException {
		throw new UnsupportedOperationException();
	}

	public String getExpression(INameMapper nameMapper) throws PredictiveServerException, DerivedAttrException {
		throw new UnsupportedOperationException();
	}

	public void findReferencedVariables(Map<String, Set<DerivedMemberAttribute>> map) {
		for (SemanticElement child: m_children) {
			child.findReferencedVariables(map);
		}
	}

	public void findLocalDirectReferences(List<String> result) {
		for (SemanticElement child: m_children) {
			child.findLocalDirectReferences(result);
		}
	}
	
	/**
	 * By default no converter node is added, and the input connector is passed through.
	 */
	public String addTypeConverter(NodeHelper factory, String name, String type, String connector, INameMapper nameMapper) 
			throws PredictiveServerException {
		return(connector);
	}
}
