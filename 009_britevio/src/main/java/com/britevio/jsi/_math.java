/*
 * Evaluates a whitespace-separated arithmetic line strictly left to right, with no operator
 * precedence, feeding each number into a running total through oper. Run uses it for untyped
 * assignments that contain no call.
 */
package com.britevio.jsi;

import java.util.Map;
import java.util.regex.Pattern;

public class _math {

    private final static Pattern DIGITS_PATTERN = Pattern.compile("\\s*[-]*\\d+.*");
    private final static Pattern OPERAND_PATTERN = Pattern.compile("\\s*[\\*+-/\\\\]+\\s*");

    public static final int PLUS = 0;
    public static final int MINUS = 1;
    public static final int DIV = 2;
    public static final int MUL = 3;
    public static final int DIV1 = 4; //  inverted division 2/1 = 0.5

    public static double calculateLine(String tocalc, Map<String, Object> variables) {
        // Tokens need spaces between them: '2+3' is one token, which the digit pattern accepts and
        // parseDouble rejects, so it is skipped.
        String[] calcs = tocalc.split("\\s+");
        double temp = 0;
        // The total starts at 0 under PLUS, so the first number is added in; '2 + 3 * 4' gives 5,
        // then 20.
        int operand = PLUS;
        for (String c : calcs) {
            if (c.startsWith("<$")) {
                Double dd = (Double) variables.get(c);
                if (dd != null) {
                    temp = oper(operand, temp, dd);
                }
            } else if (DIGITS_PATTERN.matcher(c).matches()) {
                try {
                    // A comma counts as a decimal point, so '1,5' becomes 1.5.
                    Double dd = Double.parseDouble(c.trim().replace(',', '.'));
                    temp = oper(operand, temp, dd);
                } catch (NumberFormatException e) {
                    // not a number, token is skipped
                }
            } else if (OPERAND_PATTERN.matcher(c).matches()) {
                // A token matched by OPERAND_PATTERN but equal to none of the five keeps the
                // previous operator.
                String operandNew = c.trim();
                if (operandNew.equals("+")) {
                    operand = PLUS;
                } else if (operandNew.equals("-")) {
                    operand = MINUS;
                } else if (operandNew.equals("/")) {
                    operand = DIV;
                } else if (operandNew.equals("*")) {
                    operand = MUL;
                } else if (operandNew.equals("\\")) {
                    operand = DIV1;
                }
            } else {
                // In no-exit mode error returns and the token is ignored.
                Run.error("Opm function has wrong syntax: " + tocalc);
            }
        }
        return temp;
    }

    /**
     * Unknown operand codes give 0; after a division by zero reported through Run.error, the
     * result is also 0.
     */
    public static double oper(int operand, double d1, double d2) {
        double res = 0;
        switch (operand) {
            case PLUS:
                res = d1 + d2;
                break;
            case MINUS:
                res = d1 - d2;
                break;
            case DIV:
                if (d2 == 0) {
                    Run.error("Division by 0.");
                } else {
                    res = d1 / d2;
                }
                break;
            case DIV1:
                if (d1 == 0) {
                    Run.error("Division by 0.");
                } else {
                    res = d2 / d1;
                }
                break;
            case MUL:
                res = d1 * d2;
                break;
        }
        return res;
    }
}
