/*
 * Token that carries only the opening-parenthesis type and no further data.
 */
package com.wl.snmp.exp4j.tokenizer;

class OpenParenthesesToken extends Token {

    OpenParenthesesToken() {
        super(Token.TOKEN_PARENTHESES_OPEN);
    }
}
