/*
 * Parses derived-attribute definitions in the semantic-tree notation against the vocabulary of the
 * test data view. Each test then checks either the formula text of the derive node built from the
 * definition or the error the parser raises. setUp runs once and shares the parser and the classes
 * of the first BOM entry across all tests, so no test may change them. The expression helper wraps
 * an operator tree in the definition envelope, builds a VariableDeclaration from the parsed root
 * and inserts it into a fresh stream, while assertError parses a whole definition and checks the
 * exception key and its two arguments.
 */
package com.qualara.adv.internal.derivedattr.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.qualara.adv.AnalyticDataViewParserFactory;
import com.qualara.adv.derivedattr.DerivedAttrException;
import com.qualara.adv.derivedattr.ilog.parse.dsl.AoDSLParserManager;
import com.qualara.adv.internal.derivedattr.ilog.parse.dsl.AoVocProvider;
import com.qualara.adv.schema.jaxb.AnalyticDataView;
import com.qualara.adv.schema.jaxb.BomClassType;
import com.qualara.adv.schema.jaxb.DerivedMemberAttribute;
import com.qualara.adv.util.NodeHelper;
import com.qualara.psapi.transform.Processor;
import com.qualara.psapi.transform.ProcessorStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Definitions in the semantic-tree notation: the expressions the operator templates give, and
 * the parser's errors.
 */
public class DerivedAttributeDefinitionTest
{
    /**
     * AGE names the class by its qualified name and ID by a different spelling. The expected
     * formulas show both resolving, to 'age' and 'id'.
     */
    private static final String AGE = "(age #arg0 (c = type t.Customer))";
    private static final String ID = "(id #arg0 (c = type customer))";

    /**
     * Both fields are set once by setUp and read by every test; the parser takes its vocabulary
     * from the parsed view.
     */
    private static AoDSLParserManager s_parser;
    private static List<BomClassType> s_classes;

    @BeforeClass
    public static void setUp() throws Exception
    {
        AnalyticDataView view = AnalyticDataViewParserFactory.newInstance().parse(DerivedAttributeDefinitionTest.class.getResourceAsStream("/stream/dataview.xml"));
        s_parser = new AoDSLParserManager(DerivedAttributeDefinitionTest.class.getClassLoader(), new AoVocProvider(view));
        // The classes of the first BOM entry are passed to each VariableDeclaration together with
        // the parsed root.
        s_classes = view.getDataModel().getBomEntry().get(0).getBomClass();
    }

    @Test
    public void operatorTemplatesGiveExpressions() throws Exception
    {
        // Nested operators give fully parenthesised arithmetic with attributes as single-quoted
        // fields: the plus of age and 1 inside a multiply by 2.5 gives "(('age' + 1) * 2.5)".
        assertEquals("(('age' + 1) * 2.5)", expression("(ilog.rules.brl.number_mult_number (ilog.rules.brl.number_plus_number #sub " + AGE + " (#arg1 = 1)) (#arg1 = 2.5))"));
        // The inclusive between operator becomes two comparisons joined by and, here 18 and 65.
        assertEquals("('age' >= 18 and 'age' <= 65)", expression("(ilog.rules.brl.number_isBetweenII_number_number " + AGE + " (#arg1 = 18) (#arg2 = 65))"));
        // Contains maps to issubstring with the literal first and the result compared with /= 0;
        // the escaped quote inside the literal stays escaped in the output.
        assertEquals("issubstring(\"x\\\"y\",'id') /= 0", expression("(ilog.rules.brl.string_contains_string " + ID + " (#arg1 = \"x\\\"y\"))"));
        // After maps to date_before with the operands swapped, and the date literal gains a
        // midnight time part; 2020-02-29 is a valid leap day.
        assertEquals("date_before(\"2020-02-29T00:00:00\",'id')", expression("(ilog.rules.brl.date_after_date " + ID + " (#arg1 = date \"2020-02-29\"))"));
        // The monday instance becomes weekday number 1.
        assertEquals("(datetime_weekday('id') = 1)", expression("(ilog.rules.brl.date_isAtDayOfWeek_dayOfWeek " + ID + " (#arg1 = instance ilog.rules.brl.monday))"));
        // The TRUE constant becomes the always-true comparison (0 = 0).
        assertEquals("(0 = 0)", expression("(ilog.rules.brl.Boolean/TRUE)"));
    }

