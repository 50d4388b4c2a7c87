/*
 * Holds one token as an integer id, a class id and the span of its text, given by a start offset
 * and a length. equals and hashCode use only the id, so tokens with equal ids are equal whatever
 * their position or class.
 */
package com.britevio.boom.sim.token;

public class Token {
	
	/**
	 * These markers are negative like the class ids, while AdvancedTokenizer hands out ids
	 * counting up from 1.
	 */
	public static int BEGIN_MARKER = -101;
	public static int END_MARKER  = -100;
	
    /**
     * Both constructors start every token at UNKNOWN.
     */
    public static final int UNKNOWN = 0;
	public static final int SIMPLE_WORD = -1;
	public static final int IP = -2;
	public static final int MIB = -3;
	public static final int IDENTIFIER = -4;
	public static final int PATH = -5;
	
	
	
	private int tokenId;
	private int tokenClassId;
	private int startPosition;
	private int tokenStringLength;
	
	
	/**
	 * startPosition stays 0 with this constructor.
	 */
	public Token(int tokenId, int tokenStringLength) {
		this.tokenClassId = UNKNOWN;
		this.tokenId = tokenId;
		this.tokenStringLength = tokenStringLength;
	}


	public Token(int tokenId, int startPosition, int tokenStringLength) {
		this.tokenId = tokenId;
		this.tokenClassId = UNKNOWN;
		this.startPosition = startPosition;
		this.tokenStringLength = tokenStringLength;
	}
	

	public int getTokenId() {
		return tokenId;
	}
	
	public void setTokenId(int tokenId) {
		this.tokenId = tokenId;
	}
	
	public int getTokenStringLength() {
		return tokenStringLength;
	}
	
	public int getStartPosition() {
		return startPosition;
	}
	
	
	/**
	 * The end is exclusive: start 6 and length 11 give 17, the offset just past the token.
	 */
	public int getEndPosition()
	{
		return startPosition + tokenStringLength;
	}

	
	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}
	
	
	public int getTokenClassId() {
		return tokenClassId;
	}


	public void setTokenClassId(int tokenClass) {
		this.tokenClassId = tokenClass;
	}


	@Override
	public String toString() {
		return String.valueOf(tokenId);
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + tokenId;
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Token other = (Token) obj;
		if (tokenId != other.tokenId)
			return false;
		return true;
	}

}
