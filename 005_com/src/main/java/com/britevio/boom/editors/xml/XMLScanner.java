/*
 * Sets up a rule-based scanner for plain XML content. Text from "<?" to "?>" on one line becomes a
 * token in the processing-instruction colour, and runs of whitespace are consumed as whitespace
 * tokens.
 */
package com.britevio.boom.editors.xml;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;

public class XMLScanner extends RuleBasedScanner {

	public XMLScanner(ColorManager manager) {

	    IToken procInstr = new Token(new TextAttribute(ColorManager.getColor(IXMLColorConstants.PROC_INSTR)));

		IRule[] rules = new IRule[2];

		// Add rule for processing instructions
		rules[0] = new SingleLineRule("<?", "?>", procInstr);
		// Add generic whitespace rule.
		rules[1] = new WhitespaceRule(new XMLWhitespaceDetector());

		// The rules are tried in array order at each position, so the processing-instruction rule
		// gets the first chance.
		setRules(rules);
	}
}
