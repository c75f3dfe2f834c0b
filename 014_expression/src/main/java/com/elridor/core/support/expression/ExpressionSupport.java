/*
 * Converts between Test Language expression text, the Xtext syntax tree the parser produces, and
 * the IValue model, and writes IValue trees back out as expression text. parse() feeds a string to
 * one lazily created parser shared by all callers and held under testExpressionParserSync. It then
 * hands the tree to fromTestLanguage, which recurses over node types and uses
 * addVariableValuePaths and makeVariableValuePath for variable access chains. format walks an
 * IValue tree the other way, using EXPRESSION_OPERATOR_MAP and the two shared GMT date formats.
 * substitute separately replaces {name} placeholders in plain strings through a caller-supplied
 * provider.
 */
package com.elridor.core.support.expression;

import com.google.inject.Injector;
import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.api.api.ITestFunctionManager;
import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.ICompoundValue;
import com.elridor.core.model.base.api.IFunctionCall;
import com.elridor.core.model.base.api.IInvalidExpressionValue;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.ITemplateValue;
import com.elridor.core.model.base.api.IUrlValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IVariableValue;
import com.elridor.core.model.base.api.IVariableValueCondition;
import com.elridor.core.model.base.api.IVariableValueIndex;
import com.elridor.core.model.base.api.IVariableValuePath;
import com.elridor.core.model.base.api.IVariableValuePathFilter;
import com.elridor.core.model.base.api.IVariableValueProperty;
import com.elridor.core.model.base.api.resolvable.IBinaryOperation;
import com.elridor.core.model.base.java.CompoundValueImpl;
import com.elridor.core.model.base.java.FunctionCallImpl;
import com.elridor.core.model.base.java.IdentifierImpl;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.model.base.java.VariableValueCondition;
import com.elridor.core.model.base.java.VariableValueImpl;
import com.elridor.core.model.base.java.VariableValueIndex;
import com.elridor.core.model.base.java.VariableValuePathImpl;
import com.elridor.core.model.base.java.VariableValueProperty;
import com.elridor.core.model.base.java.resolvable.AddOperation;
import com.elridor.core.model.base.java.resolvable.AndExpression;
import com.elridor.core.model.base.java.resolvable.ConcatenateOperation;
import com.elridor.core.model.base.java.resolvable.DivideOperation;
import com.elridor.core.model.base.java.resolvable.DoNotMatchOperation;
import com.elridor.core.model.base.java.resolvable.EqualToExpression;
import com.elridor.core.model.base.java.resolvable.GreaterThanExpression;
import com.elridor.core.model.base.java.resolvable.GreaterThanOrEqualToExpression;
import com.elridor.core.model.base.java.resolvable.LessThanExpression;
import com.elridor.core.model.base.java.resolvable.LessThanOrEqualToExpression;
import com.elridor.core.model.base.java.resolvable.MatchesOperation;
import com.elridor.core.model.base.java.resolvable.ModulusOperation;
import com.elridor.core.model.base.java.resolvable.MultiplyOperation;
import com.elridor.core.model.base.java.resolvable.NotEqualToExpression;
import com.elridor.core.model.base.java.resolvable.OrExpression;
import com.elridor.core.model.base.java.resolvable.SubtractOperation;
import com.elridor.core.model.test.java.TestModelFactory;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.eclipse.xtext.TestExpressionStandaloneSetup;
import com.elridor.eclipse.xtext.testExpression.BinaryOpExpression;
import com.elridor.eclipse.xtext.testExpression.BooleanLiteral;
import com.elridor.eclipse.xtext.testExpression.Expression;
import com.elridor.eclipse.xtext.testExpression.FilteredVariableAccess;
import com.elridor.eclipse.xtext.testExpression.FreeText;
import com.elridor.eclipse.xtext.testExpression.FunctionCall;
import com.elridor.eclipse.xtext.testExpression.IntegerLiteral;
import com.elridor.eclipse.xtext.testExpression.NullLiteral;
import com.elridor.eclipse.xtext.testExpression.QualifiedVariableAccess;
import com.elridor.eclipse.xtext.testExpression.RealLiteral;
import com.elridor.eclipse.xtext.testExpression.SimpleVariableAccess;
import com.elridor.eclipse.xtext.testExpression.StringLiteral;
import com.elridor.eclipse.xtext.testExpression.TestExpression;
import com.elridor.eclipse.xtext.testExpression.ToplevelVariableAccess;

