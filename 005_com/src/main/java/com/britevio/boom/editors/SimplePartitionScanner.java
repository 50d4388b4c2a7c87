package com.britevio.boom.editors;

import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;

/**
 * Splits a script into "#" comments to the end of the line ("singleComment"), shell keywords
 * ("keyword") and the rest (default partition).
 */
public class SimplePartitionScanner extends RuleBasedPartitionScanner {

	public static final String KEYWORD = "keyword";
	public static final String SINGLE_COMMENT = "singleComment";
	public static final String[] PARTITION_TYPES = new String[] { KEYWORD, SINGLE_COMMENT };

	private static final String[] KEYWORDS = { "if", "then", "else", "elif", "fi", "case", "esac", "for", "while", "until", "do", "done", "in",
			"function", "select", "return", "exit", "export", "local", "readonly", "set", "unset", "shift", "break", "continue", "source",
			"alias", "eval", "exec", "trap", "wait" };

	public SimplePartitionScanner() {
		// the comment rule comes first, so "#" starts a comment only where no word has begun
		setPredicateRules(new IPredicateRule[] { new EndOfLineRule("#", new Token(SINGLE_COMMENT)), new KeywordRule() });
	}

	/**
	 * Reads a whole word; a keyword gives a "keyword" partition, any other word stays in the
	 * default partition (a token without content type).
	 */
	private static class KeywordRule extends WordRule implements IPredicateRule {

		private IToken m_keyword = new Token(KEYWORD);

		KeywordRule() {
			super(new SimpleWordDetector(), new Token(null));
			for (String k : KEYWORDS)
				addWord(k, m_keyword);
		}

		public IToken getSuccessToken() {
			return m_keyword;
		}

		public IToken evaluate(ICharacterScanner scanner, boolean resume) {
			return evaluate(scanner);
		}
	}
}
