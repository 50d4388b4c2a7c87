package com.wl.snmp.exp4j;

import java.util.HashMap;
import java.util.Map;

/**
 * An exp4j expression whose variables are set under the names given to {@link ExpressionBuilder}.
 */
public class Expression extends net.objecthunter.exp4j.Expression {

	Expression(final net.objecthunter.exp4j.Expression built) {
		super(built);
	}

	@Override
	public Expression setVariables(final Map<String, Double> variables) {
		Map<String, Double> renamed = new HashMap<String, Double>();
		for (Map.Entry<String, Double> en : variables.entrySet()) {
			renamed.put(ExpressionBuilder.toExp4j(en.getKey()), en.getValue());
		}
		super.setVariables(renamed);
		return this;
	}
}