    @Test
    public void collectionOperandAddsNoLocalReference() throws Exception
    {
        // The sum adds a collection attribute, marked #coll over t.Account, and the plain
        // attribute next; only next is reported as a local direct reference.
        VariableDeclaration variable = new VariableDeclaration(s_parser.parseAttribute("Bank", "t.Customer", attribute(
            "(d (basicExpressions.basicExpression (e #expr (ilog.rules.brl.number_plus_number (accounts #coll @t.Account (c = type t.Customer)) (next #arg1 (c = type t.Customer))))))")).getRoot(), s_classes);
        List<String> references = new ArrayList<String>();
        variable.findLocalDirectReferences(references);
        assertEquals(Collections.singletonList("next"), references);
    }

    @Test
    public void rejectsBadDefinitions() throws Exception
    {
        // An unterminated definition fails as a syntax error, and the empty definition below gives
        // the same key and argument.
        assertError("(d (basicExpressions.basicExpression (e #expr " + AGE, AoDSLParserManager.DEFINITION_SYNTAX, "1");
        assertError("", AoDSLParserManager.DEFINITION_SYNTAX, "1");
        // February 30 is no real date, so the literal fails the syntax check rather than the
        // concept lookup.
        assertError("(d (e (f #arg1 = date \"2021-02-30\")))", AoDSLParserManager.DEFINITION_SYNTAX, "1");
        // Unknown types, instances and terms each give UNKNOWN_CONCEPT with the unresolved name as
        // the second argument.
        assertError("(d (e (f #arg1 = type t.Client)))", AoDSLParserManager.UNKNOWN_CONCEPT, "t.Client");
        assertError("(d (e (f #arg1 = instance ilog.rules.brl.someday)))", AoDSLParserManager.UNKNOWN_CONCEPT, "ilog.rules.brl.someday");
        assertError("(d @\"no such term\")", AoDSLParserManager.UNKNOWN_CONCEPT, "no such term");
        // An unknown member is reported qualified by its class, as t.Customer.agee.
        assertError("(d (e (agee #arg0 (c = type t.Customer))))", AoDSLParserManager.UNKNOWN_CONCEPT, "t.Customer.agee");
        try
        {
            // #arg3 passes parsing but fails while the expression is built, with a plain message
            // and no arguments checked, so assertError cannot be used here.
            expression("(ilog.rules.brl.number_plus_number " + AGE + " (#arg3 = 1))");
            fail();
        }
        catch (DerivedAttrException e)
        {
            assertEquals("$$analyticdataview/InvalidExpressionElement", e.getMessage());
        }
    }

    private static String expression(String expression) throws Exception
    {
        VariableDeclaration variable = new VariableDeclaration(s_parser.parseAttribute("Bank", "t.Customer",
            attribute("(d (basicExpressions.basicExpression (e #expr " + expression + ")))")).getRoot(), s_classes);
        // A fresh ProcessorStream per call keeps the nodes of earlier calls out of the lookup.
        NodeHelper helper = new NodeHelper(new ProcessorStream("test"));
        Processor input = helper.createFilterNode(Collections.<String>emptyList(), "input");
        // The derive node takes the filter node's id as its input, the attribute name "x" and a
        // lambda that returns its attribute argument unchanged; the call returns the new node's
        // id.
        String id = variable.insertAttribute(helper, null, input.getID(), "x", (table, attribute) -> attribute);
        return (String) helper.getPropertyValue(id, "formula_expr");
    }

    /**
     * The first exception argument is always "x", the name attribute() gives every definition.
     */
    private static void assertError(String definition, String key, String arg)
    {
        try
        {
            s_parser.parseAttribute("Bank", "t.Customer", attribute(definition));
            // Passing the definition to fail names the input that was wrongly accepted.
            fail(definition);
        }
        catch (DerivedAttrException e)
        {
            assertEquals(key, e.getMessage());
            assertEquals("x", e.getArgs()[0]);
            assertEquals(arg, e.getArgs()[1]);
        }
    }

    private static DerivedMemberAttribute attribute(final String text)
    {
        // The anonymous subclass sets name and definition in an instance initializer, as fields it
        // can reach directly.
        return new DerivedMemberAttribute()
        {
            {
                name = "x";
                definition = text;
            }
        };
    }
}
