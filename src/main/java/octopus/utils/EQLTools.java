package octopus.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Tools for working with EQL queries
 */
public class EQLTools {
    /**
     * Extended parameters
     */
    public interface ExtendedParams {
        /**
         * @param paramName name of parameter
         * @return true if parameter named {@code paramName} is set
         */
        boolean has(String paramName);

        /**
         * @param paramName name of parameter
         * @return get value of parameter named {@code paramName}
         */
        Object get(String paramName);
    }

    /**
     * Replaces parameters in query, e.g. <pre>{@code get Object WHERE name like "%name%"}</pre>
     * @param eql query
     * @param params set of query parameters
     * @return query with parameters applied
     * @throws RuntimeException unmatched parameters or parentheses
     */
    public static String applyParams(String eql, final Props params) throws RuntimeException {
        // Without params nothing is substituted and no condition is removed, so any %name% left in
        // the query stays as written.
        if (params == null) {
            return eql;
        }
        // Wraps Props as ExtendedParams so that both overloads share one parser.
        return applyParams(eql, new ExtendedParams() {
            @Override
            public boolean has(String paramName) {
                return params.has(paramName);
            }

            @Override
            public Object get(String paramName) {
                return params.get(paramName);
            }
        });
    }

    /**
     * Replaces parameters in query, e.g. <pre>{@code get Object WHERE name like "%name%"}</pre>
     * @param eql query
     * @param params set of query parameters
     * @return query with parameters applied
     * @throws RuntimeException unmatched parameters or parentheses
     */
    public static String applyParams(String eql, ExtendedParams params) throws RuntimeException {
        StringBuilder sb = new StringBuilder();

        int pos = 0;
        while (pos < eql.length()) {
            // Text between pos and the next percent sign is copied as is; everything before pos is
            // already in sb.
            int paramStart = eql.indexOf("%", pos);
            if (paramStart == -1) {
                sb.append(eql.substring(pos));
                break;
            }
            int paramEnd = eql.indexOf("%", paramStart + 1);
            if (paramEnd == -1) {
                // Any lone percent sign throws, including one meant as a LIKE wildcard, so such
                // patterns must arrive through a parameter.
                throw new RuntimeException("Missing percent sign after parameter");
            }
            String param = eql.substring(paramStart + 1, paramEnd);

            if (params.has(param)) {
                // OK
                sb.append(eql.substring(pos, paramStart));
                Object value = params.get(param);
                if (value == null) {
                    // A null value becomes the bare SQL NULL, without quotes.
                    sb.append("NULL");
                } else 
                if (value instanceof Date) {
                    // Uses the default time zone and does not pad fields, e.g. 5 March 2021
                    // 09:07:03 gives '2021-3-5 9:7:3'; MONTH counts from 0, hence the +1.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime((Date) value);
                    sb.append("'");
                    sb.append(cal.get(Calendar.YEAR));
                    sb.append("-");
                    sb.append(cal.get(Calendar.MONTH) + 1);
                    sb.append("-");
                    sb.append(cal.get(Calendar.DAY_OF_MONTH));
                    sb.append(" ");
                    sb.append(cal.get(Calendar.HOUR_OF_DAY));
                    sb.append(":");
                    sb.append(cal.get(Calendar.MINUTE));
                    sb.append(":");
                    sb.append(cal.get(Calendar.SECOND));
                    sb.append("'");
                } else {
                    // Inserted without quoting or escaping, so string values need their quotes in
                    // the query, e.g. name like "%name%".
                    sb.append(value.toString());
                }
                pos = paramEnd + 1;
            } else {
                // condition with unmatched parametr => find enclosing parentheses and replace it with 1=1
                Range r = getConditionParenthesis(eql, paramStart, pos);

                // no 1=1 at the beginning, we should cut one character less
                boolean atTheBeginningWithoutParenthesis = (r.getFrom() == 0 && eql.charAt(r.getFrom()) != '(');
                // Keeps the text up to and including the condition's '(' and puts 1=1 in place of
                // the condition; the ')' stays in the remaining text. For "some=true and
                // (other=%parameter%)" this gives "some=true and (1=1)". With no enclosing
                // parentheses the whole query is the condition, so "some=true and
                // other=%parameter%" becomes "1=1".
                String before = eql.substring(pos, r.getFrom() + (atTheBeginningWithoutParenthesis ? 0 : 1)) + "1=1";
                // The rebuilt query drops the text already copied, so before starts at index 0 and
                // pos indexes the new string from then on.
                eql = before + eql.substring(r.getTo());
                sb.append(before);
                pos = before.length();
            }
        }

        return sb.toString();
    }