import java.io.Serializable;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.eclipse.xtext.parser.IParseResult;
import org.eclipse.xtext.parser.IParser;

/**
 * Parses and formats Test Language expressions.
 */
public class ExpressionSupport {

    /**
     * Shifts indexes between bases: makeVariableValuePath subtracts it so a written index 1 is
     * stored as 0, and format adds 1 back when writing the index.
     */
    public final static BigDecimal BD_1 = new BigDecimal("1");

    /**
     * Created on the first parse() call and reused after that; it is only read or assigned while
     * holding testExpressionParserSync.
     */
    public static IParser testExpressionParser;
    /**
     * Lock object guarding both the lazy creation of testExpressionParser and every parse call
     * made on it.
     */
    public static Object testExpressionParserSync = new Object();

    /**
     * Shared instances; format() synchronizes on each one before use because SimpleDateFormat
     * keeps mutable state.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Keyed by the exact runtime class of an operation, because format looks it up with
     * value.getClass(); the symbols are the same ones fromTestLanguage accepts, with AND and OR
     * written in upper case.
     */
    public static final Map<Class<? extends IValue>, String> EXPRESSION_OPERATOR_MAP = new HashMap<Class<? extends IValue>, String>();

    static {
        // Both formats are pinned to GMT, so the written date does not depend on the JVM's default
        // time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        EXPRESSION_OPERATOR_MAP.put(EqualToExpression.class, "=");
        EXPRESSION_OPERATOR_MAP.put(NotEqualToExpression.class, "!=");
        EXPRESSION_OPERATOR_MAP.put(GreaterThanExpression.class, ">");
        EXPRESSION_OPERATOR_MAP.put(GreaterThanOrEqualToExpression.class, ">=");
        EXPRESSION_OPERATOR_MAP.put(LessThanExpression.class, "<");
        EXPRESSION_OPERATOR_MAP.put(LessThanOrEqualToExpression.class, "<=");
        EXPRESSION_OPERATOR_MAP.put(AddOperation.class, "+");
        EXPRESSION_OPERATOR_MAP.put(SubtractOperation.class, "-");
        EXPRESSION_OPERATOR_MAP.put(MultiplyOperation.class, "*");
        EXPRESSION_OPERATOR_MAP.put(DivideOperation.class, "/");
        EXPRESSION_OPERATOR_MAP.put(ModulusOperation.class, "%");
        EXPRESSION_OPERATOR_MAP.put(ConcatenateOperation.class, "&");
        EXPRESSION_OPERATOR_MAP.put(AndExpression.class, "AND");
        EXPRESSION_OPERATOR_MAP.put(OrExpression.class, "OR");
        EXPRESSION_OPERATOR_MAP.put(MatchesOperation.class, "~");
        EXPRESSION_OPERATOR_MAP.put(DoNotMatchOperation.class, "!~");
    }

    /**
     * Checked exception thrown while converting a syntax tree; it keeps the node that could not be
     * converted so the caller can locate it.
     */
    public static class ExpressionError extends Exception {
        private Expression expression;

        public ExpressionError(Expression expression, String message) {
            super(message);
            this.expression = expression;
        }

        public Expression getExpression() {
            return expression;
        }

        public void setExpression(Expression expression) {
            this.expression = expression;
        }

    }

    /**
     * Converts each top-level body element in order and drops null results such as a NullLiteral
     * or free text that ends up empty. No survivors gives null, one survivor is returned as it is,
     * and two or more are wrapped in a CompoundValueImpl that keeps their order.
     */
    public static IValue fromTestLanguage(ITestFunctionManager testFunctionManager, TestExpression testExpression, boolean characterEscapingMode) throws ExpressionError {

        // A missing tree or an empty body yields null rather than an empty compound value.
        if (testExpression == null || CollectionSupport.isNullOrEmpty(testExpression.getBody())) {
            return null;
        }

        List<IValue> values = new ArrayList<IValue>();

        for (Expression expression : testExpression.getBody()) {
            IValue value = fromTestLanguage(testFunctionManager, expression, characterEscapingMode);
            // For example, a body of [FreeText "", IntegerLiteral 3] becomes the single number
            // value 3, not a compound value.
            if (value != null) {
                values.add(value);
            }
        }

        if (values.size() == 0) {
            return null;
        }

        if (values.size() == 1) {
            return values.get(0);
        } else {
            CompoundValueImpl compoundValue = new CompoundValueImpl();
            compoundValue.setParts(values);
            return compoundValue;
        }
    }

