/*
 * Parses template text with brace-delimited expressions into value trees through
 * ExpressionSupport.parse. The tests check the tree shape for operator precedence, variable paths
 * with index and condition filters, literals and a function call, then format the tree back and
 * expect the exact original text. A class-level setup registers one test function through a
 * container manager, and a TestProject then serves as the function manager that parse consults to
 * resolve function names. A syntax error gives the whole text back, either as an
 * invalid-expression value or as plain text, depending on the boolean passed to parse.
 */
package com.elridor.core.support.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.api.api.ITestFunctionManager;
import com.elridor.core.model.base.api.ICompoundValue;
import com.elridor.core.model.base.api.IFunctionCall;
import com.elridor.core.model.base.api.IInvalidExpressionValue;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IVariableValue;
import com.elridor.core.model.base.api.IVariableValueCondition;
import com.elridor.core.model.base.api.IVariableValueIndex;
import com.elridor.core.model.base.api.IVariableValuePath;
import com.elridor.core.model.base.api.resolvable.IBinaryOperation;
import com.elridor.core.model.base.java.resolvable.AddOperation;
import com.elridor.core.model.base.java.resolvable.AndExpression;
import com.elridor.core.model.base.java.resolvable.ConcatenateOperation;
import com.elridor.core.model.base.java.resolvable.EqualToExpression;
import com.elridor.core.model.base.java.resolvable.GreaterThanExpression;
import com.elridor.core.model.base.java.resolvable.ModulusOperation;
import com.elridor.core.model.base.java.resolvable.MultiplyOperation;
import com.elridor.core.model.base.java.resolvable.OrExpression;
import com.elridor.core.model.base.java.resolvable.SubtractOperation;
import com.elridor.core.testexecution.common.java.PortableIdentifierImpl;
import com.elridor.core.testexecution.common.java.TestFunctionImpl;
import com.elridor.core.testexecution.container.java.TestExecutionContainerImpl;
import com.elridor.core.testexecution.controller.java.TestExecutionContainerManagerImpl;
import com.elridor.plugins.bundled.functions.Round;
import com.elridor.testrunner.ant.TestProject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExpressionSupportTest {

    /**
     * Shared by all tests and set once in registerRound, before any test runs.
     */
    private static ITestFunctionManager functionManager;

    @BeforeClass
    public static void registerRound() {
        // The test project looks functions up among those of the registered containers.
        TestExecutionContainerImpl tec = new TestExecutionContainerImpl();
        tec.setId(new PortableIdentifierImpl("1"));
        // The container is registered with a one-element function list holding the bundled Round,
        // and every other argument is left null.
        new TestExecutionContainerManagerImpl().registerTestExecutionContainer(tec, null,
                Collections.<ITestFunction>singletonList(new TestFunctionImpl(Round.class.getClassLoader(), Round.class)),
                null, null, null, null);
        functionManager = new TestProject();
    }

    /**
     * Casts an operation node to IBinaryOperation and returns its left operand; chained calls walk
     * down the left side of a parsed tree.
     */
    private static IValue lhs(IValue operation) {
        return ((IBinaryOperation) operation).getLhsValue();
    }

    private static IValue rhs(IValue operation) {
        return ((IBinaryOperation) operation).getRhsValue();
    }

    @Test
    public void parsesIntoValuesAndFormatsBack() throws Exception {
        // Eight parts come out: the literal "Dear {x} ", {$customer.name}, the literal ", total ",
        // the arithmetic, a space, the logic, a space and the Round call. The backslash before the
        // first brace keeps {x} as literal text.
        String text = "Dear \\{x} {$customer.name}, total {order.lines[2].items[qty > 1].price * 2 + 1.5 - 3 / 4 % 5 & \"x\\\"y\"}"
                + " {a = \"v\" AND b != true OR c < false AND d >= e OR f ~ \"p.*\" AND g !~ \"q\" OR h > 1 AND i <= 2 OR j = null}"
                + " {Round(amount, 2)}";

        IValue value = ExpressionSupport.parse(functionManager, text, true);

        List<IValue> parts = ((ICompoundValue) value).getParts();
        assertEquals(8, parts.size());
        // The escaping backslash is dropped from the stored text, yet format must write it back
        // for the final equality check to hold.
        assertEquals("Dear {x} ", ((IPrimitiveValue) parts.get(0)).getValue());
        // The leading $ marks this variable as top level; the path in the arithmetic below has no
        // $ and is not.
        assertTrue(((IVariableValue) parts.get(1)).isTopLevel());

        // ((((path * 2) + 1.5) - ((3 / 4) % 5)) & "x\"y")
        IValue arithmetic = parts.get(3);
        assertTrue(arithmetic instanceof ConcatenateOperation);
        assertEquals("x\"y", ((IPrimitiveValue) rhs(arithmetic)).getValue());
        assertTrue(lhs(arithmetic) instanceof SubtractOperation);
        assertTrue(rhs(lhs(arithmetic)) instanceof ModulusOperation);
        assertTrue(lhs(lhs(arithmetic)) instanceof AddOperation);
        // Number literals are stored as BigDecimal, so 1.5 keeps its exact decimal form.
        assertEquals(new BigDecimal("1.5"), ((IPrimitiveValue) rhs(lhs(lhs(arithmetic)))).getValue());
        assertTrue(lhs(lhs(lhs(arithmetic))) instanceof MultiplyOperation);

        // Four left steps from the top reach the leftmost leaf, the variable
        // order.lines[2].items[qty > 1].price.
        IVariableValue path = (IVariableValue) lhs(lhs(lhs(lhs(arithmetic))));
        assertTrue(!path.isTopLevel());
        List<IVariableValuePath> elements = path.getPaths();
        // The four path elements are order, lines, items and price.
        assertEquals(4, elements.size());
        assertEquals("lines", elements.get(1).getElementName());
        IValue index = ((IVariableValueIndex) elements.get(1).getFilter()).getIndexValue();
        // The index written as 2 is stored as 1, so a one-based index in the text becomes
        // zero-based in the model.
        assertEquals(new BigDecimal("1"), ((IPrimitiveValue) index).getValue());
        assertEquals("items", elements.get(2).getElementName());
        // A bracket holding a comparison becomes a condition filter rather than an index.
        assertTrue(((IVariableValueCondition) elements.get(2).getFilter()).getCondition() instanceof GreaterThanExpression);

        // Comparisons bind tighter than AND, and AND tighter than OR.
        IValue logic = parts.get(5);
        // OR has the lowest precedence and groups left to right, so the top node is the last OR,
        // with "j = null" on its right.
        assertTrue(logic instanceof OrExpression);
        assertTrue(rhs(logic) instanceof EqualToExpression);
        // The null literal parses to a null right operand rather than to a value object.
        assertNull(rhs(rhs(logic)));
        assertTrue(rhs(lhs(logic)) instanceof AndExpression);
        // Four left steps from the top OR reach the first AND; its right side is "b != true",
        // whose right operand is Boolean.TRUE.
        assertEquals(Boolean.TRUE, ((IPrimitiveValue) rhs(rhs(lhs(lhs(lhs(lhs(logic))))))).getValue());

        IFunctionCall round = (IFunctionCall) parts.get(7);
        assertEquals(2, round.getArguments().size());
        // The literal 2 in the call comes back as a BigDecimal argument, like any other number
        // literal.
        assertEquals(new BigDecimal("2"), ((IPrimitiveValue) round.getArguments().get(1).getValue()).getValue());

        // format appends to the given builder, and it must rebuild the spacing, quoting and
        // escapes exactly for this to equal the input.
        assertEquals(text, ExpressionSupport.format(new StringBuilder(), value).toString());
    }

    @Test
    public void syntaxErrorGivesTheTextBack() throws Exception {
        String text = "Sum {a +}";
        // With true, a failed parse yields an invalid-expression value holding the whole text;
        // with false, it yields a plain primitive value of the same text.
        assertEquals(text, ((IInvalidExpressionValue) ExpressionSupport.parse(functionManager, text, true)).getValue());
        assertEquals(text, ((IPrimitiveValue) ExpressionSupport.parse(functionManager, text, false)).getValue());
    }

    @Test
    public void nestedStringWithBackslashesFormatsBack() throws Exception {
        // In the Java source each \\\\ puts two backslashes in the text, which the expression
        // reads as one escaped backslash, giving C:\temp\ after parsing. The trailing escaped
        // backslash must not swallow the closing quote.
        String text = "Folder {dir = \"C:\\\\temp\\\\\"}";

        IValue value = ExpressionSupport.parse(functionManager, text, true);

        IValue condition = ((ICompoundValue) value).getParts().get(1);
        // Part 1 is the comparison after the literal "Folder ", and its right operand holds the
        // unescaped path.
        assertEquals("C:\\temp\\", ((IPrimitiveValue) rhs(condition)).getValue());
        assertEquals(text, ExpressionSupport.format(new StringBuilder(), value).toString());
    }
}
