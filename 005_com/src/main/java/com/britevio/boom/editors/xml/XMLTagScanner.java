/*
 * Scans the inside of XML tags. Double- or single-quoted values, each kept to one line and
 * allowing a backslash to escape the closing quote, get the string colour, and whitespace is
 * consumed separately.
 */
package com.britevio.boom.editors.xml;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;

public class XMLTagScanner extends RuleBasedScanner {

	public XMLTagScanner(ColorManager manager) {

		IToken string = new Token(new TextAttribute(ColorManager.getColor(IXMLColorConstants.STRING)));

		IRule[] rules = new IRule[3];

		// !FIXME rules for XML comments <!-- -->
		// Add rule for strings and character constants.
		rules[0] = new SingleLineRule("\"", "\"", string, '\\');
		// Single quotes need a rule of their own because a SingleLineRule has one fixed start
		// sequence and one fixed end sequence.
		rules[1] = new SingleLineRule("'", "'", string, '\\');
		// Add generic whitespace rule.
		rules[2] = new WhitespaceRule(new XMLWhitespaceDetector());

		setRules(rules);
	}
}
