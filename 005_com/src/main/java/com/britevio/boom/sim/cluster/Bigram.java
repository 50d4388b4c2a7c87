package com.britevio.boom.sim.cluster;

import com.britevio.boom.sim.token.Token;

/**
 * Class represents bigram - a pair of tokens (ordered).
 */
public class Bigram {

	private Token first = null;
	private Token second = null;

	public Bigram(Token first, Token second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Bigram bigram = (Bigram) o;

		// Both tokens must be non-null. Order matters, so (a, b) and (b, a) differ unless a equals
		// b.
		if (!first.equals(bigram.first)) return false;
		if (!second.equals(bigram.second)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = first.hashCode();
		result = 31 * result + second.hashCode();
		return result;
	}

	public Token getFirst() {
		return first;
	}

	public Token getSecond() {
		return second;
	}

	/**
	 * Returns string representation of bigram.
	 * @param owner element whose text is used to resolve the tokens
	 * @return tokens separated by " | ", with "^" for the begin marker and "$" for the end marker
	 */
	public String asString(ClusterElement owner) {
		StringBuilder sb = new StringBuilder();
		// Only the first token can be the begin marker and only the second the end marker, as
		// getBigrams places them.
		if (first.getTokenId() == Token.BEGIN_MARKER)
			sb.append("^");
		else
			sb.append(owner.getTokenText(first));

		sb.append(" | ");

		if (second.getTokenId() == Token.END_MARKER)
			sb.append("$");
		else
			sb.append(owner.getTokenText(second));

		return sb.toString();
	}
}