    /**
     * Dispatches on the node's type and recurses for operands, filters and function arguments. A
     * node of an unhandled type, or a binary operator not in the list below, falls through to the
     * ExpressionError at the end.
     */
    public static IValue fromTestLanguage(ITestFunctionManager testFunctionManager, Expression expression, boolean characterEscapingMode) throws ExpressionError {

        if (expression instanceof FreeText) {
            String freeTextLiteral = ((FreeText)expression).getValue();
            // In escaping mode, a backslash followed by n, r, t, b or f becomes the matching
            // control character and the letter is consumed. Any other backslash is kept as is:
            // "a\q" stays "a\q". A backslash in the last position is also kept, because the
            // look-ahead needs c < length-1.
            if (characterEscapingMode) {
                StringBuilder freeTextBuilder = new StringBuilder();
                int c = 0;
                for (; c < freeTextLiteral.length(); c++) {
                    char ch = freeTextLiteral.charAt(c);
                    if ((ch == '\\') && (c < freeTextLiteral.length()-1)) {
                        char nextCh = freeTextLiteral.charAt(c+1);
                        if (nextCh == 'n') {
                            freeTextBuilder.append('\n');
                            ++c;
                            continue;
                        } else if (nextCh == 'r') {
                            freeTextBuilder.append('\r');
                            ++c;
                            continue;
                        } else if (nextCh == 't') {
                            freeTextBuilder.append('\t');
                            ++c;
                            continue;
                        } else if (nextCh == 'b') {
                            freeTextBuilder.append('\b');
                            ++c;
                            continue;
                        } else if (nextCh == 'f') {
                            freeTextBuilder.append('\f');
                            ++c;
                            continue;
                        }
                    }
                    freeTextBuilder.append(ch);
                }
                freeTextLiteral = freeTextBuilder.toString();
            }
            // Free text that is empty, or becomes empty, yields null, so
            // fromTestLanguage(TestExpression) drops it from the body.
            if (StringSupport.isNullOrEmpty(freeTextLiteral)) {
                return null;
            } else {
                return ValueFactory.makeValue(freeTextLiteral);
            }

        } else if (expression instanceof NullLiteral) {
            // A null literal yields null; as a binary operand this makes the operation's lhs or
            // rhs null.
            return null;

        } else if (expression instanceof StringLiteral) {
            return ValueFactory.makeValue(((StringLiteral)expression).getValue());

        } else if (expression instanceof IntegerLiteral) {
            // Integer and real literal text is turned into a BigDecimal, so every numeric value
            // the conversion builds is a BigDecimal.
            return ValueFactory.makeValue(new BigDecimal(((IntegerLiteral)expression).getValue()));

        } else if (expression instanceof RealLiteral) {
            return ValueFactory.makeValue(new BigDecimal(((RealLiteral)expression).getValue()));

        } else if (expression instanceof BooleanLiteral) {
            // Boolean.parseBoolean gives true only for "true" in any letter case, and false for
            // any other text.
            return ValueFactory.makeValue(Boolean.parseBoolean(((BooleanLiteral)expression).getValue()));

        } else if (expression instanceof BinaryOpExpression) {
            BinaryOpExpression binaryOpExpression = (BinaryOpExpression)expression;
            // Both operands are converted before the operator is checked, with the same escaping
            // mode, so an error in either operand is raised first.
            IValue lhsValue = fromTestLanguage(testFunctionManager, binaryOpExpression.getLeftExpr(), characterEscapingMode);
            IValue rhsValue = fromTestLanguage(testFunctionManager, binaryOpExpression.getRightExpr(), characterEscapingMode);

            if ("+".equals(binaryOpExpression.getFunctionName())) {
                return new AddOperation(lhsValue, rhsValue);
            } else if ("-".equals(binaryOpExpression.getFunctionName())) {
                return new SubtractOperation(lhsValue, rhsValue);
            } else if ("*".equals(binaryOpExpression.getFunctionName())) {
                return new MultiplyOperation(lhsValue, rhsValue);
            } else if ("/".equals(binaryOpExpression.getFunctionName())) {
                return new DivideOperation(lhsValue, rhsValue);
            } else if ("%".equals(binaryOpExpression.getFunctionName())) {
                return new ModulusOperation(lhsValue, rhsValue);
            } else if ("&".equals(binaryOpExpression.getFunctionName())) {
                return new ConcatenateOperation(lhsValue, rhsValue);
            } else if ("=".equals(binaryOpExpression.getFunctionName())) {
                return new EqualToExpression(lhsValue, rhsValue);
            } else if ("!=".equals(binaryOpExpression.getFunctionName())) {
                return new NotEqualToExpression(lhsValue, rhsValue);
            } else if (">".equals(binaryOpExpression.getFunctionName())) {
                return new GreaterThanExpression(lhsValue, rhsValue);
            } else if (">=".equals(binaryOpExpression.getFunctionName())) {
                return new GreaterThanOrEqualToExpression(lhsValue, rhsValue);
            } else if ("<".equals(binaryOpExpression.getFunctionName())) {
                return new LessThanExpression(lhsValue, rhsValue);
            } else if ("<=".equals(binaryOpExpression.getFunctionName())) {
                return new LessThanOrEqualToExpression(lhsValue, rhsValue);
            } else if ("and".equalsIgnoreCase(binaryOpExpression.getFunctionName())) {
                return new AndExpression(lhsValue, rhsValue);
            } else if ("or".equalsIgnoreCase(binaryOpExpression.getFunctionName())) {
                return new OrExpression(lhsValue, rhsValue);
            } else if ("~".equals(binaryOpExpression.getFunctionName())) {
                return new MatchesOperation(lhsValue, rhsValue);
            } else if ("!~".equals(binaryOpExpression.getFunctionName())) {
                return new DoNotMatchOperation(lhsValue, rhsValue);
            }
        } else if (expression instanceof ToplevelVariableAccess) {
            // The $-prefixed form: its paths come from the wrapped qualified access, and the true
            // flag makes format write a leading '$'.
            ToplevelVariableAccess toplevelVariableAccess = (ToplevelVariableAccess) expression;

            List<IVariableValuePath> paths = new ArrayList<IVariableValuePath>();
            addVariableValuePaths(testFunctionManager, paths, toplevelVariableAccess.getQualifiedVariableAccess());

            return new VariableValueImpl(paths, true);

        } else if (expression instanceof QualifiedVariableAccess) {

            // A plain access chain such as a.b[1] becomes a flat, ordered list of path elements
            // with the top-level flag off.
            List<IVariableValuePath> paths = new ArrayList<IVariableValuePath>();
            addVariableValuePaths(testFunctionManager, paths, expression);

            return new VariableValueImpl(paths, false);

        } else if (expression instanceof FunctionCall) {
            FunctionCall functionCall = (FunctionCall)expression;

            List<IVariableValuePath> paths = new ArrayList<IVariableValuePath>();
            // The function name is read as a variable access, and only the first path element's
            // name is used as the function name.
            addVariableValuePaths(testFunctionManager, paths, functionCall.getName());

            String functionName = paths.get(0).getElementName();

            FunctionCallImpl functionCallImpl = new FunctionCallImpl(functionName, null);

            ITestFunction testFunction = null;
            // Without a function manager no function can be looked up, so every function call then
            // fails as unknown.
            if (testFunctionManager != null) {
                testFunction = testFunctionManager.getTestFunction(functionName);
            }
            if (testFunction == null) {
                throw new ExpressionError(expression, "Unknown test function: "+functionName);
            }

            // Arguments are bound to the declared parameters by position; paramIndex starts at -1
            // and is incremented first, so the first argument uses index 0. For a function
            // declaring two parameters, a third argument has index 2, which is >= 2, and raises
            // the error. Fewer arguments than parameters pass without a check.
            int paramIndex = -1;
            if ((functionCall.getParameterList() != null) && (functionCall.getParameterList().getParameters() != null)) {
                for (Expression param : functionCall.getParameterList().getParameters()) {
                    ++paramIndex;
                    if ((testFunction.getParameters() == null) || (paramIndex >= testFunction.getParameters().size())) {
                        throw new ExpressionError(expression, "Too many arguments for test function: "+functionName);
                    }
                    IParameter testParam = testFunction.getParameters().get(paramIndex);
                    // Each argument value is converted with the caller's escaping mode and then
                    // paired with its declared parameter by TestModelFactory.makeArgument.
                    IArgument arg = TestModelFactory.makeArgument(fromTestLanguage(testFunctionManager, param.getExpr(), characterEscapingMode), testParam);
                    functionCallImpl.addArgument(arg);
                }
                return functionCallImpl;
            } else {
                return functionCallImpl;
            }
        }

        // Reached for node types not handled above and for a BinaryOpExpression whose operator
        // text matches none of the listed symbols.
        throw new ExpressionError(expression, "Unsuppported expression");
    }

