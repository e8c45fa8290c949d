/*
 * Turns one function-parameter node into a fragment of the derive expression. processChildren
 * sorts the node into one of these: an operator name becomes a nested Condition; a leaf keeps its
 * literal value, with verbalized weekday and month names mapped to numeric strings; a child typed
 * by IlrTypeInfo becomes an AttributeElement; a sentence child becomes a BasicExpression, with
 * aggregates rejected; anything else becomes an empty string. getExpression then renders the
 * result in one of four ways: it delegates to the single child, formats a Date as a double-quoted
 * ISO timestamp, leaves a plain decimal number unquoted, or double-quotes any other text.
 */
package com.qualara.adv.internal.derivedattr.binding;

import com.ibm.bdsl.runtime.DSLSemanticNode;
import com.qualara.adv.Copyright;
import com.qualara.adv.derivedattr.DerivedAttrException;
import com.qualara.adv.schema.jaxb.BomClassType;
import com.qualara.adv.util.INameMapper;
import com.qualara.adv.util.NodeHelper;
import com.qualara.psapi.PredictiveServerException;

import ilog.rules.brl.brldf.IlrTypeInfo;
import ilog.rules.vocabulary.model.IlrConceptInstance;
import ilog.rules.vocabulary.model.IlrSentence;
import ilog.rules.vocabulary.model.IlrVocabularyElement;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Implementation of a parameter of a function element
 */
@Copyright( value = "\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Collaboration and Deployment Services\r\n\r\n© Copyright IBM Corp. 2013, 2016\r\n\r\nUS Government Users "
        + "Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp." 
        + "\r\n\r\n" )
class Argument extends SemanticElement
{
    // a regex used to determine if value is a plain decimal number
    private static final Pattern NUMBER_REGEX = Pattern.compile( "[+-]?(\\p{Digit}+)(\\.)?(\\p{Digit}*)" );
    /**
     * Maps a vocabulary element name to the numeric string that replaces it, for example
     * "ilog.rules.brl.wednesday" becomes "3"; weekdays count from Sunday as 0 while months count
     * from January as 1, and a name not in the map makes processChildren throw.
     */
    private static final HashMap< String, String > VERBALIZABLES = new HashMap<>();
    
    static
    {
        // maps verbalized day and month names to their numeric values
        VERBALIZABLES.put( "ilog.rules.brl.sunday", "0" );
        VERBALIZABLES.put( "ilog.rules.brl.monday", "1" );
        VERBALIZABLES.put( "ilog.rules.brl.tuesday", "2" );
        VERBALIZABLES.put( "ilog.rules.brl.wednesday", "3" );
        VERBALIZABLES.put( "ilog.rules.brl.thursday", "4" );
        VERBALIZABLES.put( "ilog.rules.brl.friday", "5" );
        VERBALIZABLES.put( "ilog.rules.brl.saturday", "6" );
        
        VERBALIZABLES.put( "ilog.rules.brl.january", "1" );
        VERBALIZABLES.put( "ilog.rules.brl.february", "2" );
        VERBALIZABLES.put( "ilog.rules.brl.march", "3" );
        VERBALIZABLES.put( "ilog.rules.brl.april", "4" );
        VERBALIZABLES.put( "ilog.rules.brl.may", "5" );
        VERBALIZABLES.put( "ilog.rules.brl.june", "6" );
        VERBALIZABLES.put( "ilog.rules.brl.july", "7" );
        VERBALIZABLES.put( "ilog.rules.brl.august", "8" );
        VERBALIZABLES.put( "ilog.rules.brl.september", "9" );
        VERBALIZABLES.put( "ilog.rules.brl.october", "10" );
        VERBALIZABLES.put( "ilog.rules.brl.november", "11" );
        VERBALIZABLES.put( "ilog.rules.brl.december", "12" );
    }
    /**
     * Literal value of a leaf node: the node's own value, a mapped numeric string, or "" for an
     * unsupported child; it stays unset whenever m_children holds a nested element.
     */
    private Object m_value;
    
