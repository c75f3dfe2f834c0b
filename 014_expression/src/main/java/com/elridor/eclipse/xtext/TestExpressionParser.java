/*
 * Turns the framed text of a test expression template into a TestExpression tree by recursive
 * descent over one Input object, whose text and cursor are shared by every parsing method.
 * parse(Reader) reads the whole reader, checks the frame and walks the template; each binary level
 * calls the next through OPERATORS down to primary, which calls path, number and string. Parsing
 * methods signal failure only by throwing SyntaxError, which unwinds the whole descent to parse.
 */
package com.elridor.eclipse.xtext;

import com.elridor.eclipse.xtext.testExpression.BinaryOpExpression;
import com.elridor.eclipse.xtext.testExpression.BooleanLiteral;
import com.elridor.eclipse.xtext.testExpression.Expression;
import com.elridor.eclipse.xtext.testExpression.FilteredVariableAccess;
import com.elridor.eclipse.xtext.testExpression.FreeText;
import com.elridor.eclipse.xtext.testExpression.FunctionCall;
import com.elridor.eclipse.xtext.testExpression.IntegerLiteral;
import com.elridor.eclipse.xtext.testExpression.NullLiteral;
import com.elridor.eclipse.xtext.testExpression.ParameterList;
import com.elridor.eclipse.xtext.testExpression.QualifiedVariableAccess;
import com.elridor.eclipse.xtext.testExpression.RealLiteral;
import com.elridor.eclipse.xtext.testExpression.SimpleVariableAccess;
import com.elridor.eclipse.xtext.testExpression.StringLiteral;
import com.elridor.eclipse.xtext.testExpression.TestExpression;
import com.elridor.eclipse.xtext.testExpression.ToplevelVariableAccess;

import java.io.IOException;
import java.io.Reader;

import org.eclipse.xtext.ParserRule;
import org.eclipse.xtext.RuleCall;
import org.eclipse.xtext.nodemodel.ICompositeNode;
import org.eclipse.xtext.nodemodel.impl.NodeModelBuilder;
import org.eclipse.xtext.parser.IParseResult;
import org.eclipse.xtext.parser.IParser;
import org.eclipse.xtext.parser.ParseResult;
import org.eclipse.xtext.util.ReplaceRegion;

/**
 * Hand-written recursive-descent parser of the test-expression language.
 *
 * <pre>
 * input      := '}' LS Template LS '{'            (the frame ExpressionSupport.parse adds)
 * Template   := ( FreeText | '{' Expr '}' )*       FreeText runs to an unescaped '{'; \{ and \\ are unescaped
 * Expr       := Or
 * Or         := And ( 'or' And )*                  and/or in any case
 * And        := Cmp ( 'and' Cmp )*
 * Cmp        := Add ( ('=' | '!=' | '&gt;' | '&gt;=' | '&lt;' | '&lt;=' | '~' | '!~') Add )*
 * Add        := Mul ( ('+' | '-' | '&amp;') Mul )*
 * Mul        := Prim ( ('*' | '/' | '%') Prim )*
 * Prim       := STRING | ['-'] NUMBER | 'true' | 'false' | 'null' | '(' Expr ')'
 *             | '$' Path | Path '(' [ Expr (',' Expr)* ] ')' | Path
 * Path       := ID ( '[' Expr ']' )* ( '.' ID ( '[' Expr ']' )* )*
 * </pre>
 *
 * Whitespace may stand between the tokens of an expression. Any error gives a result with
 * syntax errors and no tree.
 */
public class TestExpressionParser implements IParser {

    /** Binary operators by precedence, lowest first. Longer symbols come before their prefixes. */
    private static final String[][] OPERATORS = {
        { "or" }, { "and" }, { "!=", ">=", "<=", "!~", "=", ">", "<", "~" }, { "+", "-", "&" }, { "*", "/", "%" } };

    private static class SyntaxError extends Exception {
        SyntaxError() {
            // Carries no message or cause and disables suppression and stack trace capture, so
            // throwing it for every failed parse stays cheap.
            super(null, null, false, false);
        }
    }