    /**
     * Flattens an access chain depth-first into paths: a simple or filtered node adds one path
     * element, and a qualified node recurses into its parts in order. The second check is not an
     * else-branch, so a node that matches both kinds adds its own element before those of its
     * children.
     */
    private static void addVariableValuePaths(ITestFunctionManager testFunctionManager, List<IVariableValuePath> paths, Expression expression) throws ExpressionError {
        if (expression instanceof SimpleVariableAccess) {
            paths.add(makeVariableValuePath(testFunctionManager, expression));
        } else if (expression instanceof FilteredVariableAccess) {
            paths.add(makeVariableValuePath(testFunctionManager, expression));
        }

        if (expression instanceof QualifiedVariableAccess) {
            QualifiedVariableAccess variableAccess = (QualifiedVariableAccess)expression;
            if (variableAccess.getPaths() != null) {
                for (Expression path : variableAccess.getPaths()) {
                    addVariableValuePaths(testFunctionManager, paths, path);
                }
            }
        }
    }

    /**
     * Builds one path element: a name plus an optional filter. For a filtered access, the name
     * comes from the simple variable at the bottom of its parent chain; for a[1][2] the loop walks
     * from the outer filter through the inner one to "a". If that bottom node is not a simple
     * access, the name stays null. The filter itself is taken only from expr.
     */
    private static IVariableValuePath makeVariableValuePath(ITestFunctionManager testFunctionManager, Expression expr) throws ExpressionError {
        String name = null;

        if (expr instanceof SimpleVariableAccess) {
            name = ((SimpleVariableAccess)expr).getName();
        } else if (expr instanceof FilteredVariableAccess) {
            FilteredVariableAccess fva = (FilteredVariableAccess)expr;
            while (fva.getParentVariable() instanceof FilteredVariableAccess) {
                fva = (FilteredVariableAccess)fva.getParentVariable();
            }
            if (fva.getParentVariable() instanceof SimpleVariableAccess) {
                SimpleVariableAccess sva = (SimpleVariableAccess)fva.getParentVariable();
                name = sva.getName();
            }
        }

        IVariableValuePathFilter pathFilter = null;

        if (expr instanceof FilteredVariableAccess) {
            FilteredVariableAccess filteredVariableAccess = (FilteredVariableAccess)expr;

            // Operator expressions and variable references inside brackets become conditions
            // evaluated against the element. Anything else is treated as a literal and becomes a
            // numeric index or a string property.
            if (filteredVariableAccess.getFilter() instanceof BinaryOpExpression) {
                // Filters are always converted with escaping mode off, whatever mode the enclosing
                // expression used.
                IValue filterExpression = fromTestLanguage(testFunctionManager, filteredVariableAccess.getFilter(), false);
                pathFilter = new VariableValueCondition(filterExpression);
            } else if ((filteredVariableAccess.getFilter() instanceof SimpleVariableAccess) ||
                    (filteredVariableAccess.getFilter() instanceof QualifiedVariableAccess) ||
                    (filteredVariableAccess.getFilter() instanceof FilteredVariableAccess) ||
                    (filteredVariableAccess.getFilter() instanceof ToplevelVariableAccess)) {
                IValue filterExpression = fromTestLanguage(testFunctionManager, filteredVariableAccess.getFilter(), false);
                pathFilter = new VariableValueCondition(filterExpression);
            } else {
                IValue indexValue = fromTestLanguage(testFunctionManager, filteredVariableAccess.getFilter(), false);

                // A numeric filter is one-based in the text and stored zero-based: a[1] becomes
                // index 0.
                if ((indexValue instanceof IPrimitiveValue) && (((IPrimitiveValue)indexValue).getValue() instanceof BigDecimal)) {
                    BigDecimal index = (BigDecimal)((IPrimitiveValue)indexValue).getValue();
                    index = index.subtract(BD_1);
                    indexValue = ValueFactory.makeValue(index);
                    pathFilter = new VariableValueIndex(indexValue);
                }

                // A string filter such as a["name"] becomes a property lookup. A value from the
                // numeric branch is still a BigDecimal, so it never reaches this branch. A boolean
                // or null filter matches neither branch and leaves pathFilter null, so the path
                // element has no filter.
                if ((indexValue instanceof IPrimitiveValue) && (((IPrimitiveValue)indexValue).getValue() instanceof String)) {
                    String value = (String)(((IPrimitiveValue)indexValue).getValue());
                    pathFilter = new VariableValueProperty(indexValue);
                }
            }
        }

        return new VariableValuePathImpl(name, pathFilter);
    }