    /**
     * Constructor
     * 
     * @param node
     *            the semantic node
     * @param tables
     *            a list of available tables for this AV
     * @throws DerivedAttrException
     */
    protected Argument( DSLSemanticNode node, Collection< BomClassType > tables ) throws DerivedAttrException
    {
        super( node, tables );
    }

    @Override
    protected void processChildren( DSLSemanticNode node, Collection< BomClassType > tables ) throws DerivedAttrException
    {
        // Set before branching because the operator test, the aggregate test and the error message
        // all read it.
        m_name = node.getName();
        // The operator test comes first, so an operator node becomes a Condition whatever its
        // child count.
        if ( Condition.isOperator( m_name ) )
        {
            // start another nested (IF THEN ELSE) condition
            m_children = Collections.singletonList( new Condition( node, tables ) );
        }
        else if ( node.getChildCount() == 0 )
        {
            m_children = Collections.emptyList();
            m_value = node.getValue();
            if ( m_value instanceof IlrConceptInstance )
            {
                // A concept instance is read through its vocabulary name, and that name then
                // replaces the value, so getExpression never sees the concept object.
                String val = ( ( IlrVocabularyElement ) m_value ).getName();
                m_value = VERBALIZABLES.get( val );
                if ( m_value == null )
                {
                    // The message carries the unmapped element name.
                    throw new DerivedAttrException( "$$analyticdataview/InvalidExpressionElement", new String[] { val } );
                }
            }
        }
        else
        {
            DSLSemanticNode child = node.getChild( 0 );
            Object childValue = child.getValue();
            // The child's value type decides the element: a type reference means an attribute, and
            // a sentence means a nested expression.
            if ( childValue instanceof IlrTypeInfo )
            {
                m_children = Collections.singletonList( new AttributeElement( child, tables ) );
            }
            else if ( childValue instanceof IlrSentence )
            {
                if ( m_name.startsWith( "aggregate" ) )
                {
                    // The Aggregate is built before the exception is thrown, so any error from its
                    // own constructor surfaces ahead of this one.
                    m_children = Collections.singletonList( new Aggregate( child, tables ) );
                    // aggregates are recognized as functions but are not supported here
                    throw new DerivedAttrException( "$$analyticdataview/InvalidExpressionElement", new String[] { m_name } );
                }
                // Reached only for sentences whose name does not start with "aggregate".
                m_children = Collections.singletonList( new BasicExpression( child, tables ) );
            }
            else
            {
                // unsupported value: use an empty string
                m_children = Collections.emptyList();
                // "" contains no digit, so it fails NUMBER_REGEX and goes through the quoting
                // branch of getExpression.
                m_value = "";
            }
        }
    }

    @Override
    public String getExpression( INameMapper mapper ) throws PredictiveServerException, DerivedAttrException
    {
        String rtnVal;
        if ( !m_children.isEmpty() )
        {
            // nested element supplies the expression
            rtnVal = m_children.get( 0 ).getExpression( mapper );
        }
        else if ( m_value instanceof Date )
        {
            // Dates are formatted with the shared ISO timestamp format and double-quoted, unlike
            // attribute names, which AttributeElement single-quotes.
            String dateStr = NodeHelper.getIsoTimestampFormat().format( m_value );
            rtnVal = NodeHelper.enquote( dateStr, "\"" );
        }
        else
        {
            String val = m_value.toString();
            // Matches values such as "-12", "3." and "0.5", which are returned as they are; ".5"
            // or "1e3" fail the pattern and are quoted as text.
            if ( NUMBER_REGEX.matcher( val ).matches() )
            {
                // value is a number, return unquoted
                rtnVal = val;
            }
            else
            {
                rtnVal = NodeHelper.enquote( val, "\"" );
            }
        }
        return rtnVal;
    }    
}