    /**
     * Transfor query with {@code %named%} parameters to JDBC named ones,
     * i.e. like {@code :named}
     * @param eql query
     * @param params set of query parameters
     * @return query with parameters applied
     * @throws RuntimeException unmatched parameters or parentheses
     */
    public static Pair<String,List<String>> translatePercentToColons(String eql, Props params) throws RuntimeException {
        List<String> usedParams = new ArrayList<>();
        StringBuilder s = new StringBuilder();

        int pos = 0;
        while (pos < eql.length()) {
            int paramStart = eql.indexOf("%", pos);
            if (paramStart == -1) {
                s.append(eql.substring(pos));
                break;
            }

            // double percent sign means direct substitution
            int paramEnd = eql.indexOf("%", paramStart + 2);
            if (paramEnd == -1) {
                throw new RuntimeException("Missing percent sign after parameter");
            }

            boolean direct = (eql.charAt(paramStart + 1) == '%');
            int nameStart = direct ? paramStart + 2 : paramStart + 1;

            String param = eql.substring(nameStart, paramEnd);
            if (params.has(param)) {
                // OK
                s.append(eql.substring(pos, paramStart));
                if (direct) {
                    // Direct parameters go into the text as the value's string form, and a null
                    // value gives "null".
                    s.append(params.get(param));
                } else {
                    s.append(":");
                    s.append(param);
                    // Names are recorded in order of appearance, with repeats, one per ":name"
                    // placeholder, for binding.
                    usedParams.add(param);
                }
                pos = paramEnd + 1;
            } else {
                // condition with unmatched parametr => find enclosing parentheses and replace it with 1=1
                Range r = getConditionParenthesis(eql, paramStart, pos);

                // no 1=1 at the beginning, we should cut one character less
                boolean atTheBeginningWithoutParenthesis = (r.getFrom() == 0 && eql.charAt(r.getFrom()) != '(');
                // Same cut as in applyParams: the condition holding an unknown parameter becomes
                // 1=1.
                String before = eql.substring(pos, r.getFrom() + (atTheBeginningWithoutParenthesis ? 0 : 1)) + "1=1";
                eql = before + eql.substring(r.getTo());
                s.append(before);
                pos = before.length();
            }
        }

        return new Pair<>(s.toString(), usedParams);
    }

    /**
     * Escape special chars for LIKE clause
     * @param s text
     * @return escaped text
     */
    public static String escapeLike(String s) {
        // Backslashes are doubled first so that the ones added before % and _ are not doubled
        // again, e.g. 50%_a\b gives 50\%\_a\\b. Null stays null.
        return (s != null) ? s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") : null;
    }

    /**
     * Prints each query with its translation for inspection; nothing is checked.
     */
    public static void main(String[] args) {
        testTranslatePercentToColons();
    }