    /**
     * Formats in the top-level form, with character escaping off and escaping enabled.
     */
    public static StringBuilder format(StringBuilder toBuilder, final IValue value) {
        return format(toBuilder, value, false, true, false);
    }

    /**
     * Appends value to toBuilder and returns the same builder. Nested operands, filters and
     * arguments are formatted with topLevel false, which quotes strings and leaves out the braces.
     * disableEscaping turns off all string escaping for the whole subtree.
     */
    public static StringBuilder format(StringBuilder toBuilder, final IValue value, boolean useCharacterEscaping, boolean topLevel, boolean disableEscaping) {

        // null writes "null" only if something is already in the builder: formatting null alone
        // gives "", while as the right operand of x = it gives "{x = null}".
        if (value == null) {
            if (toBuilder.length() > 0) {
                toBuilder.append("null");
            }
            return toBuilder;
        }

        // Invalid text is written back exactly as it was captured, with no braces or escaping, so
        // a string parse() could not read comes out unchanged.
        if (value instanceof IInvalidExpressionValue) {
            IInvalidExpressionValue invalidExpressionValue = (IInvalidExpressionValue)value;
            toBuilder.append(invalidExpressionValue.getValue());
            return toBuilder;
        }

        // URL and template values are written raw, with no quoting or escaping.
        if (value instanceof IUrlValue) {
            IUrlValue urlValue = (IUrlValue)value;
            toBuilder.append(urlValue.getUrl());
            return toBuilder;
        }

        if (value instanceof ITemplateValue) {
            ITemplateValue templateValue = (ITemplateValue)value;
            toBuilder.append(templateValue.getTemplatePath());
            return toBuilder;
        }

        if (value instanceof IPrimitiveValue) {
            IPrimitiveValue portableValue = (IPrimitiveValue)value;
            Serializable serializable = portableValue.getValue();

            if (serializable == null) {
                if (toBuilder.length() > 0) {
                    toBuilder.append("null");
                }
                return toBuilder;
            }

            if (!topLevel && (serializable instanceof String)) {
                toBuilder.append('"');
            }

            // At top level, numbers and booleans are wrapped in braces, so 5 is written "{5}",
            // while a top-level string is written bare.
            if (topLevel && ((serializable instanceof Number) || (serializable instanceof Boolean))) {
                toBuilder.append('{');
            }

            if (!disableEscaping && !portableValue.isEscapingDisabled() && (serializable instanceof String)) {
                String string = (String)serializable;
                // At top level without character escaping, only backslashes and '{' are escaped:
                // a{b}\ becomes a\{b}\\; '}' is left alone.
                if (!useCharacterEscaping && topLevel) {
                    serializable = string.replace("\\", "\\\\").replace("{", "\\{");
                } else {
                    // Inside an expression, strings are quoted. A nested string has its backslashes
                    // doubled first, then CR, LF, tab and double quote are written as escape
                    // sequences so the string stays on one line inside its quotes.
                    serializable = (topLevel ? string : string.replace("\\", "\\\\")).replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t").replace("\"", "\\\"");
                }
            }

            // Timestamp is checked before Date because Timestamp extends Date. A Timestamp gets
            // date and time, any other Date gets the date only, both in GMT, and each shared
            // format is locked while in use.
            if (serializable instanceof Timestamp) {
                synchronized (dateTimeFormat) {
                    toBuilder.append(dateTimeFormat.format((Timestamp)serializable));
                }
            } else if (serializable instanceof Date) {
                synchronized (dateFormat) {
                    toBuilder.append(dateFormat.format((Date)serializable));
                }
            } else {
                // Any other value, such as a BigDecimal or Boolean, is written through its
                // toString.
                toBuilder.append(serializable);
            }

            if (!topLevel && (serializable instanceof String)) {
                toBuilder.append('"');
            }

            if (topLevel && ((serializable instanceof Number) || (serializable instanceof Boolean))) {
                toBuilder.append('}');
            }

            return toBuilder;
        }

