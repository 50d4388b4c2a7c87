package com.britevio.boom.editors;

import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.jface.text.rules.RuleBasedScanner;

/**
 * Scanner of the "keyword" partitions: a keyword partition holds one keyword, so it is coloured
 * as a whole with the default return token.
 */
public class SimpleKeyWordScanner {

	private RuleBasedScanner m_scanner = new RuleBasedScanner();

	public void setDefaultReturnToken(IToken token) {
		m_scanner.setDefaultReturnToken(token);
	}

	public ITokenScanner getScanner() {
		return m_scanner;
	}
}
