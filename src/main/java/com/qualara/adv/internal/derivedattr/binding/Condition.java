/*
 * Turns one operator node of a business-rule expression tree into a text expression for a Select
 * node. The static table maps each operator name to a template whose {0}, {1} and {2} slots take
 * the expressions of the node's children in order. getExpression fills the template by recursing
 * into those children, and insertAttribute wraps the result in a new Select node linked after a
 * given node. The operator name is read from the DSL node after the base constructor has built the
 * children, and it is checked against the table only when the expression is requested.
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
import com.qualara.util.text.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

// A condition is an ODM expression tree node built from an operator and its arguments.
// The operator is stored in m_name and maps to an expression template in OPERATOR.

@Copyright("\r\n\r\nLicensed Materials - Property of Example Corp.\r\n\r\nExample Products: Example Services\r\n\r\n\u00a9 Copyright Example Corp. 2013, 2016\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Example Corp.\r\n\r\n")
class Condition extends SemanticElement {
	
	/**
	 * Keys are operator names as they appear on DSL nodes; values are templates whose slot numbers
	 * index the children, so a template may use a slot twice or take the slots out of order.
	 */
	private static final HashMap<String, String> OPERATOR;
	
	static {
		// The initial capacity is well above the number of entries put below, so the map does not
		// resize while it is being filled.
		OPERATOR = new HashMap<String, String>(128);
		OPERATOR.put("ilog.rules.brl.boolean_and_boolean", "({0} and {1})");
		OPERATOR.put("ilog.rules.brl.boolean_or_boolean", "({0} or {1})");
		OPERATOR.put("ilog.rules.brl.boolean_not", "not({0})");
		// The Boolean constants take no arguments and become comparisons of a constant with
		// itself, giving a fixed true or false result.
		OPERATOR.put("ilog.rules.brl.Boolean/TRUE", "(0 = 0)");
		OPERATOR.put("ilog.rules.brl.Boolean/FALSE", "(0 /= 0)");
		OPERATOR.put("ilog.rules.brl.object_is_object", "({0} = {1})");
		OPERATOR.put("ilog.rules.brl.object_isNot_object", "({0} /= {1})");
		OPERATOR.put("ilog.rules.brl.object_isNull", "@NULL({0})");
		OPERATOR.put("ilog.rules.brl.object_isNotNull", "not(@NULL({0}))");
		OPERATOR.put("DerivedAttribute.subExpression", "({0})");
		
		OPERATOR.put("ilog.rules.brl.number_equals_number", "({0} = {1})");
		OPERATOR.put("ilog.rules.brl.number_doesNotEqual_number", "({0} /= {1})");
		OPERATOR.put("ilog.rules.brl.number_isLessThan_number", "({0} < {1})");
		OPERATOR.put("ilog.rules.brl.number_isLessThanOrEquals_number", "({0} <= {1})");
		OPERATOR.put("ilog.rules.brl.number_isGreaterThan_number", "({0} > {1})");
		OPERATOR.put("ilog.rules.brl.number_isGreaterThanOrEquals_number", "({0} >= {1})");
		// Example: with children x, 1 and 5 this yields (x >= 1 and x <= 5); slot 0 appears twice,
		// so the first child's expression text is repeated.
		OPERATOR.put("ilog.rules.brl.number_isBetweenII_number_number", "({0} >= {1} and {0} <= {2})"); // [a,b]
		OPERATOR.put("ilog.rules.brl.number_isBetweenEE_number_number", "({0} > {1} and {0} < {2})"); // (a,b)
		OPERATOR.put("ilog.rules.brl.number_plus_number", "({0} + {1})");
		OPERATOR.put("ilog.rules.brl.number_minus_number", "({0} - {1})");
		OPERATOR.put("ilog.rules.brl.number_mult_number", "({0} * {1})");
		OPERATOR.put("ilog.rules.brl.number_div_number", "({0} / {1})");
		OPERATOR.put("ilog.rules.brl.number_minus", "(-({0}))");
		OPERATOR.put("ilog.rules.brl.number_plus", "({0})");
		
		// The string tests put the second argument first, so "a contains b" becomes
		// issubstring(b,a) /= 0.
		OPERATOR.put("ilog.rules.brl.string_contains_string", "issubstring({1},{0}) /= 0");
		OPERATOR.put("ilog.rules.brl.string_doesNotContain_string", "issubstring({1},{0}) = 0");
		OPERATOR.put("ilog.rules.brl.string_endsWith_string", "isendstring({1},{0}) /= 0");
		OPERATOR.put("ilog.rules.brl.string_doesNotEndWith_string", "isendstring({1},{0}) = 0");
		OPERATOR.put("ilog.rules.brl.string_startsWith_string", "isstartstring({1},{0}) /= 0");
		OPERATOR.put("ilog.rules.brl.string_doesNotStartWith_string", "isstartstring({1},{0}) = 0");
		OPERATOR.put("ilog.rules.brl.string_isEmpty", "length({0}) = 0");
		OPERATOR.put("ilog.rules.brl.string_isNotEmpty", "length({0}) > 0");
		
		OPERATOR.put("ilog.rules.brl.string_contains_character", "issubstring({1},{0}) /= 0");
		OPERATOR.put("ilog.rules.brl.string_doesNotContain_character", "issubstring({1},{0}) = 0");
		OPERATOR.put("ilog.rules.brl.string_endsWith_character", "isendstring({1},{0}) /= 0");
		OPERATOR.put("ilog.rules.brl.string_doesNotEndWith_character", "isendstring({1},{0}) = 0");
		OPERATOR.put("ilog.rules.brl.string_startsWith_character", "isstartstring({1},{0}) /= 0");
		OPERATOR.put("ilog.rules.brl.string_doesNotStartWith_character", "isstartstring({1},{0}) = 0");

		OPERATOR.put("ilog.rules.brl.string_plus_string", "{0} >< {1}");
		OPERATOR.put("ilog.rules.brl.string_concat_number_string", "{0} >< {1}"); 
		OPERATOR.put("ilog.rules.brl.string_concat_string_number", "{0} >< {1}");
		
		OPERATOR.put("ilog.rules.brl.string_concat_string_character", "{0} >< {1}");
		OPERATOR.put("ilog.rules.brl.string_concat_character_string", "{0} >< {1}");
		
		// "after" swaps the arguments of date_before, afterOrEquals is not(date_before(a,b)) and
		// beforeOrEquals is not(date_before(b,a)), so every date ordering is built from
		// date_before alone.
		OPERATOR.put("ilog.rules.brl.date_after_date", "date_before({1},{0})");
		OPERATOR.put("ilog.rules.brl.date_afterOrEquals_date", "not(date_before({0},{1}))");
		OPERATOR.put("ilog.rules.brl.date_before_date", "date_before({0},{1})");
		OPERATOR.put("ilog.rules.brl.date_beforeOrEquals_date", "not(date_before({1},{0}))");
		OPERATOR.put("ilog.rules.brl.date_isBetweenII_date_date", "(not(date_before({0},{1})) and not(date_before({2},{0})))");
		OPERATOR.put("ilog.rules.brl.date_isBetweenIE_date_date", "(not(date_before({0},{1})) and date_before({0},{2}))");
		OPERATOR.put("ilog.rules.brl.date_isBetweenEI_date_date", "(date_before({1},{0}) and not(date_before({2},{0})))");
		OPERATOR.put("ilog.rules.brl.date_isBetweenEE_date_date", "(date_before({1},{0}) and date_before({0},{2}))");
		OPERATOR.put("ilog.rules.brl.date_isAtYear_year", "datetime_year({0}) = {1}");
		OPERATOR.put("ilog.rules.brl.date_isAtDate_date", "({0} = {1})");
		OPERATOR.put("ilog.rules.brl.date_isAtMonth_month", "(datetime_month({0}) = {1})");
		OPERATOR.put("ilog.rules.brl.date_isAtDayOfWeek_dayOfWeek", "(datetime_weekday({0}) = {1})");
		OPERATOR.put("ilog.rules.brl.date_isAtTime_time", "(to_time({0}) = {1})");
				
		OPERATOR.put("basicExpressions.stringPlusString", "{0} >< {1}");
		OPERATOR.put("basicExpressions.stringPlusNumber", "{0} >< {1}");

	}

	/**
	 * Lets SemanticElement decide, for a node labelled sub, whether to build a Condition or an
	 * Argument from it.
	 */
	static boolean isOperator(String operator) {
		return OPERATOR.containsKey(operator);
	}

	// SemanticElement adds the children of the child as the operator's arguments.
	protected Condition(DSLSemanticNode child, Collection<BomClassType> objects) throws DerivedAttrException  {
		super(child, objects);
		// The base constructor has already built the children from this node, so m_name is still
		// null while they are being processed.
		m_name = child.getName();
	}

	@Override
	public String getExpression(INameMapper nameMapper) throws PredictiveServerException, DerivedAttrException {
		// An operator that is missing from the table is rejected here, with its name in the
		// exception arguments, rather than when the node is built.
		String result = OPERATOR.get(m_name);
		if (result == null) {
			throw new DerivedAttrException("$$analyticdataview/InvalidExpressionElement", new String[]{m_name});
		}
		// Operators without children, such as the Boolean constants, return their template
		// unchanged without formatting.
		if (m_children.isEmpty()) {
			return(result);
		}
		// Each child's expression is computed recursively, and its list position decides which
		// slot it fills: child 0 fills {0}, child 1 fills {1}.
		List<String> childrenExpressions = new ArrayList<String>();
		for (SemanticElement exp: m_children) {
			childrenExpressions.add(exp.getExpression(nameMapper));
		}

		// For number_minus with a single child y, the template (-({0})) becomes (-(y)).
		result = StringUtil.format(result, childrenExpressions.toArray());
		return(result);
	}


	// Creates a Select node computing the condition expression and links it after the connector node.
	@Override
	public String insertAttribute(NodeHelper helper, List<String> inputAttributes, String connector, String outputAttribute, INameMapper nameMapper) 
	throws PredictiveServerException, DerivedAttrException {
		// The connector is the ID of the upstream node; the returned ID of the new Select node
		// lets the caller link the next node after it.
		String expression = getExpression(nameMapper);
		Processor select = helper.createSelectNode(expression, outputAttribute);
		helper.link(connector, select);
		return(select.getID());
	}


}
