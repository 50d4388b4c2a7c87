package net.objecthunter.exp4j;

import java.util.ArrayList;
import java.util.List;

import net.objecthunter.exp4j.function.Function;
import net.objecthunter.exp4j.operator.Operator;

public class OpmExpressionBuilder  extends ExpressionBuilder{

	public OpmExpressionBuilder(String expression) {
		// exp4j takes no '\' as an operator symbol, so the reversed division reaches it as '#'
		super(expression.replace('\\', '#'));
		this.operator(getAdditionalOperators()).functions(getAdditionalFunctions());
	}

	private List<Operator> getAdditionalOperators() {
		List<Operator> operators = new ArrayList<Operator>();
		// All three operators share multiplication's precedence and left associativity, so a*b/c
		// evaluates left to right.
		operators.add(new Operator("*", 2, true, Operator.PRECEDENCE_MULTIPLICATION) {
			@Override
			public double apply(double... args) {
				return args[0] * args[1];
			}
		});
		operators.add(new Operator("/", 2, true, Operator.PRECEDENCE_DIVISION) {
			@Override
			public double apply(double... args) {
				// A zero divisor throws instead of yielding infinity or NaN as double division
				// would.
				if (args[1] == 0) {
					throw new ArithmeticException("Division by zero!");
				}
				return args[0] / args[1];
			}
		});
		// reversed division: a \ b = b / a
		operators.add(new Operator("#", 2, true, Operator.PRECEDENCE_DIVISION) {
			@Override
			public double apply(double... args) {
				if (args[0] == 0) {
					throw new ArithmeticException("Division by zero!");
				}
				return args[1] / args[0];
			}
		});
		return operators;
	}

	// floor, ceil and round take the number of decimal places as second argument
	private List<Function> getAdditionalFunctions() {
		List<Function> functions = new ArrayList<Function>();
		functions.add(new Function("floor", 2) {
			@Override
			public double apply(double... args) {
				// Example: floor(3.14159, 2) uses factor 100, giving floor(314.159)/100 = 3.14.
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
				// Math.round rounds halves up, so round(-2.5, 0) gives -2.
				return Math.round(args[0] * factor) / factor;
			}
		});
		return functions;
	}

}
