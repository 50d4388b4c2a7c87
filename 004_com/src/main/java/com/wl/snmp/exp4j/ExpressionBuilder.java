package com.wl.snmp.exp4j;

import com.wl.snmp.exp4j.function.Function;
import com.wl.snmp.exp4j.operator.Operator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds an expression on top of exp4j. Variable names may start with '$' (e.g. "$10" for field 10
 * of a walk) and '\' may be used as an operator; exp4j takes neither, so both are renamed here and
 * in {@link Expression#setVariables(java.util.Map)}.
 */
public class ExpressionBuilder {

	private final net.objecthunter.exp4j.ExpressionBuilder m_builder;

	public ExpressionBuilder(final String expression) {
		m_builder = new net.objecthunter.exp4j.ExpressionBuilder(toExp4j(expression).replace('\\', Operator.BACKSLASH));
	}

	public ExpressionBuilder operator(final List<Operator> operators) {
		m_builder.operator(new ArrayList<net.objecthunter.exp4j.operator.Operator>(operators));
		return this;
	}

	public ExpressionBuilder functions(final List<Function> functions) {
		m_builder.functions(new ArrayList<net.objecthunter.exp4j.function.Function>(functions));
		return this;
	}

	public ExpressionBuilder variables(final Set<String> variableNames) {
		Set<String> names = new HashSet<String>();
		for (String name : variableNames) {
			names.add(toExp4j(name));
		}
		m_builder.variables(names);
		return this;
	}

	public Expression build() {
		return new Expression(m_builder.build());
	}

	/**
	 * "$10" becomes "_10": exp4j reads '$' as an operator character and names must start with a
	 * letter or '_'.
	 */
	static String toExp4j(final String name) {
		return name.replace("$", "_");
	}
}