    private static void testTranslatePercentToColons() {
        Props withParam = DynProps.createFromValues("parameter", "PARAM");
        Props withOutParam = DynProps.createFromValues("anotherparameter", "PARAM");

        evaluateTest("other=%parameter%", withParam);
        evaluateTest("some=true and other=%parameter%", withParam);
        evaluateTest("some=true and (other=%parameter%)", withParam);
        evaluateTest("(some=true and other=%parameter%)", withParam);
        evaluateTest("1=2 and (some=true and other=%parameter%)", withParam);

        evaluateTest("other=%parameter%", withOutParam);
        evaluateTest("some=true and other=%parameter%", withOutParam);
        evaluateTest("some=true and (other=%parameter%)", withOutParam);
        evaluateTest("(some=true and other=%parameter%)", withOutParam);
        evaluateTest("1=2 and (some=true and other=%parameter%)", withOutParam);
        evaluateTest("1=2 and (other in (%parameter%))", withOutParam);
        evaluateTest("1=2 and other in (%parameter%)", withOutParam);
    }

    private static void evaluateTest(String eql, Props params) {
        evaluateTest(eql, params, "");
    }

    private static void evaluateTest(String eql, Props params, String expected) {
        Pair<String,List<String>> res = translatePercentToColons(eql, params);
        System.out.println(eql + " ------- " + res.getFirst());
        System.out.println();
    }

    /**
     * The parentheses around the condition that holds the parameter at paramStart, or, when that
     * condition is an "in (...)" list, around the whole "x in (...)" condition.
     */
    private static Range getConditionParenthesis(String eql, int paramStart, int written) {
        // Both ends must be found, otherwise the parentheses around the parameter are unbalanced.
        Range r = getEnclosingParenthesis(eql, paramStart, written);
        if (r.getFrom() == -1 || r.getTo() == -1) {
            throw new RuntimeException("Number of left and right parentheses do not match");
        }

        // if previous condition is obviously "in (...)", get parentheses outside of it
        if (eql.substring(written, r.getFrom() + 1).toLowerCase(Locale.ENGLISH).contains(" in (")) {
            // Starts left of the list's '(' so that the search finds the parentheses outside it.
            r = getEnclosingParenthesis(eql, r.getFrom() - 1, written);
            if (r.getFrom() == -1) {
                throw new RuntimeException("Number of left and right parentheses do not match");
            }
        }
        return r;
    }

    /**
     * The parentheses around pos. With none, the range is the whole query, from 0 to its length.
     * -1 marks parentheses that do not pair around pos, and a range that cannot be cut out because
     * it starts in the text before written, which is already copied out; a query that starts with
     * a '(' that does not enclose pos cannot stand for the beginning either.
     */
    private static Range getEnclosingParenthesis(String eql, int pos, int written) {
        int left = -1, right = -1;
        int cnt = 0;

        // Walks left counting '(' up and ')' down, and stops at the first '(' not closed before
        // pos.
        for (left = pos; left >= 0; --left) {
            if (eql.charAt(left) == '(') {
                ++cnt;
            }
            if (eql.charAt(left) == ')') {
                --cnt;
            }
            if (cnt == 1) {
                break;
            }
        }

        cnt = 0;
        // Mirror of the left walk: stops at the first ')' not opened after pos.
        for (right = pos; right < eql.length(); ++right) {
            if (eql.charAt(right) == ')') {
                ++cnt;
            }
            if (eql.charAt(right) == '(') {
                --cnt;
            }
            if (cnt == 1) {
                break;
            }
        }

        // A match on only one side means the parentheses do not pair around pos.
        if ((left == -1) != (right == eql.length())) {
            return new Range(-1, -1);
        }
        if (left == -1) {
            // With no parentheses, only a query not yet partly copied can give its start as the
            // condition's start.
            left = written == 0 && eql.charAt(0) != '(' ? 0 : -1;
        } else if (left + 1 < written) {
            left = -1;
        }
        return new Range(left, right);
    }

    /**
     * from is the '(' of a condition, or 0 for a query without parentheses; to is its ')' or the
     * query length, and the text from there on is kept.
     */
    private static class Range {

        protected int from;
        protected int to;

        public Range(int from, int to) {
            this.from = from;
            this.to = to;
        }

        public int getFrom() {
            return from;
        }

        public int getTo() {
            return to;
        }
        
        @Override
        public String toString() {
            return "[" + from + ":" + to + "]";
        }
    }
}
