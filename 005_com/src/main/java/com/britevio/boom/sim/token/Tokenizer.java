/*
 * Contract for turning a text into a list of tokens.
 */
package com.britevio.boom.sim.token;

import java.util.List;

public interface Tokenizer {

  List<Token> getTokens(String text);
  
}
