/*
 * Expression builder that adds `*`, `/` and a reversed `\` division, plus two-argument `floor`,
 * `ceil` and `round` that round to a given number of decimal places, to those of
 * ExpressionBuilder.
 */
package com.wl.snmp.exp4j;

import com.wl.snmp.exp4j.function.Function;
import com.wl.snmp.exp4j.operator.Operator;

import java.util.ArrayList;
import java.util.List;

public class OpmExpressionBuilder extends ExpressionBuilder {
	public OpmExpressionBuilder(final String expression) {
		super(expression);
		// The extras are registered in the constructor, so every instance has them before any
		// other builder call.
		operator(getAdditionalOperators()).functions(getAdditionalFunctions());
	}

	private List<Operator> getAdditionalOperators() {
		List<Operator> operators = new ArrayList<>();
		operators.add(new Operator("*", 2, true, Operator.PRECEDENCE_MULTIPLICATION) {
			@Override
			public double apply(double... args) {
				return args[0] * args[1];
			}
		});
		operators.add(new Operator("/", 2, true, Operator.PRECEDENCE_DIVISION) {
			@Override
			public double apply(double... args) {
				// A zero divisor throws instead of giving Infinity or NaN.
				if (args[1] == 0d) {
					throw new ArithmeticException("Division by zero!");
				}
				return args[0] / args[1];
			}
		});
		// Divides the right operand by the left: 2\8 gives 8/2 = 4, and it throws when the left
		// operand is zero.
		operators.add(new Operator("\\", 2, true, Operator.PRECEDENCE_DIVISION) {
			@Override
			public double apply(double... args) {

				if (args[0] == 0d) {
					throw new ArithmeticException("Division by zero!");
				}
				return args[1] / args[0];
			}
		});
		return operators;
	}

	private List<Function> getAdditionalFunctions() {
		List<Function> functions = new ArrayList<>();
		// Example: floor(3.14159, 2) uses factor 100, so 314.159 floors to 314 and divides back to
		// 3.14.
		functions.add(new Function("floor", 2) {
			@Override
			public double apply(double... args) {
				double factor = Math.pow(10, args[1]);
				return Math.floor(args[0] * factor) / factor;
			}
		});
		functions.add(new Function("ceil", 2) {
			@Override
			public double apply(double... args) {
				double factor = Math.pow(10, args[1]);
				return Math.ceil(args[0] * factor) / factor;
			}
		});
		functions.add(new Function("round", 2) {
			@Override
			public double apply(double... args) {
				double factor = Math.pow(10, args[1]);
				// `Math.round` gives a long, and dividing by the double factor turns it back into
				// a double: round(2.567, 2) becomes 257 / 100 = 2.57.
				return Math.round(args[0] * factor) / factor;
			}
		});

		return functions;
	}
}