        // A compound value writes its parts one after another with the same flags; there is no
        // separator and no enclosing brace pair.
        if (value instanceof ICompoundValue) {
            ICompoundValue compoundValue = (ICompoundValue)value;

            for (IValue part : compoundValue.getParts()) {
                format(toBuilder, part, useCharacterEscaping, topLevel, disableEscaping);
            }
            return toBuilder;
        }

        // Variables, operations and function calls share one brace pair at top level.
        // AddOperation(x, 1) is written "{x + 1}", because the operands are formatted as nested
        // values without braces.
        if (topLevel) {
            toBuilder.append('{');
        }

        // Path elements are joined with '.', and the first one gets '$' when the variable has its
        // top-level flag set, for example $a.b[2].
        if (value instanceof IVariableValue) {
            IVariableValue variableValue = (IVariableValue)value;
            if (variableValue.getPaths() != null) {
                boolean first = true;
                for (IVariableValuePath path : variableValue.getPaths()) {
                    if (first) {
                        if (variableValue.isTopLevel()) {
                            toBuilder.append('$');
                        }
                        first = false;
                    } else {
                        toBuilder.append('.');
                    }
                    toBuilder.append(path.getElementName());
                    // Stored zero-based indexes are written one-based, so 0 becomes [1]. An index
                    // whose value is not a BigDecimal is written as empty brackets.
                    if (path.getFilter() instanceof IVariableValueIndex) {
                        IVariableValueIndex variableValueIndex = (IVariableValueIndex)path.getFilter();
                        toBuilder.append('[');
                        IValue indexValue = variableValueIndex.getIndexValue();
                        if ((indexValue instanceof IPrimitiveValue) && (((IPrimitiveValue)indexValue).getValue() instanceof BigDecimal)) {
                            BigDecimal index = (BigDecimal)((IPrimitiveValue)indexValue).getValue();
                            toBuilder.append(index.intValue() + 1);
                        }
                        toBuilder.append(']');
                    } else if (path.getFilter() instanceof IVariableValueProperty) {
                        IVariableValueProperty variableValueProperty = (IVariableValueProperty)path.getFilter();
                        toBuilder.append('[');
                        format(toBuilder, variableValueProperty.getPropertyName(), useCharacterEscaping, false, disableEscaping);
                        toBuilder.append(']');
                    } else if (path.getFilter() instanceof IVariableValueCondition) {
                        IVariableValueCondition  variableValueCondition = (IVariableValueCondition)path.getFilter();
                        toBuilder.append('[');
                        format(toBuilder, variableValueCondition.getCondition(), useCharacterEscaping, false, disableEscaping);
                        toBuilder.append(']');
                    }
                }
            }
        } else if (value instanceof IBinaryOperation) {
            // Written as lhs, space, operator, space, rhs. No parentheses are added around nested
            // operations.
            IBinaryOperation binaryExpression = (IBinaryOperation)value;
            format(toBuilder, binaryExpression.getLhsValue(), useCharacterEscaping, false, disableEscaping);
            toBuilder.append(' ');
            toBuilder.append(EXPRESSION_OPERATOR_MAP.get(value.getClass()));
            toBuilder.append(' ');
            format(toBuilder, binaryExpression.getRhsValue(), useCharacterEscaping, false, disableEscaping);
        } else if (value instanceof IFunctionCall) {
            IFunctionCall functionCall = (IFunctionCall)value;
            // The function id is cast to IdentifierImpl, and the arguments are written
            // comma-separated as nested values, for example {f("a", 2)}.
            IdentifierImpl id = (IdentifierImpl)functionCall.getTestFunctionId();
            toBuilder.append(id.getId()).append("(");
             if (!CollectionSupport.isNullOrEmpty(functionCall.getArguments())){
                boolean first = true;
                for (IArgument argument : functionCall.getArguments()) {
                    if (first) {
                        first = false;
                    }else {
                        toBuilder.append(", ");
                    }
                    format(toBuilder, argument.getValue(), useCharacterEscaping, false, disableEscaping);
                }
            }
            toBuilder.append(")");
        }

