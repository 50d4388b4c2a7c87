package com.wl.snmp.exp4j.function;

/**
 * A function of an expression; subclasses implement apply(double...).
 */
public abstract class Function extends net.objecthunter.exp4j.function.Function {

	public Function(final String name, final int numArguments) {
		super(name, numArguments);
	}
}
