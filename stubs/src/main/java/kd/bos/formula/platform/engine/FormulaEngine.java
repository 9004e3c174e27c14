// Stand-in for the platform's kd.bos.formula.platform.engine.FormulaEngine: evaluates a formula. A small evaluator of its
// own: numbers, 'text', + - * / %, comparisons (= == != <> < <= > >=), and/or, parentheses, calls of the registered
// functions (registerFunctions), and variables: a name of the variable map, followed by a dotted path into the
// DynamicObject it holds (an entry gives the list of its rows' values; "*" stands for the first variable).
package kd.bos.formula.platform.engine;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.platform.api.IFormulaFunctions;
import kd.bos.kscript.KScriptException;
import kd.bos.kscript.runtime.Interpreter;

/**
 * Evaluates a formula string in one pass with a recursive-descent Parser whose methods, from or
 * down through and, comparison, sum, product and unary to primary, fix precedence, so 1+2*3 gives
 * 7. Function sets in the shared static list are searched newest first, and the first whose
 * existFunction accepts the name evaluates the call. Numbers from functions and variables that are
 * not BigDecimal become BigDecimal, null counts as zero in arithmetic, and division rounds to
 * DECIMAL64. Parse and lookup errors, and text left after the formula, are thrown as
 * KScriptException naming the position. The overload taking an Interpreter ignores it.
 */
public class FormulaEngine {
    private static final List<IFormulaFunctions> FUNCTIONS = new CopyOnWriteArrayList<>();

    private FormulaEngine() {
    }

    /** Makes a set of custom functions callable from formulas (a later set with the same name wins). */
    public static void registerFunctions(IFormulaFunctions functions) {
        FUNCTIONS.add(0, functions);
    }

    public static Object runFormula(String formula, Map<String, Object> variables) {
        return new Parser(formula, variables).parse();
    }

    public static Object runFormula(Interpreter interpreter, String formula, Map<String, Object> variables) {
        return runFormula(formula, variables);
    }

    private static final class Parser {
        private final String text;
        private final Map<String, Object> vars;
        private int pos;

        Parser(String text, Map<String, Object> vars) {
            this.text = text;
            this.vars = vars;
        }

        Object parse() {
            Object value = or();
            skip();
            if (pos < text.length()) {
                throw error("unexpected '" + text.charAt(pos) + "'");
            }
            return value;
        }

        private KScriptException error(String message) {
            return new KScriptException(message + " at " + pos + " in formula: " + text);
        }

        private void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private boolean eat(String token) {
            skip();
            if (text.regionMatches(true, pos, token, 0, token.length())) {
                boolean word = Character.isLetter(token.charAt(0));
                int end = pos + token.length();
                if (word && end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
                    return false;
                }
                pos = end;
                return true;
            }
            return false;
        }

        private Object or() {
            Object left = and();
            while (eat("||") || eat("or")) {
                boolean l = truth(left);
                Object right = and();
                left = l || truth(right);
            }
            return left;
        }

        private Object and() {
            Object left = comparison();
            while (eat("&&") || eat("and")) {
                boolean l = truth(left);
                Object right = comparison();
                left = l && truth(right);
            }
            return left;
        }

        private Object comparison() {
            Object left = sum();
            String[] ops = {"==", "!=", "<>", "<=", ">=", "=", "<", ">"};
            for (String op : ops) {
                if (eat(op)) {
                    return compare(op, left, sum());
                }
            }
            return left;
        }

        private Object sum() {
            Object left = product();
            while (true) {
                if (eat("+")) {
                    Object right = product();
                    left = left instanceof String || right instanceof String ? text(left) + text(right)
                            : number(left).add(number(right));
                } else if (eat("-")) {
                    left = number(left).subtract(number(product()));
                } else {
                    return left;
                }
            }
        }

        private Object product() {
            Object left = unary();
            while (true) {
                if (eat("*")) {
                    left = number(left).multiply(number(unary()));
                } else if (eat("/")) {
                    left = number(left).divide(number(unary()), MathContext.DECIMAL64);
                } else if (eat("%")) {
                    left = number(left).remainder(number(unary()));
                } else {
                    return left;
                }
            }
        }

        private Object unary() {
            if (eat("-")) {
                return number(unary()).negate();
            }
            if (eat("!") || eat("not")) {
                return !truth(unary());
            }
            return primary();
        }

