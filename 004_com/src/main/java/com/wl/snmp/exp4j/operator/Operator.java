package com.wl.snmp.exp4j.operator;

/**
 * An operator of an expression; subclasses implement apply(double...).
 */
public abstract class Operator extends net.objecthunter.exp4j.operator.Operator {

	/** exp4j takes no '\' in an operator symbol, so '\' is handed on as this character. */
	public static final char BACKSLASH = '#';

	public Operator(final String symbol, final int numberOfOperands, final boolean leftAssociative, final int precedence) {
		super(symbol.replace('\\', BACKSLASH), numberOfOperands, leftAssociative, precedence);
	}
}