    @Override
    public IParseResult parse(Reader reader) {
        StringBuilder text = new StringBuilder();
        try {
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) > 0;) {
                text.append(buffer, 0, n);
            }
        } catch (IOException e) {
            // A read failure gives an error result over the text read so far.
            return new ParseResult(null, new NodeModelBuilder().newRootNode(text.toString()), true);
        }
        // The node model is only the root node over the whole text.
        ICompositeNode rootNode = new NodeModelBuilder().newRootNode(text.toString());
        try {
            // The Input constructor also throws SyntaxError when the frame is missing, so it stays
            // inside the try.
            return new ParseResult(new Input(text.toString()).template(), rootNode, false);
        } catch (SyntaxError e) {
            return new ParseResult(null, rootNode, true);
        }
    }

    @Override
    public IParseResult parse(ParserRule rule, Reader reader) {
        throw new UnsupportedOperationException("Only parse(Reader) is supported");
    }

    @Override
    public IParseResult parse(RuleCall ruleCall, Reader reader, int initialLookAhead) {
        throw new UnsupportedOperationException("Only parse(Reader) is supported");
    }

    @Override
    public IParseResult reparse(IParseResult previousParseResult, ReplaceRegion replaceRegion) {
        throw new UnsupportedOperationException("Only parse(Reader) is supported");
    }

    /** The state of one parse: the text and the position in it. */
    private static class Input {
        private final String text;
        private int pos;
        private final int end;

        Input(String framed) throws SyntaxError {
            String head = "}" + System.lineSeparator();
            String tail = System.lineSeparator() + "{";
            // The length check stops head and tail from sharing characters: with a newline
            // separator, "}", newline, "{" starts with the head and ends with the tail but has
            // three characters, fewer than four, so it is rejected.
            if (framed.length() < head.length() + tail.length() || !framed.startsWith(head) || !framed.endsWith(tail)) {
                throw new SyntaxError();
            }
            text = framed;
            pos = head.length();
            // For "}", newline, "ab", newline, "{" (six characters, newline separator), pos starts
            // at 2 and end is 4, so no method reads into the tail.
            end = framed.length() - tail.length();
        }

        TestExpression template() throws SyntaxError {
            TestExpression root = new TestExpression();
            while (pos < end) {
                // Each '{' opens an embedded expression that must be closed by '}'; expect skips
                // whitespace before that '}'.
                if (text.charAt(pos) == '{') {
                    ++pos;
                    root.getBody().add(expression());
                    expect('}');
                } else {
                    StringBuilder value = new StringBuilder();
                    for (; pos < end && text.charAt(pos) != '{'; ++pos) {
                        char ch = text.charAt(pos);
                        // A backslash before any other character, or as the last one before end,
                        // is kept; a\{b yields the free text a{b, and the escaped '{' does not end
                        // the run.
                        if (ch == '\\' && pos + 1 < end && (text.charAt(pos + 1) == '{' || text.charAt(pos + 1) == '\\')) {
                            ch = text.charAt(++pos);
                        }
                        value.append(ch);
                    }
                    root.getBody().add(new FreeText(value.toString()));
                }
            }
            return root;
        }

        Expression expression() throws SyntaxError {
            return binary(0);
        }

        private Expression binary(int level) throws SyntaxError {
            // Level 5, past the last operator row, is a primary; each level takes its operands
            // from the level above, so later rows bind tighter.
            if (level == OPERATORS.length) {
                return primary();
            }
            Expression left = binary(level + 1);
            for (String op; (op = operator(OPERATORS[level])) != null;) {
                // The loop folds left, so 1 - 2 - 3 becomes ((1 - 2) - 3), and a or b and c
                // becomes a or (b and c).
                left = new BinaryOpExpression(left, op, binary(level + 1));
            }
            return left;
        }

        /** Consumes and returns the next operator, as written, if it is one of these. */
        private String operator(String[] ops) {
            skipSpace();
            for (String op : ops) {
                // Word operators match in any case and must not be followed by an identifier
                // character, so "a ordered" does not read "or" as an operator; symbols match
                // exactly.
                boolean word = Character.isLetter(op.charAt(0));
                // The bound keeps a match from running into the tail frame.
                if (text.regionMatches(word, pos, op, 0, op.length()) && pos + op.length() <= end
                        && !(word && isIdentifierPart(pos + op.length()))) {
                    pos += op.length();
                    return text.substring(pos - op.length(), pos);
                }
            }
            return null;
        }

        private Expression primary() throws SyntaxError {
            skipSpace();
            char ch = peek(0);
            if (ch == '(') {
                ++pos;
                Expression expression = expression();
                expect(')');
                return expression;
            } else if (ch == '"') {
                return new StringLiteral(string());
            } else if (ch == '$') {
                ++pos;
                return new ToplevelVariableAccess(path());
            } else if (Character.isDigit(ch) || (ch == '-' && Character.isDigit(peek(1)))) {
                return number();
            }
            int start = pos;
            String word = identifier();
            // These keywords are case-sensitive: True is read as a path.
            if ("true".equals(word) || "false".equals(word)) {
                return new BooleanLiteral(word);
            } else if ("null".equals(word)) {
                return new NullLiteral();
            }
            pos = start;
            QualifiedVariableAccess path = path();
            skipSpace();
            if (peek(0) != '(') {
                return path;
            }
            ++pos;
            ParameterList parameterList = null;
            skipSpace();
            if (peek(0) != ')') {
                parameterList = new ParameterList();
                // Each argument is wrapped in its own Expression; the loop condition consumes a
                // comma as a side effect, and ++pos > 0 is always true, so f(a, b) reads two
                // arguments and stops at ')'.
                do {
                    parameterList.getParameters().add(new Expression(expression()));
                    skipSpace();
                } while (peek(0) == ',' && ++pos > 0);
            }
            expect(')');
            return new FunctionCall(path, parameterList);
        }

        private QualifiedVariableAccess path() throws SyntaxError {
            QualifiedVariableAccess path = new QualifiedVariableAccess();
            do {
                skipSpace();
                String name = identifier();
                // true, false and null are refused only in exact case, and and or in any case,
                // matching how primary and operator recognize them.
                if (name.equals("true") || name.equals("false") || name.equals("null")
                        || name.equalsIgnoreCase("and") || name.equalsIgnoreCase("or")) {
                    throw new SyntaxError();
                }
                Expression element = new SimpleVariableAccess(name);
                // Filters stack left to right: rows[1][2] becomes a filter of a filter of rows,
                // and whitespace may stand before each '[' and before the '.'.
                for (skipSpace(); peek(0) == '['; skipSpace()) {
                    ++pos;
                    Expression filter = expression();
                    expect(']');
                    element = new FilteredVariableAccess(element, filter);
                }
                path.getPaths().add(element);
            } while (peek(0) == '.' && ++pos > 0);
            return path;
        }

        private String identifier() throws SyntaxError {
            int start = pos;
            // A letter or underscore must come first, so an empty expression such as {} fails here
            // when primary reaches the '}'.
            if (!Character.isLetter(peek(0)) && peek(0) != '_') {
                throw new SyntaxError();
            }
            while (isIdentifierPart(pos)) {
                ++pos;
            }
            return text.substring(start, pos);
        }

        private Expression number() {
            int start = pos;
            if (peek(0) == '-') {
                ++pos;
            }
            digits();
            boolean real = false;
            // A fraction needs a digit after the dot, so in 1.x only 1 is taken and the dot is
            // left behind, which then fails at expect('}').
            if (peek(0) == '.' && Character.isDigit(peek(1))) {
                ++pos;
                digits();
                real = true;
            }
            if ((peek(0) == 'e' || peek(0) == 'E')
                    && (Character.isDigit(peek(1)) || ((peek(1) == '+' || peek(1) == '-') && Character.isDigit(peek(2))))) {
                // Skips the e and either its sign or its first digit; 2.5e-3 gives a RealLiteral,
                // while 3e stops before the e as an IntegerLiteral.
                pos += 2;
                digits();
                real = true;
            }
            String value = text.substring(start, pos);
            return real ? new RealLiteral(value) : new IntegerLiteral(value);
        }

        private void digits() {
            while (Character.isDigit(peek(0))) {
                ++pos;
            }
        }

        /** A double-quoted string: \n \r \t \b \f \" \' \\ are unescaped, any other backslash is kept. */
        private String string() throws SyntaxError {
            StringBuilder value = new StringBuilder();
            // The loop starts past the opening quote; an escaped quote is consumed with its
            // backslash, so it does not end the string.
            for (++pos; peek(0) != '"'; ++pos) {
                char ch = peek(0);
                // peek gives 0 at end, so an unterminated string keeps looping until this check
                // throws.
                if (pos >= end) {
                    throw new SyntaxError();
                }
                if (ch == '\\' && pos + 1 < end) {
                    int escape = "nrtbf\"'\\".indexOf(peek(1));
                    if (escape >= 0) {
                        // The two strings are parallel, so the escape letter's index picks the
                        // replacement and \t gives a tab; an unknown escape such as \x keeps the
                        // backslash and appends x on the next pass.
                        ch = "\n\r\t\b\f\"'\\".charAt(escape);
                        ++pos;
                    }
                }
                value.append(ch);
            }
            ++pos;
            return value.toString();
        }

        private void expect(char ch) throws SyntaxError {
            skipSpace();
            if (peek(0) != ch) {
                throw new SyntaxError();
            }
            ++pos;
        }

        private void skipSpace() {
            while (pos < end && Character.isWhitespace(text.charAt(pos))) {
                ++pos;
            }
        }

        private boolean isIdentifierPart(int at) {
            return at < end && (Character.isLetterOrDigit(text.charAt(at)) || text.charAt(at) == '_');
        }

        /** The character this many places ahead, or 0 past the end of the framed text. */
        private char peek(int ahead) {
            // Returning 0 makes every character test fail at the end without a separate bounds
            // check.
            return pos + ahead < end ? text.charAt(pos + ahead) : 0;
        }
    }
}