        private Object primary() {
            skip();
            if (pos >= text.length()) {
                throw error("formula ends early");
            }
            char c = text.charAt(pos);
            if (eat("(")) {
                Object value = or();
                expect(")");
                return value;
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                return new BigDecimal(text.substring(start, pos));
            }
            if (c == '\'' || c == '"') {
                int end = text.indexOf(c, pos + 1);
                if (end < 0) {
                    throw error("unclosed text");
                }
                String value = text.substring(pos + 1, end);
                pos = end + 1;
                return value;
            }
            if (Character.isLetter(c) || c == '_' || c == '*' || c == '$') {
                int start = pos;
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_.$".indexOf(text.charAt(pos)) >= 0
                        || text.charAt(pos) == '*' && (pos == start || text.charAt(pos - 1) == '.'))) {
                    pos++;
                }
                String name = text.substring(start, pos);
                if (eat("(")) {
                    List<Object> args = new ArrayList<>();
                    if (!eat(")")) {
                        do {
                            args.add(or());
                        } while (eat(","));
                        expect(")");
                    }
                    return call(name, args);
                }
                if ("true".equalsIgnoreCase(name) || "false".equalsIgnoreCase(name)) {
                    return Boolean.valueOf(name);
                }
                if ("null".equalsIgnoreCase(name)) {
                    return null;
                }
                return variable(name);
            }
            throw error("unexpected '" + c + "'");
        }

        private void expect(String token) {
            if (!eat(token)) {
                throw error("'" + token + "' expected");
            }
        }

        private Object call(String name, List<Object> args) {
            for (IFormulaFunctions functions : FUNCTIONS) {
                if (functions.existFunction(name)) {
                    return plainNumber(functions.evalFunction(name, args));
                }
            }
            throw error("unknown function " + name);
        }

        private Object variable(String path) {
            String[] parts = path.split("\\.");
            Object value;
            if ("*".equals(parts[0])) {
                value = vars.isEmpty() ? null : vars.values().iterator().next();
            } else if (vars.containsKey(parts[0])) {
                value = vars.get(parts[0]);
            } else {
                throw error("unknown variable " + parts[0]);
            }
            for (int i = 1; i < parts.length; i++) {
                value = step(value, parts[i]);
            }
            return plainNumber(value);
        }

        private Object step(Object value, String name) {
            if (value instanceof DynamicObject) {
                return ((DynamicObject) value).get(name);
            }
            if (value instanceof Map) {
                return ((Map<?, ?>) value).get(name);
            }
            if (value instanceof Collection) {
                List<Object> values = new ArrayList<>();
                for (Object row : (Collection<?>) value) {
                    Object item = step(row, name);
                    if (item instanceof Collection) {
                        values.addAll((Collection<?>) item);
                    } else {
                        values.add(plainNumber(item));
                    }
                }
                return values;
            }
            return null;
        }

        private static Object plainNumber(Object value) {
            if (value instanceof Number && !(value instanceof BigDecimal)) {
                return new BigDecimal(value.toString());
            }
            return value;
        }

        private BigDecimal number(Object value) {
            if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            }
            if (value == null) {
                return BigDecimal.ZERO;
            }
            if (value instanceof Number || value instanceof String) {
                try {
                    return new BigDecimal(value.toString().trim());
                } catch (NumberFormatException e) {
                    throw error("not a number: " + value);
                }
            }
            if (value instanceof Collection && ((Collection<?>) value).size() == 1) {
                return number(((Collection<?>) value).iterator().next());
            }
            throw error("not a number: " + value);
        }

        private static String text(Object value) {
            return value == null ? "" : value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString()
                    : value.toString();
        }

        private static boolean truth(Object value) {
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).signum() != 0;
            }
            return value != null && !"".equals(value);
        }

        private Object compare(String op, Object left, Object right) {
            int cmp;
            if ((left instanceof BigDecimal || left instanceof Number) && (right instanceof BigDecimal || right instanceof Number)) {
                cmp = number(left).compareTo(number(right));
            } else {
                cmp = text(left).compareTo(text(right));
            }
            switch (op) {
                case "<":
                    return cmp < 0;
                case "<=":
                    return cmp <= 0;
                case ">":
                    return cmp > 0;
                case ">=":
                    return cmp >= 0;
                case "!=":
                case "<>":
                    return cmp != 0;
                default:
                    return cmp == 0;
            }
        }
    }
}
