/*
 * Token that carries only the argument-separator type and no further data.
 */
package com.wl.snmp.exp4j.tokenizer;

class ArgumentSeparatorToken extends Token {

    ArgumentSeparatorToken() {
        super(Token.TOKEN_SEPARATOR);
    }
}