        if (topLevel) {
            toBuilder.append('}');
        }

        return toBuilder;
    }


    /**
     * Parses expression text into an IValue. null or empty input gives null. Text with syntax
     * errors gives a value holding the original text, either an invalid-expression value or a
     * plain string value depending on returnInvalidExpression.
     */
    public static IValue parse(ITestFunctionManager testFunctionManager, String expressionString, boolean returnInvalidExpression) throws ExpressionError {
        if (StringSupport.isNullOrEmpty(expressionString)) {
            return null;
        }

        TestExpression testExpression = null;

        // The lock covers both the lazy creation and the parse call, so the shared parser serves
        // one thread at a time. The conversion to IValue runs after the lock is released.
        synchronized(testExpressionParserSync) {
            if (testExpressionParser == null) {
                @SuppressWarnings("deprecation")
                Injector guiceInjector = new TestExpressionStandaloneSetup().createInjectorAndDoEMFRegistration();
                @SuppressWarnings("deprecation")
                IParser tmp = guiceInjector.getInstance(IParser.class);
                testExpressionParser = tmp;
            }

            String lineSeparator = System.getProperty("line.separator");
            // The text is parsed with a leading "}" and a trailing "{", each on its own line.
            IParseResult result = testExpressionParser.parse(new StringReader("}"+lineSeparator+expressionString+lineSeparator+"{"));

            // Syntax errors do not throw here; ExpressionError can only come from the conversion
            // step.
            if (result.hasSyntaxErrors()) {
                return returnInvalidExpression ? ValueFactory.makeInvalidExpressionValue(expressionString) : ValueFactory.makeValue(expressionString);
            }
            testExpression = (TestExpression)result.getRootASTElement();
        }
        // Escaping mode is off, so backslash sequences in free text are kept exactly as written.
        return fromTestLanguage(testFunctionManager, testExpression, false);
    }

    /**
     * Wraps text in one brace pair: "a" becomes "{a}".
     */
    public static String encloseExpression(String unwrappedExpression) {
        return "{"+unwrappedExpression+"}";
    }

    /**
     * Replaces each {name} in the expression with the value the provider returns for that name.
     *
     * @param substitutionValueProvider non-null
     */
    public static String substitute(String titleExpression, ISubstitutionValueProvider substitutionValueProvider) {
        // Scans left to right: literal text is copied between placeholders, and each {name} is
        // replaced with the provider's value. For "Hi {n}!" with n giving "Bo", "Hi " is copied,
        // "Bo" replaces {n} and "!" is copied, giving "Hi Bo!". A null value from the provider is
        // appended as "null".
        StringBuilder descr = new StringBuilder();
        int openBracePos = titleExpression.indexOf('{');
        int closeBracePos = -1;
        while (openBracePos >= 0) {
            // closeBracePos starts at -1 so the first copy starts at index 0. Nothing is appended
            // when two placeholders touch, as in "{a}{b}".
            if (openBracePos > closeBracePos + 1) {
                descr.append(titleExpression.substring(closeBracePos + 1, openBracePos));
            }

            // The first '}' after the '{' ends the name, so braces do not nest: "{a{b}c}" looks up
            // "a{b" and then copies "c}".
            closeBracePos = titleExpression.indexOf('}', openBracePos + 1);

            if (closeBracePos < 0) {
                // unclosed brace: keep the rest as it is
                descr.append(titleExpression.substring(openBracePos));
                return descr.toString();
            }

            String variableName = titleExpression.substring(openBracePos + 1, closeBracePos);
            String variableValue = substitutionValueProvider.getSubstitutionValue(variableName);
            descr.append(variableValue);
            // The next search starts after the closing brace, so the text just substituted is
            // never scanned again.
            openBracePos = titleExpression.indexOf('{', closeBracePos + 1);
        }

        // Copies what follows the last '}'. For a string with no '{', closeBracePos is still -1,
        // so the whole string is copied; an empty string yields "".
        if (closeBracePos < titleExpression.length() - 1) {
            descr.append(titleExpression.substring(closeBracePos + 1));
        }

        return descr.toString();
    }

}
