/*
 * AdvancedTokenizer must keep a backslashed Windows path as one PATH token between two words.
 */
package com.britevio.boom.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.britevio.boom.sim.token.AdvancedTokenizer;
import com.britevio.boom.sim.token.Token;

import java.util.List;

import org.junit.jupiter.api.Test;

class SimTest {

	@Test
	void windowsPathIsOnePathToken() {
		List<Token> tokens = new AdvancedTokenizer().getTokens("disk c:\\temp\\log full");
		assertEquals(3, tokens.size());
		assertEquals(Token.PATH, tokens.get(1).getTokenClassId());
		// "disk " is 5 characters, so the path starts at index 5. In "c:\temp\log" each doubled
		// backslash of the literal is one character, which gives 11 characters.
		assertEquals(5, tokens.get(1).getStartPosition());
		assertEquals(11, tokens.get(1).getTokenStringLength());
	}
}
