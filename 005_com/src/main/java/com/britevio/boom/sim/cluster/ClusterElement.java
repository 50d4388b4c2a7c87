package com.britevio.boom.sim.cluster;

import com.britevio.boom.sim.token.Token;
import com.britevio.shared.SEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * An indication as seen by the clustering: its message text and the tokens found in it. The text
 * is taken once, so token positions always refer to the same text.
 */
public class ClusterElement {

	private SEvent event;
	private String fullText;
	private List<Token> tokens = new ArrayList<Token>();

	public ClusterElement(SEvent event) {
		this.event = event;
		this.fullText = event.getText();
	}

	public SEvent getEvent() {
		return event;
	}

	/**
	 * The id of the indication.
	 */
	public String getId() {
		return event.getID();
	}

	/**
	 * The message text the tokens were taken from.
	 */
	public String getFullText() {
		return fullText;
	}

	/**
	 * The tokens of the message text, empty until setTokens.
	 */
	public List<Token> getTokens() {
		return tokens;
	}

	public void setTokens(List<Token> tokens) {
		this.tokens = tokens;
	}

	/**
	 * The part of the message text the token stands for.
	 */
	public String getTokenText(Token token) {
		return fullText.substring(token.getStartPosition(), token.getEndPosition());
	}

	/**
	 * The texts of all tokens separated by blanks, i.e. the message without what the tokenizer
	 * dropped.
	 */
	public String getFilteredText() {
		StringBuilder sb = new StringBuilder();
		for (Token token : tokens) {
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(getTokenText(token));
		}
		return sb.toString();
	}
}
