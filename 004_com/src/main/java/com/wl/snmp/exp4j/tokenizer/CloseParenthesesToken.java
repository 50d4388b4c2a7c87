/*
 * Token that carries only the closing-parenthesis type and no further data.
 */
package com.wl.snmp.exp4j.tokenizer;

class CloseParenthesesToken extends Token {

    CloseParenthesesToken() {
        super(Token.TOKEN_PARENTHESES_CLOSE);
    }
}
