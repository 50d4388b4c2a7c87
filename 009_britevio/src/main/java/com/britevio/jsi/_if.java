/*
 * Evaluates one comparison from a script condition: each operand's text is resolved to a value,
 * the two are compared by equality or numeric order, and the result is optionally negated. Run
 * calls it for if, else-if and while headers with the three parts COND_PATTERN splits out.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.util.Map;

public class _if {

    /**
     * Comparison codes for m_cond; an operator matching none of the forms below leaves the default
     * EQ.
     */
    public static final int EQ = 0;
    public static final int LE = 1;
    public static final int GE = 2;
    public static final int L = 3;
    public static final int G = 4;

    public static boolean eq(String var1, String cond, String var2, Map<String, Object> variables) {
        boolean not = false;
        int m_cond = EQ;
        Object v1 = null;
        Object v2 = null;
        var1 = var1.trim();
        var2 = var2.trim();
        // A leading '!' negates whatever follows, so '!=' is negated equality and '!<' means not
        // less than.
        if (cond.startsWith("!")) {
            not = true;
            cond = cond.substring(1);
        }
        if (cond.equals("<=")) {
            m_cond = LE;
        } else if (cond.equals(">=")) {
            m_cond = GE;
        } else if (cond.equals("==")) {
            m_cond = EQ;
        } else if (cond.equals("=")) {
            m_cond = EQ;
        } else if (cond.equals("<")) {
            m_cond = L;
        } else if (cond.equals(">")) {
            m_cond = G;
        }

        // Operands resolve in this order: a <$name> placeholder looks up name, then the literals
        // null, true and false, then an unsigned number as Double, then an existing variable, and
        // last the text itself unquoted. '-1' is not a number here.
        if (var1.startsWith("<$")) {
            v1 = variables.get(var1.substring(2, var1.length() - 1));
        } else if (var1.equals("null")) {
            v1 = null;
        } else if (var1.equals("true")) {
            v1 = true;
        } else if (var1.equals("false")) {
            v1 = false;
        } else if (Run.DIGITS_PATTERN.matcher(var1).matches()) {
            v1 = Double.valueOf(var1);
        } else if (variables.containsKey(var1)) {
            v1 = variables.get(var1);
        } else {
            v1 = StrUtils.removeQuotes(var1);
        }
        if (var2.startsWith("<$")) {
            v2 = variables.get(var2.substring(2, var2.length() - 1));
        } else if (var2.equals("null")) {
            v2 = null;
        } else if (var2.equals("true")) {
            v2 = true;
        } else if (var2.equals("false")) {
            v2 = false;
        } else if (Run.DIGITS_PATTERN.matcher(var2).matches()) {
            v2 = Double.valueOf(var2);
        } else if (variables.containsKey(var2)) {
            v2 = variables.get(var2);
        } else {
            v2 = StrUtils.removeQuotes(var2);
        }

        boolean res = false;
        switch (m_cond) {
            case EQ:
                // Comparing through doubleValue makes Integer 5 equal literal 5.0. If v2 is not a
                // Number, the operands are compared with equals instead.
                if (v1 instanceof Number && v2 instanceof Number) {
                    Number n1 = (Number) v1;
                    Number n2 = (Number) v2;
                    res = n1.doubleValue() == n2.doubleValue();
                } else if (v1 != null && v2 != null) {
                    res = v1.equals(v2);
                } else {
                    // With a null on either side the result is true only if both are null, so
                    // '<$x> == null' holds when x is unset.
                    res = (v1 == v2);
                }
                break;
            // The ordering cases cast both values to Number, so a null or non-numeric operand
            // throws, which inside processLines ends in the catch of Run.function.
            case LE:
                Number nle1 = (Number) v1;
                Number nle2 = (Number) v2;
                res = nle1.doubleValue() <= nle2.doubleValue();
                break;
            case GE:
                Number nge1 = (Number) v1;
                Number nge2 = (Number) v2;
                res = nge1.doubleValue() >= nge2.doubleValue();
                break;
            case L:
                Number nl1 = (Number) v1;
                Number nl2 = (Number) v2;
                res = nl1.doubleValue() < nl2.doubleValue();
                break;
            case G:
                Number n1 = (Number) v1;
                Number n2 = (Number) v2;
                res = n1.doubleValue() > n2.doubleValue();
                break;
        }
        if (not) {
            res = !res;
        }
        return res;
    }
}
