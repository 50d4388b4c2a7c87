package com.wl.snmp.exp4j.tokenizer;

/**
 * A token of an expression, with the type codes of exp4j.
 */
public abstract class Token {
    public static final short TOKEN_PARENTHESES_OPEN = net.objecthunter.exp4j.tokenizer.Token.TOKEN_PARENTHESES_OPEN;
    public static final short TOKEN_PARENTHESES_CLOSE = net.objecthunter.exp4j.tokenizer.Token.TOKEN_PARENTHESES_CLOSE;
    public static final short TOKEN_SEPARATOR = net.objecthunter.exp4j.tokenizer.Token.TOKEN_SEPARATOR;

    protected final int type;

    Token(final int type) {
        this.type = type;
    }
}
